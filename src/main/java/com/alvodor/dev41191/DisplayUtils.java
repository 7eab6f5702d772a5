/*
 * Both methods read the given context's resources on every call and keep nothing between calls.
 */
package com.alvodor.dev41191;

import android.content.Context;

/**
 * The track grid's settings, from the app's resources.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /** The width in pixels that the default span count's columns share. */
    static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
