package com.zalmetix.library.keyboard.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalmetix.library.keyboard.KeyboardResources;
import com.zalmetix.library.keyboard.view.SelectableTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTestingActivityTest
{
	/** J61: the key strip shows; a long press toggles a modifier's checked state. */
	@Test
	public void keyStripShowsAndModifiersToggle()
	{
		KeyboardTestingActivity activity = Robolectric.buildActivity(KeyboardTestingActivity.class).setup().get();
		assertNotNull(activity.findViewById(KeyboardResources.id.keyF1));
		SelectableTextView ctrl = activity.findViewById(KeyboardResources.id.keyCtrl);
		assertFalse(ctrl.isChecked());

		longPress(ctrl);
		assertTrue(ctrl.isChecked());
		longPress(ctrl);
		assertFalse(ctrl.isChecked());
	}

	private static void longPress(View view)
	{
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		long up = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}
}
