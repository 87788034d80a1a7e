package com.zalmetix.library.keyboard.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.zalmetix.library.keyboard.R;
import com.zalmetix.library.keyboard.view.CustomKeyboardView;
import com.zalmetix.library.keyboard.view.SelectableTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTestingActivityTest
{
	/** J61: the key strip shows; touched through the window, a tap leaves a modifier free, a double tap or long press latches it and a tap releases it. */
	@Test
	public void keyStripShowsAndModifiersToggle()
	{
		KeyboardTestingActivity activity = Robolectric.buildActivity(KeyboardTestingActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.keyF1));
		SelectableTextView shift = activity.findViewById(R.id.keyShift);
		// A single tap followed by a full second lets any double-tap window expire, so shift must
		// stay free.
		tap(activity, shift);
		idle(1000);
		assertFalse(shift.isChecked());
		// Two taps 100 ms apart count as a double tap and latch shift.
		tap(activity, shift);
		idle(100);
		tap(activity, shift);
		idle(1000);
		assertTrue(shift.isChecked());
		tap(activity, shift);
		idle(1000);
		assertFalse(shift.isChecked());
		longPress(activity, shift);
		assertTrue(shift.isChecked());
	}

	/** J61: a keyboard view first laid out with no width builds its keys once it has one. */
	@Test
	public void keyboardBuiltOnceItHasWidth()
	{
		KeyboardTestingActivity activity = Robolectric.buildActivity(KeyboardTestingActivity.class).setup().get();
		FrameLayout box = new FrameLayout(activity);
		CustomKeyboardView keys = new CustomKeyboardView(activity, null);
		box.addView(keys);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(box, 0, 300);
		idle(100);
		// The same box now gets a width of 300. The next idle lays it out again, and the keys must
		// be built then.
		box.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
		idle(100);
		assertNotNull(((KeyboardView) keys.findViewById(R.id.customKeyboardViewKeyboardView)).getKeyboard());
	}

	public static void idle(long ms)
	{
		// Advancing the paused main looper also moves SystemClock, which the tap and long-press
		// timing relies on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger's touch on the view, dispatched through its activity's window. */
	private static void touch(Activity activity, View view, int action, long down, long at)
	{
		int[] p = new int[2];
		view.getLocationInWindow(p);
		// The event goes to the view's centre in window coordinates. It is sent through the
		// activity so window-level handling sees it as a real finger would.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, at, action, p[0] + view.getWidth() / 2f, p[1] + view.getHeight() / 2f, 0));
	}

	public static void tap(Activity activity, View view)
	{
		long down = SystemClock.uptimeMillis();
		touch(activity, view, MotionEvent.ACTION_DOWN, down, down);
		// The lift is stamped 50 ms after the press, far below the long-press timeout.
		touch(activity, view, MotionEvent.ACTION_UP, down, down + 50);
	}

	public static void longPress(Activity activity, View view)
	{
		long down = SystemClock.uptimeMillis();
		touch(activity, view, MotionEvent.ACTION_DOWN, down, down);
		// Waiting 200 ms past the long-press timeout lets the long press fire while the finger is
		// still down.
		idle(ViewConfiguration.getLongPressTimeout() + 200);
		touch(activity, view, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis());
		// This gives the modifier the same settle time the taps get before their checks.
		idle(1000);
	}
}
