/*
 * Sizes list items by a zoom percentage on top of MultiSelectAdapter's selection handling. With
 * autoWidth, currentSize is scale times the percent, capped at the screen width; otherwise it is
 * taken from a table of fixed pixel sizes at zoomIndex.
 */
package com.zalmetix.library.common.adapter;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.zalmetix.library.common.ui.ViewUtils;

public abstract class ZoomableAdapter extends MultiSelectAdapter {

	private int zoomPercent = 200;
	private int zoomIndex = 2;
	protected static int[] zoomLevels = { 20, 30, 45, 65, 90, 120, 155, 195 };
	private float scale;
	protected float currentSize;
	protected int fixedWidth;
	protected boolean autoWidth;

	public ZoomableAdapter(Handler handler, FragmentActivity fragmentActivity) {
		this(handler, fragmentActivity, true);
	}

	public ZoomableAdapter(Handler handler, FragmentActivity fragmentActivity, boolean autoWidth) {
		super(handler);
		this.autoWidth = autoWidth;
		int pixels = ViewUtils.dpToPx(fragmentActivity, 48);
		// Example: if 48 dp is 144 px, scale is 1.44 and the default 200 percent gives 288 px.
		scale = (float) pixels / 100f; // x pixels = 100 zoom
		
		if (autoWidth) {
			setZoom(zoomPercent, fragmentActivity);
		}
		else {
			// The screen width until a subclass sets its own.
			fixedWidth = ViewUtils.getScreenSize(fragmentActivity).x;
			// Fifteen sizes of (i + 10) squared dp, from 100 dp up to 576 dp, converted to pixels.
			// Since zoomLevels is static, this replaces the table for every instance.
			int [] levels = new int[15];
			for (int i = 0; i <= 14; i++) {
				levels[i] = ViewUtils.dpToPx(fragmentActivity, (i + 10) * (i + 10));
			}
			zoomLevels = levels;
			
			currentSize = zoomLevels[getZoomIndex()];
		}
	}

	private int getAvailableWidth(FragmentActivity fragmentActivity) {
		return (autoWidth)?ViewUtils.getScreenSize(fragmentActivity).x:fixedWidth;
	}

	public void setZoom(int percent, FragmentActivity fragmentActivity) {
		if (fragmentActivity == null) {
			return;
		}
		float newSize = scale * percent;
		// The size never exceeds the available width, so even a very large percent still fits one
		// item across.
		if (newSize > getAvailableWidth(fragmentActivity)) {
			currentSize = getAvailableWidth(fragmentActivity);
		}
		else {
			currentSize = newSize;
		}
		zoomPercent = percent;
		notifyChangedOnUiThread();
	}

	public float getZoomPercent() {
		return zoomPercent;
	}

	public int getZoomIndex() {
		return zoomIndex;
	}

	public int getCurrentSize() {
		return (int) currentSize;
	}

	public int getSmallSize() {
		// Example: a currentSize of 288 px gives 162 px.
		return (int) (currentSize / 1.77777f);
	}
}
