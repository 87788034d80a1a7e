/*
 * Decides, from a stream of two-finger events, whether the user is panning or pinch-zooming, then
 * applies that mode to the core view until the gesture is reset. Each event updates a PinchTracker
 * holding the current and previous midpoint and finger distance. Until a mode is chosen, midpoint
 * movement minus the change in distance is summed and compared with a density-scaled threshold. In
 * zoom mode each event rescales the view around the midpoint. In pan mode each event moves the
 * view and, with several monitors, drives the left and right count-up indicators. resetGesture
 * clears all of this when the gesture ends.
 */
package com.zalmetix.library.clientviewer.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.ontouchfeedback.view.CountUpIndicator;

/**
 * Listener overriding the zoom and scroll behaviour
 * 
 */
public class ComplexGestureListener implements View.OnTouchListener
{
	/**
	 * At most one of panning and zooming is set, and once set it stays until resetGesture.
	 */
	private boolean panning = false;
	private boolean zooming = false;
	private BasicSurfaceViewActivity activity;
	
	private float threshold;

	private PinchTracker tracker = null;
	
	private float cumulativeDelta = 0.0f;

	/**
	 * Construct with reference to owner activity
	 */
	public ComplexGestureListener(BasicSurfaceViewActivity activity)
	{
		this.activity = activity;
		// 10 dp in pixels, e.g. 20 px at density 2.0.
		this.threshold = 10 * activity.getResources().getDisplayMetrics().density;
		this.tracker = new PinchTracker();
	}
	
	private void trackGesture()
	{
		// The first sample's previous values are still zero, so deltas taken from it would be
		// measured from the origin.
		if (!tracker.hasEnoughSamples()) 
		    return;
		
		float translate = Math.abs(tracker.translation());
		float scale = Math.abs(tracker.deltaDistance());
		
		// Movement pushes the sum up, and spreading or squeezing pushes it down. For example, at
		// threshold 20, three events each moving 8 px and changing distance by 1 px give 7, 14 and
		// 21, entering pan on the third.
		cumulativeDelta += translate;
		cumulativeDelta -= scale;
		
		Log.v("ComplexGestureList", "translate: " + translate + ", scale:" + scale + ", cumm:" + cumulativeDelta);

		if (cumulativeDelta >= threshold)
			enterPan();
		else if (cumulativeDelta <= -threshold)
			enterZoom();
	}
	
	private void enterPan()
	{
		panning = true;
		activity.setZoomVisible(false);
		activity.setMoveVisible(true);
	}
	
	private void enterZoom()
	{
		zooming = true;
		activity.setZoomVisible(true);
		activity.setMoveVisible(false);
	}
	
	private void applyViewScale()
	{
		try
		{
			// Scale is this sample's finger distance divided by the previous one's, e.g. 220 / 200
			// = 1.1, centred on the current midpoint.
			activity.getCoreView().setViewScale(tracker.getScale(),  tracker.getCenterX(), tracker.getCenterY());
		}
		catch (CoreViewMissingException e)
		{
			Log.e(e);
		}
	}
	
	private void panView() throws CoreMissingException
	{
		try
		{
			// The negated return value of moveViewByXDelta decides which side's indicator starts
			// below.
			int moveAmount = -activity.getCoreView().moveViewByXDelta(tracker.deltaX());
			
			if (activity.getCoreView().getMonitorCount() > 1)
			{
				// A counting indicator stops when the pan turns back: the left one on a negative X
				// step, the right one on a positive one.
				if (activity.getLeftIndicator().isCounting() && tracker.deltaX() < 0)
					activity.getLeftIndicator().stopCounting();
				else if (activity.getRightIndicator().isCounting() && tracker.deltaX() > 0)
					activity.getRightIndicator().stopCounting();
	
				if (moveAmount > 0)
				{
					if (!activity.getLeftIndicator().isCounting())
					{
						Log.d("ComplexGestureList", "startAnimation");
						// The indicator shows the neighbouring monitor index plus one.
						activity.getLeftIndicator().setDisplayNumber(activity.getPreviousMonitor() + 1);
						activity.getLeftIndicator().startCounting();
					}
				}
				else if (moveAmount < 0)
				{
					if (!activity.getRightIndicator().isCounting())
					{
						Log.d("ComplexGestureList", "startAnimation");
						activity.getRightIndicator().setDisplayNumber(activity.getNextMonitor() + 1);
						activity.getRightIndicator().startCounting();
					}
				}
			}

			// Vertical movement is passed with its sign flipped and applies whatever the monitor
			// count.
			activity.getCoreView().moveViewByYDelta(-tracker.deltaY());
		}
		catch (CoreViewMissingException e)
		{
			Log.e(e);
		}
	}

	/**
	 * Always drops the tracker and the accumulated delta, so a gesture lifted before a mode was
	 * entered leaves nothing to the next; the views are reset only if a mode was entered.
	 */
	public void resetGesture(MotionEvent event)
	{
	    tracker = new PinchTracker();
	    cumulativeDelta = 0.0f;

		if (panning || zooming)
		{
			panning = false;
			zooming = false;

			// Both indicators are stopped without checking, since either may have been started
			// during the pan.
			activity.getLeftIndicator().stopCounting();
			activity.getRightIndicator().stopCounting();

			activity.setZoomVisible(false);
			activity.setMoveVisible(false);
			
			try
			{
				activity.getCoreView().resizeView();
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
	    // The tracker is updated first, so the mode handlers below read deltas between this event
	    // and the previous one.
	    tracker.update(event);

		try
		{
			if (zooming)
				applyViewScale();
			else if (panning)
				panView();
            else
                trackGesture();
		}
		catch (CoreMissingException e)
		{
			Log.e(e);
		}

		return true;
	}
	
	/**
	 * Keeps only the latest two samples of a two-pointer gesture. update reads pointers 0 and 1,
	 * so it must only get events with at least two pointers; CombinedTouchListener ensures this by
	 * calling onTouch only at a pointer count of two.
	 */
	private class PinchTracker
	{
	    private float centerX = 0, prevCenterX = 0;
	    private float centerY = 0, prevCenterY = 0;
	    private float prevDistance = 0, distance = 0;
	    
	    private int sampleCount = 0;
	    
	    public void update(MotionEvent event)
	    {
	        sampleCount++;
	        
	        prevCenterX = centerX;
	        prevCenterY = centerY;
	        prevDistance = distance;

            // Midpoint of the box around both pointers. With (100, 50) and (300, 200), the centre
            // is (200, 125), the sides are 200 and 150, and the distance is 250.
            float xmin = Math.min(event.getX(0), event.getX(1));
            float xmax = Math.max(event.getX(0), event.getX(1));
            centerX = xmin + ((xmax - xmin) / 2);
            
            float ymin = Math.min(event.getY(0), event.getY(1));
            float ymax = Math.max(event.getY(0), event.getY(1));
            centerY = ymin + ((ymax - ymin) / 2);
            
            float deltaX = (xmax - xmin);
            float deltaY = (ymax - ymin);
            
            // distance between the two pointers
            distance = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
	    }
	    
	    public boolean hasEnoughSamples() 
	    {
	        return sampleCount >= 2;
	    }
	    
	    public float deltaX()
	    {
	        return centerX - prevCenterX;
	    }
	    
	    public float deltaY()
	    {
            return centerY - prevCenterY;
	    }
	    
	    public float deltaDistance()
	    {
            return distance - prevDistance;
	    }
	    
	    public float translation()
	    {
	        // Length of the midpoint's step, e.g. a step of (3, 4) gives 5.
	        return (float) Math.sqrt(Math.pow(deltaX(), 2) + Math.pow(deltaY(), 2));
	    }
	    
	    public float getCenterX()
	    {
	        return centerX;
	    }

        public float getCenterY()
        {
            return centerY;
        }
        
        public float getScale() 
        {
            return distance / prevDistance;
        }
	}
}
