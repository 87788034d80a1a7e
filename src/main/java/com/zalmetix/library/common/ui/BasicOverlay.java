package com.zalmetix.library.common.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.zalmetix.decatur.log.Log;

import java.util.Vector;

public class BasicOverlay {
	
	private WindowManager windowManager;
	private boolean shown;
	private Vector<View> views = new Vector<View>();
	
	public BasicOverlay(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	private void removeViewFromWindow(View view) {
		try {
			windowManager.removeView(view);
		} catch (IllegalArgumentException e) {
			Log.e("BasicOverlay", "View already removed");
		}
	}

	private void addViewToWindow(View view, WindowManager.LayoutParams params) {
		// Throws if the view is already attached; show() guards this with the shown flag.
		windowManager.addView(view, params);
	}
	
	protected LayoutParams createLayoutParams(int width, int height) {
		return new LayoutParams(
				width,
				height,
				LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_TOUCH_MODAL
					| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSPARENT);
	}
	
	public void addOverlayView(View view, LayoutParams params) {
		// The view's tag carries its layout params until show() attaches it, so the tag must not
		// be reused.
		view.setTag(params);
		views.add(view);
	}
	
	public boolean isShown() {
		return shown;
	}
	
	public void show() {
		// The lock keeps show and hide from interleaving, so each view is added or removed once
		// per transition.
		synchronized (this) {
			if (!shown) {
				for (View view : views) {
					addViewToWindow(view, (LayoutParams) view.getTag());
				}
				shown = true;
			}
		}
	}

	public void hide() {
		synchronized (this) {
			if (shown) {
				for (View view : views) {
					removeViewFromWindow(view);
				}
				shown = false;
			}
		}
	}


}
