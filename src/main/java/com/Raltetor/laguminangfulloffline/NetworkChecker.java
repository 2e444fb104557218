/*
 * Answers whether the active network is connected, using an application context stored by init;
 * before init it always answers false.
 */
package com.Raltetor.laguminangfulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network now. Whichever of the activity and the services
 * starts first hands it the application context.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context anyContext) {
        // Keeping the application context instead of the activity or service means no component is
        // held after it is destroyed.
        context = anyContext.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
