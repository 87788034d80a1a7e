package com.zalmetix.library.common.launch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.zalmetix.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
	/** J60: the launchable activities are listed by label, case ignored; a tap starts one. */
	@Test
	public void listsLaunchableAppsSortedAndStartsTheTappedOne() throws Exception
	{
		// Only the zed and alpha filters are built below; this launcher intent is never used.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName zed = new ComponentName("org.example.zed", "org.example.zed.Main");
		ComponentName alpha = new ComponentName("org.example.alpha", "org.example.alpha.Main");
		// Robolectric's package manager starts empty. Both activities are registered, zed first,
		// so the list must reorder them rather than keep insertion order.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(zed);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(alpha);
		// Without a MAIN/LAUNCHER filter an activity is not launchable and would not be listed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(zed, filter());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(alpha, filter());

		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.activityList);
		int count = list.getAdapter().getCount();
		// Starting from "" lets the first label pass, since no label sorts before the empty
		// string.
		String previous = "";
		int alphaAt = -1;
		for (int i = 0; i < count; i++)
		{
			AppLister.LaunchableApp app = (AppLister.LaunchableApp)list.getAdapter().getItem(i);
			assertEquals(true, String.CASE_INSENSITIVE_ORDER.compare(previous, app.label) <= 0);
			previous = app.label;
			if (app.className.equals(alpha.getClassName()))
				alphaAt = i;
		}
		// Other launchable activities may also appear, so only alpha's presence and at least two
		// entries are required.
		assertEquals(true, alphaAt >= 0 && count >= 2);

		// No item view is passed. Position and id are both alpha's index.
		list.performItemClick(null, alphaAt, alphaAt);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(alpha, started.getComponent());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
	}

	private static android.content.IntentFilter filter()
	{
		android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		return f;
	}
}
