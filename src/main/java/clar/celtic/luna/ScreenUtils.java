/*
 * Thin wrappers over resource look-ups, so the values can differ per resource configuration such
 * as screen size.
 */
package clar.celtic.luna;

import android.content.Context;

/**
 * Reads the app's grid settings from its resources.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Whether a grid may add columns to fill a view wider than the default grid.
     */
    public static boolean isColumnFittingEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.column_fitting_enabled);
    }

    /**
     * The width in pixels that the configured number of columns is meant to fill.
     */
    public static int getDefaultGridWidth(final Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the display density,
        // giving at least one pixel when non-zero.
        return context.getResources().getDimensionPixelSize(R.dimen.default_grid_width);
    }
}
