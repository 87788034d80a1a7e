/*
 * Turns single-finger touches into remote mouse actions, taking input both from a GestureDetector
 * (taps, double taps, show press, long press, scroll) and from raw events passed to onTouch. A
 * long press presses the left button and stores the event in pendingDown. While pendingDown is
 * set, moves drag with the button held and redraw the long-press indicator; an up event releases
 * the button, and a second finger turns the press into a right click through
 * CombinedTouchListener. A CoreMissingException from the mouse device finishes the activity,
 * except in onShowPress, which only logs it.
 */
package com.zalmetix.library.clientviewer.gesture;

import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.decatur.object.HciDevice;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivity;

/**
 * Basic Gesture listener which will detect taps, double taps, and drags. Supports right button left buttons, and a 'click and hold'
 * 
 * This listener can be used with non multi-touch devices
 * 
 */

class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
{
	/**
	 * Set by onLongPress and cleared by releaseMouse or rightClick; it marks a press started by a
	 * long press.
	 */
	private MotionEvent pendingDown = null;
	
	private AbstractSurfaceViewActivity activity;
	private int tapRadius;
	
	/**
	 * Construct with reference to activity
	 */
	public SimpleGestureListener(AbstractSurfaceViewActivity activity)
	{
		this.activity = activity;

		// 150 dp in pixels, used as the long-press indicator's radius, e.g. 300 px at density 2.0.
		tapRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, this.activity.getResources().getDisplayMetrics());
	}
	
	private void hideOverlay()
	{
		if (activity.getLongPressIndicator().getVisibility() == View.VISIBLE)
			activity.getLongPressIndicator().hide();
	}
	
	private boolean isUpEvent(MotionEvent event)
	{
		// Compares the whole action value, so only ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE
		// count; ACTION_POINTER_UP and other pointer-indexed actions fall through to dragMouse.
		return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE;
	}
	
	private boolean isDownEvent(MotionEvent event)
	{
		return event.getAction() == MotionEvent.ACTION_DOWN;
	}
	
	public float getTouchX(MotionEvent event)
	{
	    return event.getX();
	}
	
	public float getTouchY(MotionEvent event)
    {
        return event.getY();
    }
	
	/**
	 * Hides the long-press indicator as a side effect, so a second finger clears it whether or not
	 * a press is pending.
	 */
	public boolean isPressPending()
    {
        hideOverlay();
		
		return pendingDown != null;
	}
	
	public void rightClick() throws CoreMissingException
    {
        activity.getMouseDevice().sendRightClick();
        
        pendingDown = null;
    }
	
	/**
	 * Move events always move the remote pointer; while a press is pending, the indicator follows
	 * the touch point too.
	 */
	public void dragMouse(MotionEvent event) throws CoreMissingException
    {
        if (pendingDown != null)
        {
            activity.getLongPressIndicator().setBounds(getTouchX(event), getTouchY(event), tapRadius);
            activity.getLongPressIndicator().invalidate();

            activity.getMouseDevice().sendMouseMove((int) getTouchX(event), (int) getTouchY(event));
        }

        activity.getMouseDevice().sendMouseMove((int) getTouchX(event), (int) getTouchY(event));
    }
	
	public void releaseMouse(MotionEvent event) throws CoreMissingException
    {
        // The button is released only if a long press pressed it, but the overlay is hidden on
        // every up event.
        if (pendingDown != null)
        {
            activity.getMouseDevice().sendMouseEvent(getTouchX(event), getTouchY(event), HciDevice.MOUSE_UP);
            pendingDown = null;
        }
                 
        hideOverlay();
    }
	
	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		try
		{
			// The pointer is moved first so both clicks land at the tap position.
			activity.getMouseDevice().sendMouseMove((int)getTouchX(event), (int)getTouchY(event));
			activity.getMouseDevice().sendLeftClick();
			activity.getMouseDevice().sendLeftClick();
		}
		catch (CoreMissingException e)
		{
			Log.e("SimpleGestureListener", "Exception on single tap - finishing", e);
			
			activity.finish();
		}
		
		return super.onDoubleTap(event);
	}
	
	@Override 
	public void onLongPress(MotionEvent e) 
	{
		Log.d("SimpleGestureListener", "onLongPress");
		
		// Stored before the button event so that a later move or up event treats the press as
		// pending.
		pendingDown = e;
		try
        {
            activity.getMouseDevice().sendMouseEvent(getTouchX(e),  getTouchY(e), HciDevice.MOUSE_LEFT);
        }
        catch (CoreMissingException ee)
        {
            Log.e("SimpleGestureListener", "Exception on single tap - finishing", ee);
            
            activity.finish();
        }
     }
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// Once the finger moves far enough to count as a scroll, the press indicator goes away;
		// the pointer movement itself is sent by dragMouse from onTouch.
		hideOverlay();

		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent event)
	{
		try
		{
			// In watch control mode no press indicator is shown.
			if (activity.getCoreView().getControlMode() == CoreView.CONTROL_MODE_WATCH)
				return;
			
			activity.getLongPressIndicator().setBounds(getTouchX(event), getTouchY(event), tapRadius);
			// The indicator is given the system long-press timeout, the delay after which
			// onLongPress fires.
			activity.getLongPressIndicator().show(ViewConfiguration.getLongPressTimeout());
		}
		catch (CoreViewMissingException | CoreMissingException e)
		{
			Log.e(e);
		}
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event)
	{
		try
		{
		    // GestureDetector calls this only once a second tap can no longer follow, so a double
		    // tap never also produces a single click here.
		    activity.getMouseDevice().sendMouseMove((int) getTouchX(event), (int) getTouchY(event));
		    activity.getMouseDevice().sendLeftClick();
		}
		catch (CoreMissingException e)
		{
			Log.e("SimpleGestureListener", "Exception on single tap - finishing", e);
			
			activity.finish();
		}
		
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		try
		{
			if (isUpEvent(event))
			{
				releaseMouse(event);
			}
			else if (isDownEvent(event))
				onDown(event);
			else
				dragMouse(event);
		}
		catch (CoreMissingException e)
		{
			Log.e("SimpleGestureListener", "Exception on single tap - finishing Activity", e);
			
			activity.finish();
		}
		
		return true;
	}
}
