package com.zalmetix.library.common.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.R;
import com.zalmetix.library.common.viewmode.ActionBarFragment;
import com.zalmetix.library.view.DragContainer;

public abstract class ResizableOverlay extends BasicOverlay {

	protected android.support.v4.app.FragmentActivity activity;
	protected int smallWidth, smallHeight, largeWidth, largeHeight;
	private EditText focusedEditText;
	private int backgroundRes = R.drawable.floating_dialog_background;
	private boolean expanded = true;
	private int availableWidth, availableHeight;
	private ViewGroup contentView;
	private View backgroundView, anchorView;
	private DragContainer dragContainer;
	
	public OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
				focusedEditText = (EditText)v;
		}
	};
	

	public ResizableOverlay(android.support.v4.app.FragmentActivity activity, int minY, int height) {
		super(activity);
		this.activity = activity;
		// Content must be inflated before computeSizes, which sets layout params on contentView.
		inflateContent();
		// Available height defaults to the display height unless a positive height overrides it.
		Point size = ViewUtils.getScreenSize(this.activity);
		availableWidth = size.x;
		availableHeight = size.y;
		if (height > 0)
			availableHeight = height;
		computeSizes();

		dragContainer = new DragContainer(activity, minY);
		dragContainer.setDragViews(contentView, backgroundView, anchorView);
		dragContainer.setUnhighlightedBackground(backgroundRes);
		addOverlayView(dragContainer, createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	private void inflateContent() {
		ActionBarFragment component = createContent();
		contentView = (ViewGroup) component.onCreateView(LayoutInflater.from(activity), null, null);
		contentView.setBackgroundResource(backgroundRes);
		backgroundView = contentView;
		anchorView = component.getActionBarContainer();
	}

	public void setTouchListener(OnTouchListener listener) {
		getOverlay().setOnTouchListener(new OverlayTouchListener(listener));
	}
	
	// Shifts touch events down by the top of the visible display frame
	private class OverlayTouchListener implements OnTouchListener {
		private OnTouchListener listener;
		private int visibleTop;
		
		public OverlayTouchListener(OnTouchListener listener) {
			this.listener = listener;
			// The offset is captured once; later changes to the visible frame are not reflected.
			visibleTop = getVisibleTop();
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Always consumes the event, so views beneath never receive it.
			event.setLocation(event.getX(), event.getY() + visibleTop);
			listener.onTouch(view, event);
			return true;
		}
	}
	
	
	protected abstract ActionBarFragment createContent();
	

	public void setSize(int width, int height) {
		availableWidth = width;
		availableHeight = height;
		
		applyLayoutParams();
	}
	
	public void computeSizes() {
		// Large width is 500 dp; at density 2.0: 1000 wide, 800 tall, small 800 by 640.
		largeWidth = ViewUtils.dpToPx(activity, 500);
		smallWidth = (int) (0.8 * largeWidth);
		largeHeight = (int) (0.8 * largeWidth);
		smallHeight = (int) (0.8 * largeHeight);
		applyLayoutParams();
	}
	
	/**
	 * @return True if there is sufficient screen space to draw a large size overlay
	 */
	protected boolean isLargeScreen() {
		return ViewUtils.isLargeScreen(activity);
	}
	

	protected void toggleSize() {
		// Layout params may only change on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				expanded = !expanded;
				applyLayoutParams();
			}	
		});
	}
	
	protected void applyLayoutParams() {
		int maxWidth = availableWidth, maxHeight = availableHeight;
		if (expanded) {
			// Each dimension is capped independently by the available space.
			int width = largeWidth < maxWidth ? largeWidth : maxWidth;
			int height = largeHeight < maxHeight ? largeHeight : maxHeight;
			contentView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		} else {
			int width = smallWidth < maxWidth ? smallWidth : maxWidth;
			int height = smallHeight < maxHeight ? smallHeight : maxHeight;
			contentView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		}
	}
	
	public void keepOnScreen() {
		int[] location = new int[2];
		contentView.getLocationOnScreen(location);
		int x = location[0], y = location[1];

		boolean xOverflow = false,
				yOverflow = false;
		// Only right and bottom overflow are corrected; a negative x or y is left alone.
		if (x + contentView.getWidth() > availableWidth) {
			xOverflow = true;
			Log.d("OverlayFragment", "X - OVERFLOW");
		}
		if (y + contentView.getHeight() > availableHeight) {
			yOverflow = true;
			Log.d("OverlayFragment", "Y - OVERFLOW");
		}
		if (xOverflow) {
			contentView.setX(availableWidth - contentView.getWidth());
		}
		if (yOverflow) {
			contentView.setY(availableHeight - contentView.getHeight());
		}
	}
	
	public DragContainer getOverlay() {
		return dragContainer;
	}
	
	public int getVisibleTop() {
		Rect rect = new Rect();
		View decorView = activity.getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}
	

	/**
	 * @return The EditText view in the dialog that currently has focus, or null
	 */
	public EditText getFocusedEditText() {
		return focusedEditText;
	}
}
