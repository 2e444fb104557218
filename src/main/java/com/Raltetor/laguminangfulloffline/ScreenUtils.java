/*
 * Reads the screen's size bucket and its pixel width from a Context's resources, for choosing grid
 * columns.
 */
package com.Raltetor.laguminangfulloffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Whether the grid should fit its columns to its width: on every screen but a small one.
     */
    public static boolean shouldAdjustColumns(Context context) {
        // Masking screenLayout keeps only the size bits; an undefined size is not SMALL either, so
        // it also returns true.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
