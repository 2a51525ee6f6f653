/*
 * Reads the largest bitmap a hardware-accelerated canvas accepts into BitmapLimits on the first
 * draw, then asks not to be drawn again.
 */
package com.welriRia;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw by default, so clearing this flag lets the first draw reach onDraw.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// On older devices and software canvases, the BitmapLimits values stay as they were.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				// HW accelerated, record the maximum bitmap size the canvas supports
				BitmapLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
				BitmapLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
			}
		}
		setWillNotDraw(true);
	}
}
