/*
 * Routes each touch event from the view: mouse-source events go straight to the activity's mouse
 * device, single-finger events go to a simple gesture listener, and two-finger events either turn
 * a pending long press into a right click or drive a pinch/pan listener. A GestureDetector wrapped
 * around the same single-finger listener sees every non-mouse event, so it can detect taps and
 * long presses. While a cursor is visible, each two-finger event opens a 250 ms window in which
 * single-finger events are dropped, so lifting the fingers one at a time does not move the cursor.
 */
package com.zalmetix.library.clientviewer.gesture;

import android.os.Build;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivity;
import com.zalmetix.library.clientviewer.view.CursorView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * CombinedTouchListener
 * 
 * Touch listener allowing the switching between different gesture listeners eg. SimpleGesture listener only receiving
 * one event - and ComplexGestureListener only receiving two-events
 */

public class CombinedTouchListener implements View.OnTouchListener
{
	private SimpleGestureListener singleGestures;
	private ComplexGestureListener complexGestures;
	private AbstractSurfaceViewActivity activity;
	
	private GestureDetector gestureDetector;
	
	private Timer timer;
	/**
	 * Written from the Timer thread and read on the UI thread, hence volatile.
	 */
	private volatile boolean ignoreTouch;
	
	/**
	 * Set after a two-finger right click, so later two-finger events do nothing until only one
	 * finger remains.
	 */
	private boolean twoFingerActive = false;
	
	public CombinedTouchListener(AbstractSurfaceViewActivity activity, CursorView cursor)
	{
		this.activity = activity;
		
		// Without a cursor view, taps act at the finger position; with one, they act at the cursor
		// position.
		singleGestures = cursor == null ? new SimpleGestureListener(activity) : new CursorGestureListener(activity, cursor);
		gestureDetector = new GestureDetector(singleGestures);
		complexGestures = new ComplexGestureListener(activity);
	}
	
	/**
	 * Replaces any running timer, so the 250 ms window is always counted from the latest call.
	 */
	private void startIgnoreTimer()
	{
		cancelIgnoreTimer();
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				ignoreTouch = false;
			}
		}, 250);
	}
	
	private void cancelIgnoreTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	

	public boolean handleMouseEvent(MotionEvent event) throws CoreMissingException
	{
		// getButtonState needs API level 14. The raw coordinates and button state are passed on,
		// and touch handling is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && event.getSource() == InputDevice.SOURCE_MOUSE)
		{
			activity.getMouseDevice().sendMouseEvent((int) event.getX(), (int) event.getY(), event.getButtonState());
			return true;
		}

		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent theEvent)
	{
		try
		{
			if (handleMouseEvent(theEvent))
			{
				return true;
			}

			int numTouches = theEvent.getPointerCount();

			if (numTouches == 2 && twoFingerActive == false)
			{
				if (singleGestures.isPressPending())
				{
					singleGestures.rightClick();
				
					/** block further two-finger events until a single touch arrives */
					twoFingerActive = true;
				}
				else
					complexGestures.onTouch(view, theEvent);
				
				// Each two-finger event that gets here restarts the window, and the first one also
				// raises the flag.
				if (activity.isCursorVisible())
				{
					if (!ignoreTouch)
						ignoreTouch = true;
					else
						cancelIgnoreTimer();
					
					startIgnoreTimer();
				}
			}
			else if (numTouches == 1)
			{
				if (!activity.isCursorVisible() || !ignoreTouch)
				{
					/** a single touch ends the two-finger block */
					twoFingerActive = false;
					singleGestures.onTouch(view, theEvent);
				}
			}
			
			// After the detector runs, any event that is not two-finger clears the pinch tracker,
			// so the next pinch starts from fresh samples.
			gestureDetector.onTouchEvent(theEvent);

			/** reset pinch listeners gesture */
			if (numTouches != 2)
				complexGestures.resetGesture(theEvent);
		}
		catch (CoreMissingException e)
		{
			Log.e("CombinedTouchListener", "Exception on single tap - finishing", e);
			activity.finish();
		}

		return true;
	}

}
