package com.lorrarix.util;

import android.content.res.Resources;

/**
 * The real panel size in dp, taken once from its pixels (with the system bars) by
 * loadScreenConfig. 0 means not loaded yet.
 */
public class ScreenUtils {
    private static int sScreenWidthDp;
    private static int sScreenHeightDp;

    public static void loadScreenConfig(int widthPx, int heightPx) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        sScreenWidthDp = Math.round(widthPx / density);
        sScreenHeightDp = Math.round(heightPx / density);
    }

    public static int getScreenWidthDp() {
        return sScreenWidthDp;
    }

    public static int getScreenHeightDp() {
        return sScreenHeightDp;
    }
}
