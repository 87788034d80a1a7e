package com.zalmetix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.fragments.AddClientFragment;
import com.zalmetix.manager.control.fragments.AllComputersFragment;
import com.zalmetix.manager.control.fragments.MainMenuFragment;
import com.zalmetix.manager.oem.avitice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER activity, then the main looper and
 * the service until the main screen is up. Prints the screen's texts and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-xlarge-land")
public class StartAppTest
{
	@Rule public AppRule app = new AppRule();

	/** Launches the app and returns the main screen's controller once the screen is up. */
	public static ActivityController<ManagerDualPaneExtentionActivity> start(AppRule app) throws Exception
	{
		MainMenuFragment.clearHistory();
		// Robolectric keeps the animation clock's last time from an earlier test; a read resets it.
		AnimationUtils.currentAnimationTimeMillis();
		// The launch intent comes from the manifest's MAIN/LAUNCHER entry, so the first activity
		// is the one Android would start, not one named here.
		Intent launch = app.app().getPackageManager().getLaunchIntentForPackage(app.app().getPackageName());
		// setup() runs create, start and resume. The activity that starts next is only recorded
		// and not run.
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Intent main = null;
		// The main screen is started only after the service comes up, so this polls up to 100
		// times at 50 ms, about 5 seconds. Each round idles so posted work runs.
		for (int i = 0; i < 100 && main == null; i++) { Thread.sleep(50); app.idle(); main = shadowOf(app.app()).getNextStartedActivity(); }
		// Robolectric only records a started intent, so the main activity is built here from that
		// intent.
		ActivityController<ManagerDualPaneExtentionActivity> c = Robolectric.buildActivity(ManagerDualPaneExtentionActivity.class, main).setup();
		ManagerDualPaneExtentionActivity a = c.get();
		// Frames are drawn before the final idle so the drawer's slide has finished when the test
		// looks at the screen.
		frames(a);
		app.idle();
		return c;
	}

	/** Draws a second of frames, one each 16 ms as Android does; the drawer slides on drawn frames. */
	public static void frames(Activity a)
	{
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which is known only after setup() has laid the
		// view out. createBitmap throws on a zero width or height.
		Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms advance the main looper by 960 ms.
		for (int i = 0; i < 60; i++) { root.draw(frame); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); }
	}

	/** The views under root that are shown and pass the test, in drawing order. */
	public static List<View> shown(View root, java.util.function.Predicate<View> test)
	{
		List<View> out = new ArrayList<>();
		// isShown() also checks ancestors, so a hidden view ends the walk for its whole subtree.
		if (!root.isShown()) return out;
		// A parent comes before its children, and children are taken in index order.
		if (test.test(root)) out.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(shown(((ViewGroup) root).getChildAt(i), test));
		return out;
	}

	/** The action bar button of the fragment with the given icon. */
	public static View button(View root, int icon)
	{
		// Each getDrawable() call returns a new Drawable, so drawables are matched by constant
		// state, which drawables from the same resource share.
		Drawable.ConstantState wanted = root.getContext().getDrawable(icon).getConstantState();
		for (View v : shown(root, v -> v.getTag() instanceof ActionBarIconItem))
		{
			// Every tagged action bar item is expected to hold an R.id.icon ImageView; an empty
			// icon is skipped.
			Drawable d = ((ImageView) v.findViewById(R.id.icon)).getDrawable();
			if (d != null && wanted.equals(d.getConstantState())) return v;
		}
		return null;
	}

	/** J1: Splash starts the service and opens the main screen: menu, empty computer list, add button. */
	@Test
	public void j1StartShowsMenuAndEmptyComputerList() throws Exception
	{
		ManagerDualPaneExtentionActivity a = start(app).get();
		assertTrue(NativeWrappingService.isServiceRunning());
		assertTrue(a.getMenuPaneFragment() instanceof MainMenuFragment);
		AllComputersFragment list = (AllComputersFragment) a.getContentFragment();
		assertTrue(a.findViewById(R.id.computersMenu).isShown());

		StringBuilder texts = new StringBuilder();
		// Empty TextViews are left out of the printed list.
		for (View v : shown(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().length() > 0))
			texts.append(((TextView) v).getText()).append('\n');
		System.out.print("Visible texts:\n" + texts);
		assertTrue(texts.toString().contains(a.getString(R.string.allComputers)));

		View root = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream throws.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("Screenshot: " + png.getAbsolutePath());

		// Zero entries: no computer has been added in this fresh app.
		assertEquals(0, ((GridView) list.getView().findViewById(R.id.resultsGrid)).getAdapter().getCount());
		View add = button(list.getView(), R.drawable.ic_menu_add_client);
		assertNotNull(add);
		add.performClick();
		app.idle();
		assertTrue(a.getContentFragment() instanceof AddClientFragment);
	}
}
