/*
 * Holds the largest bitmap width and height that can be drawn, as two static fields that one place
 * writes and any code can read afterwards.
 */
package com.welriRia;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout read it;
 * 0 until it has been read.
 */
public final class BitmapLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;

    private BitmapLimits() {
    }
}
