/*
 * Answers layout questions from the current resources' configuration and display metrics.
 */
package com.welriRia;

import android.content.Context;

/**
 * Screen facts for layout decisions.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** A tablet is a screen whose smallest width is at least 600 dp. */
    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so a device gets the same answer in
        // either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
