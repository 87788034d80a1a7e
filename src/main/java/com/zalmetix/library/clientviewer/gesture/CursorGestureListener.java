/*
 * Makes the simple gesture listener act at an on-screen cursor instead of under the finger: every
 * coordinate it asks for is the cursor's, and finger movement moves the cursor by the same amount.
 * lastTouchX and lastTouchY are stored after the superclass has handled each event, so dragMouse
 * sees the previous event's position. The down event also stores them, so the first move counts
 * from there.
 */
package com.zalmetix.library.clientviewer.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivity;
import com.zalmetix.library.clientviewer.view.CursorView;

class CursorGestureListener extends SimpleGestureListener
{
	private CursorView cursorView;
	private float lastTouchX;
	private float lastTouchY;
	
	public CursorGestureListener(AbstractSurfaceViewActivity activity, CursorView cursorView)
	{
		super(activity);
		
		this.cursorView = cursorView;
	}
	
	@Override
	public float getTouchX(MotionEvent event)
	{
		return cursorView.getCursorX();
	}
	
	@Override
	public float getTouchY(MotionEvent event)
	{
		return cursorView.getCursorY();
	}
	
	@Override
	public void dragMouse(MotionEvent event) throws CoreMissingException
	{
		cursorView.moveBy(event.getX() - lastTouchX, event.getY() - lastTouchY);
		
		super.dragMouse(event);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		boolean result = super.onTouch(view, event);
		
		lastTouchX = event.getX();
		lastTouchY = event.getY();
		
		return result;
	}
}
