/*
 * Builds an on-screen keyboard of fixed keys and modifier keys, and forwards presses to an
 * HciDevice through one KeyListener. Plain keys send a press followed by a release. Modifier keys
 * use a GestureDetector, so a tap sends one stroke while a double tap or long press latches the
 * key down until it is released. attachDevice creates the listener and onCreateView wires the
 * views; either may come first, because every handler checks keyListener when the event arrives
 * and drops the event if it is still null. setWindowsKeyShown and setCapsLockChecked touch views
 * made in onCreateView, so they need it to have run.
 */
package com.zalmetix.library.keyboard.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.HciDevice;
import com.zalmetix.library.keyboard.R;
import com.zalmetix.library.keyboard.view.CustomKeyboardView;
import com.zalmetix.library.keyboard.view.SelectableTextView;

public class KeyboardFragment extends Fragment
{
	private FrameLayout windowsKeyLayout;
	private FrameLayout cmdKeyLayout;
	private SelectableTextView capsLockView;
	/**
	 * Set by attachDevice and read on every touch; until then key events are ignored.
	 */
	private CustomKeyboardView.KeyListener keyListener;

	/**
	 * Any CoreMissingException from the device is logged and then ends the given activity, so a
	 * send failure stops input rather than being retried.
	 */
	public void attachDevice(final FragmentActivity activity, final HciDevice device)
	{
		keyListener = new CustomKeyboardView.KeyListener() {

			@Override
			public void onKeyUp(int keyCode) {

				try
				{
					device.sendKey(keyCode, false);
				} catch (CoreMissingException e)
				{
					Log.e("SurfaceViewActivity", "Exception on keyup, finishing Activity", e);
					activity.finish();
				}
			}

			@Override
			public void onKeyDown(int keyCode) {
				try
				{
					device.sendKey(keyCode, true);
				} catch (CoreMissingException e)
				{
					Log.e("SurfaceViewActivity", "Exception on keydown, finishing Activity", e);
					activity.finish();
				}
			}

			@Override
			public void onCharacter(int keyCode) {
				// onCharacter is a full stroke: a press and then a release of the same code. If
				// the press throws, the release is skipped and the activity finishes.
				try
				{
					device.sendKey(keyCode, true);
					device.sendKey(keyCode, false);
				} catch (CoreMissingException e)
				{
					Log.e("SurfaceViewActivity", "Exception on keypress, finishing Activity", e);
					activity.finish();
				}
			}

		};
	}
	
	/**
	 * Exactly one of the two layouts is visible, and both carry a modifier with code 59, so either
	 * choice sends the same code.
	 */
	public void setWindowsKeyShown(boolean showWindows)
	{
		if (showWindows)
		{
			windowsKeyLayout.setVisibility(View.VISIBLE);
			cmdKeyLayout.setVisibility(View.GONE);
		} else {
			windowsKeyLayout.setVisibility(View.GONE);
			cmdKeyLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Changes only the checked state and sends nothing. Because the caps view toggles on that
	 * state, after setCapsLockChecked(true) a single tap on it sends onKeyUp(14) and unchecks it.
	 */
	public void setCapsLockChecked(boolean capsLock)
	{
		this.capsLockView.setChecked(capsLock);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's root element gets no layout params from a parent. The
        // fragment manager attaches the returned view to the container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_horizontalscrolling_modifiers, null);
        
        Button keyInsert = (Button)rootView.findViewById(R.id.keyInsert);
        Button keyDel = (Button)rootView.findViewById(R.id.keyDel);
        Button keyUp = (Button)rootView.findViewById(R.id.keyUp);
        Button keyDown = (Button)rootView.findViewById(R.id.keyDown);
        Button keyLeft = (Button)rootView.findViewById(R.id.keyLeft);
        Button keyRight = (Button)rootView.findViewById(R.id.keyRight);
        Button keyPgUp = (Button)rootView.findViewById(R.id.keyPgUp);
        Button keyPgDn = (Button)rootView.findViewById(R.id.keyPgDn);
        Button keyHome = (Button)rootView.findViewById(R.id.keyHome);
        Button keyEnd = (Button)rootView.findViewById(R.id.keyEnd);
        Button keyF1 = (Button)rootView.findViewById(R.id.keyF1);
        Button keyF2 = (Button)rootView.findViewById(R.id.keyF2);
        Button keyF3 = (Button)rootView.findViewById(R.id.keyF3);
        Button keyF4 = (Button)rootView.findViewById(R.id.keyF4);
        Button keyF5 = (Button)rootView.findViewById(R.id.keyF5);
        Button keyF6 = (Button)rootView.findViewById(R.id.keyF6);
        Button keyF7 = (Button)rootView.findViewById(R.id.keyF7);
        Button keyF8 = (Button)rootView.findViewById(R.id.keyF8);
        Button keyF9 = (Button)rootView.findViewById(R.id.keyF9);
        Button keyF10 = (Button)rootView.findViewById(R.id.keyF10);
        Button keyF11 = (Button)rootView.findViewById(R.id.keyF11);
        Button keyF12 = (Button)rootView.findViewById(R.id.keyF12);
        Button keyPrtScn = (Button)rootView.findViewById(R.id.keyPrtScn);
        Button keyPause = (Button)rootView.findViewById(R.id.keyPause);
        Button keyEsc = (Button)rootView.findViewById(R.id.keyEsc);
        
        // Key codes as passed to HciDevice.sendKey
        keyInsert.setOnClickListener(new KeyCodeClickListener(40));
        keyDel.setOnClickListener(new KeyCodeClickListener(19));
        keyUp.setOnClickListener(new KeyCodeClickListener(55));
        keyDown.setOnClickListener(new KeyCodeClickListener(20));
        keyLeft.setOnClickListener(new KeyCodeClickListener(41));
        keyRight.setOnClickListener(new KeyCodeClickListener(51));
        keyPgUp.setOnClickListener(new KeyCodeClickListener(47));
        keyPgDn.setOnClickListener(new KeyCodeClickListener(46));
        keyHome.setOnClickListener(new KeyCodeClickListener(39));
        keyEnd.setOnClickListener(new KeyCodeClickListener(21));
        keyF1.setOnClickListener(new KeyCodeClickListener(23));
        keyF2.setOnClickListener(new KeyCodeClickListener(31));
        keyF3.setOnClickListener(new KeyCodeClickListener(32));
        keyF4.setOnClickListener(new KeyCodeClickListener(33));
        keyF5.setOnClickListener(new KeyCodeClickListener(34));
        keyF6.setOnClickListener(new KeyCodeClickListener(35));
        keyF7.setOnClickListener(new KeyCodeClickListener(36));
        keyF8.setOnClickListener(new KeyCodeClickListener(37));
        keyF9.setOnClickListener(new KeyCodeClickListener(38));
        keyF10.setOnClickListener(new KeyCodeClickListener(24));
        keyF11.setOnClickListener(new KeyCodeClickListener(25));
        keyF12.setOnClickListener(new KeyCodeClickListener(26));
        keyPrtScn.setOnClickListener(new KeyCodeClickListener(50));
        keyPause.setOnClickListener(new KeyCodeClickListener(48));
        keyEsc.setOnClickListener(new KeyCodeClickListener(1));
        
        windowsKeyLayout = (FrameLayout)rootView.findViewById(R.id.keyWindows);
        cmdKeyLayout = (FrameLayout)rootView.findViewById(R.id.keyCmd);
        
        capsLockView = (SelectableTextView)rootView.findViewById(R.id.keyCapsLock);
        // windowsView and cmdView are looked up inside their layouts, so hiding a layout also
        // hides its modifier.
        SelectableTextView windowsView = (SelectableTextView)windowsKeyLayout.findViewById(R.id.textViewWindows);
        SelectableTextView cmdView = (SelectableTextView)cmdKeyLayout.findViewById(R.id.textViewCmd);
        SelectableTextView ctrlView = (SelectableTextView)rootView.findViewById(R.id.keyCtrl);
        SelectableTextView altView = (SelectableTextView)rootView.findViewById(R.id.keyAlt);
        SelectableTextView shiftView = (SelectableTextView)rootView.findViewById(R.id.keyShift);
        SelectableTextView tabView = (SelectableTextView)rootView.findViewById(R.id.keyTab);
		
        windowsView.setOnTouchListener(new ModifierTouchListener(59, windowsView));
        cmdView.setOnTouchListener(new ModifierTouchListener(59, cmdView));
        ctrlView.setOnTouchListener(new ModifierTouchListener(17, ctrlView));
        altView.setOnTouchListener(new ModifierTouchListener(12, altView));
        shiftView.setOnTouchListener(new ModifierTouchListener(53, shiftView));
        capsLockView.setOnTouchListener(new ModifierTouchListener(14, capsLockView));
        tabView.setOnTouchListener(new ModifierTouchListener(58, tabView));
                
        return rootView;
    }

    /**
     * On each click, sends the stored code as a full press and release, or sends nothing if no
     * device is attached yet.
     */
    private class KeyCodeClickListener implements View.OnClickListener
    {
    	private int keyCode;
    	
    	public KeyCodeClickListener(int keyCode)
    	{
    		this.keyCode = keyCode;
    	}
    	
		@Override
		public void onClick(View view)
		{
			if (keyListener != null)
				keyListener.onCharacter(this.keyCode);
		}
    	
    }
    
    /**
     * Drives a modifier view as a tap-or-latch key. Worked through for ctrlView (17): a double tap
     * sends onKeyDown(17) and checks the view. A click on keyF1 then sends onCharacter(23) while
     * 17 is still down, and a single tap on ctrlView sends onKeyUp(17) and unchecks it. A single
     * tap on an unchecked view sends onCharacter(17) and leaves it unchecked.
     */
    private class ModifierTouchListener implements View.OnTouchListener
    {
    	private GestureDetector gestureDetector;
    	
    	public ModifierTouchListener(final int keyCode, final SelectableTextView view)
    	{
    		// getActivity() is non-null here because these listeners are built during
    		// onCreateView, while the fragment is attached.
    		this.gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
    		{
    			// A checked key sends onKeyUp and becomes unchecked. An unchecked key sends
    			// onKeyDown and becomes checked.
    			private void toggleKey()
    			{
	    			// The checked state changes even when no listener is set, so the view can show
	    			// as latched while nothing was sent.
	    			if (view.isChecked())
	    			{
	    				if (keyListener != null)
	    					keyListener.onKeyUp(keyCode);
	    				
	    				view.setChecked(false);
	    			} else {
	    				if (keyListener != null)
	    					keyListener.onKeyDown(keyCode);
	    				
	    				view.setChecked(true);
	    			}
    			}
    			

    			@Override
				public boolean onDoubleTap(MotionEvent e) {
    				toggleKey();
    				return true;	// Event has been consumed.   				
				}

    			@Override
				public void onLongPress(MotionEvent e)
    			{
    				// A long press also toggles, so holding a key latches or releases it without a
    				// second tap.
    				toggleKey();
    			}

    			// Because the listener handles double taps, GestureDetector calls this only after
    			// the double-tap timeout passes with no second tap. A single tap therefore acts
    			// after a short delay.
    			@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {

    				if (view.isChecked())
    				{
    					toggleKey();
    				} else {
    					if (keyListener != null)
    						keyListener.onCharacter(keyCode);
    				}
    				
    				return true;	// Event has been consumed. 
				}
    		 });    		
    	}
    	
    	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event goes to the detector. The touch is always consumed, so the key gets the
			// rest of the gesture after ACTION_DOWN.
			gestureDetector.onTouchEvent(event);
			return true;
		}
    	
    }
    
}
