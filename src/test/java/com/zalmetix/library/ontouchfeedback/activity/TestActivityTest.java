package com.zalmetix.library.ontouchfeedback.activity;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalmetix.library.ontouchfeedback.R;
import com.zalmetix.library.ontouchfeedback.view.OnLongPressIndicator;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest
{
	/** J62: a touch shows the ring centred on the finger, it follows a move and hides on lift. */
	@org.junit.Test
	public void ringFollowsTheFinger() throws Exception
	{
		com.zalmetix.library.ontouchfeedback.activity.Test activity =
				Robolectric.buildActivity(com.zalmetix.library.ontouchfeedback.activity.Test.class).setup().get();
		// Events go to the content view, not the ring, so the ring must follow touches made
		// anywhere.
		View content = activity.findViewById(android.R.id.content);
		OnLongPressIndicator ring = activity.findViewById(R.id.positionalOnTouchFeedback);

		touch(content, MotionEvent.ACTION_DOWN, 300, 400);
		assertEquals(View.VISIBLE, ring.getVisibility());
		// left and top sit 100 px up and left of the finger: a touch at 300,400 gives 200,300.
		assertEquals(200f, field(ring, "left"), 0.01);
		assertEquals(300f, field(ring, "top"), 0.01);

		touch(content, MotionEvent.ACTION_MOVE, 350, 450);
		// The move to 350,450 shifts both by 50, to 250,350.
		assertEquals(250f, field(ring, "left"), 0.01);
		assertEquals(350f, field(ring, "top"), 0.01);

		touch(content, MotionEvent.ACTION_UP, 350, 450);
		assertEquals(View.GONE, ring.getVisibility());
	}

	private static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static float field(Object target, String name) throws Exception
	{
		// The fields are private floats read by reflection. Renaming them or changing their type
		// breaks this test.
		Field f = OnLongPressIndicator.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getFloat(target);
	}
}
