/*
 * Static helpers shared by the Robolectric tests: the application, a reset of the local broadcast
 * singleton, the queue of services the app started, a recorder of local broadcasts, and a poll
 * that runs the main looper until a condition holds. record and waitForBroadcast work as a pair:
 * record registers a receiver that appends to a list, and waitForBroadcast idles the looper until
 * an intent with the action lands in it.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: it starts the services that the app started, and waits for what
 * the app's background threads report on the main thread.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new LocalBroadcastManager for each test, so no receiver of an earlier test hears this one.
     */
    static void newBroadcastManager() throws ReflectiveOperationException {
        // Clears the private static mInstance by reflection, so the next getInstance builds a
        // fresh manager with no receivers; a renamed field would throw NoSuchFieldException here.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Intent nextStarted() {
        // Removes and returns the oldest service intent queued on the shadow application, or null
        // when none is left.
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Creates and starts the service that the app started next, which must be of class type.
     */
    static <S extends Service> S startNext(Class<S> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent must name the expected class first; startCommand passes no flags and start id
        // 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    static void waitFor(BooleanSupplier done) {
        // Ten seconds in nanoseconds, measured with nanoTime so wall-clock changes do not affect
        // the timeout.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            // Each pass runs pending main-looper work, where the app's results are delivered, then
            // sleeps briefly so background threads can progress.
            shadowOf(getMainLooper()).idle();
            if (System.nanoTime() > end)
                fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records every local broadcast of these actions.
     */
    static List<Intent> record(String... actions) {
        // A copy-on-write list so tests can read and clear it while the receiver appends.
        final List<Intent> recorded = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recorded.add(intent);
            }
        }, filter);
        return recorded;
    }

    /**
     * Returns the first match in arrival order, or null when none is recorded.
     */
    static Intent find(List<Intent> recorded, String action) {
        for (Intent intent : recorded)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    static Intent waitForBroadcast(final List<Intent> recorded, final String action) {
        // Waits for a match, then looks it up again; an intent recorded earlier with the same
        // action satisfies it at once.
        waitFor(() -> find(recorded, action) != null);
        return find(recorded, action);
    }
}
