package com.zalmetix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmetix.decatur.object.Client;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.activity.DialogActivityNonDismissable;
import com.zalmetix.library.common.activity.DualPaneActivity;
import com.zalmetix.library.common.activity.SinglePaneActivity;
import com.zalmetix.library.common.activity.StackedMenuActivity;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.ui.IntentExtras;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.activity.SplashActivity;
import com.zalmetix.manager.control.fragments.ActiveFragment;
import com.zalmetix.manager.control.fragments.AllComputersFragment;
import com.zalmetix.manager.control.fragments.BrowseFragment;
import com.zalmetix.manager.control.fragments.ConfigurationFragment;
import com.zalmetix.manager.control.fragments.ConnectByPinFragment;
import com.zalmetix.manager.control.fragments.GatewayListFragment;
import com.zalmetix.manager.control.fragments.MainMenuFragment;
import com.zalmetix.manager.control.fragments.RecentResultsFragment;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.receiver.BroadcastToOrderedBroadcast;
import com.zalmetix.manager.receiver.LaunchActivityReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	@Rule public AppRule app = new AppRule();

	private Intent nextActivity() throws Exception
	{
		Intent next = null;
		// This polls for up to 100 × 50 ms = 5 s, idling each time so starts posted from other
		// threads get through. It returns null if nothing starts.
		for (int i = 0; i < 100 && next == null; i++) { Thread.sleep(50); app.idle(); next = shadowOf(app.app()).getNextStartedActivity(); }
		return next;
	}

	/** J2: with the registration flag set, Splash clears it and shows the welcome dialog; Skip, or a send that fails, closes it and start-up goes on; a send failing after a rotation or a stop crashes nothing. */
	@Test
	public void j2WelcomeClosesOnSkipOrFailedSendAndStartUpGoesOn() throws Exception
	{
		// The send goes out through a proxy on 127.0.0.1 that hangs up at once, so it fails locally.
		ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		AtomicInteger sends = new AtomicInteger();
		LinkedBlockingQueue<Socket> held = new LinkedBlockingQueue<>();
		// The first connection is closed at once, so the first send fails fast. Later connections
		// are held open, so their sends stay pending until the test closes them.
		Thread t = new Thread(() -> { try { while (true) { Socket s = proxy.accept(); if (sends.incrementAndGet() == 1) s.close(); else held.add(s); } } catch (IOException e) { } });
		t.setDaemon(true);
		t.start();
		// These properties send the HTTPS request through the local socket above.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		try
		{
			// Skip comes first and sends nothing. Only the second round reaches the proxy.
			for (boolean skip : new boolean[] {true, false})
			{
				SplashActivity.setRegistered(app.app(), true);
				SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
				app.idle();
				// The default is true, so a missing key fails just as an uncleared flag would.
				assertFalse(app.app().getSharedPreferences("sharedPreferencesRegistration", Context.MODE_PRIVATE).getBoolean("sharedPreferencesRegistration", true));
				AlertDialog dialog = (AlertDialog) ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("WelcomeDialogFragment")).getDialog();
				assertTrue(dialog.isShowing());
				if (skip)
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				else
				{
					((TextInputLayout) dialog.findViewById(R.id.emailAddress)).getEditText().setText("user@mail.test");
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
				Intent main = nextActivity();
				assertFalse(dialog.isShowing());
				assertEquals(ManagerDualPaneExtentionActivity.class.getName(), main.getComponent().getClassName());
			}
			// Skip made no request, so exactly one send reached the proxy.
			assertEquals(1, sends.get());

			// A send still running when the screen rotates, then one running when it stops, fail late: start-up still goes on.
			SplashActivity.setRegistered(app.app(), true);
			ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
			for (int i = 0; i < 2; i++)
			{
				AlertDialog dialog = (AlertDialog) ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("WelcomeDialogFragment")).getDialog();
				((TextInputLayout) dialog.findViewById(R.id.emailAddress)).getEditText().setText("user@mail.test");
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// This waits up to 20 s for the held connection, so the send is in flight before
				// the activity changes.
				Socket send = held.poll(20, java.util.concurrent.TimeUnit.SECONDS);
				// The first round recreates the activity as a rotation does. The second pauses and
				// stops it.
				if (i == 0) c.recreate(); else c.pause().stop();
				// Closing the connection now makes the send fail after the activity that started
				// it is gone.
				send.close();
			}
			assertEquals(ManagerDualPaneExtentionActivity.class.getName(), nextActivity().getComponent().getClassName());
		}
		finally
		{
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			proxy.close();
		}
	}

	/** J4: each main-menu entry opens its screen; the counts follow the lists. */
	@Test
	public void j4MainMenuOpensEachScreenAndCountsFollowLists() throws Exception
	{
		ManagerDualPaneExtentionActivity a = StartAppTest.start(app).get();
		// The entries and screens arrays pair up by index.
		int[] entries = {R.id.recentMenu, R.id.browseMenu, R.id.activeMenu, R.id.gatewayMenu, R.id.configMenuItem, R.id.pinMenuItem, R.id.computersMenu};
		Class<?>[] screens = {RecentResultsFragment.class, BrowseFragment.class, ActiveFragment.class, GatewayListFragment.class, ConfigurationFragment.class, ConnectByPinFragment.class, AllComputersFragment.class};
		for (int i = 0; i < entries.length; i++)
		{
			a.findViewById(entries[i]).performClick();
			app.idle();
			assertEquals(screens[i], a.getContentFragment().getClass());
		}
		StartAppTest.frames(a);
		assertFalse(a.isMenuOpen());
		StartAppTest.button(a.getContentFragment().getView(), R.drawable.ic_menu_toggle).performClick();
		StartAppTest.frames(a);
		assertTrue(a.isMenuOpen());

		// The entry's second child holds the count.
		TextView count = (TextView) ((ViewGroup) a.findViewById(R.id.computersMenu)).getChildAt(1);
		assertEquals("0", count.getText().toString());
		Client client = new Client(NativeService.getCore(), "Office", "127.0.0.1");
		client.save();
		// The count updates asynchronously after a save, so it is polled for up to 5 s.
		for (int i = 0; i < 100 && !count.getText().toString().equals("1"); i++) { Thread.sleep(50); app.idle(); }
		assertEquals("1", count.getText().toString());
		client.remove();
		for (int i = 0; i < 100 && !count.getText().toString().equals("0"); i++) { Thread.sleep(50); app.idle(); }
		assertEquals("0", count.getText().toString());
	}

	/** J4 in the stacked-menu host: a root action after two more menu steps brings the root menu back. */
	@Test
	public void j4StackedMenuRootActionShowsRootAgain() throws Exception
	{
		app.splashDone();
		app.startService();
		String menu = MainMenuFragment.class.getCanonicalName();
		// The action is "menu|content": the menu pane first, then the content screen.
		StackedMenuActivity a = Robolectric.buildActivity(StackedMenuActivity.class, new Intent(menu + "|" + AllComputersFragment.class.getCanonicalName())).setup().get();
		// rootActions is static. It is cleared before the assert so a failure cannot leave the
		// entry for later tests.
		StackedMenuActivity.rootActions.add(menu);
		a.setMenuFragment(ConfigurationFragment.class.getCanonicalName(), null);
		a.setMenuFragment(ConnectByPinFragment.class.getCanonicalName(), null);
		a.setMenuFragment(menu, null);
		app.idle();
		StackedMenuActivity.rootActions.clear();
		assertTrue(a.getTopMenuFragment() instanceof MainMenuFragment);
	}

	/** J4 on a large landscape screen: the menu stays beside the content while entries are chosen, and no pane toggle is offered. */
	@Test
	@Config(qualifiers = "w960dp-h600dp-xlarge-land")
	public void j4LargeLandscapeKeepsMenuBesideContent() throws Exception
	{
		ManagerDualPaneExtentionActivity a = StartAppTest.start(app).get();
		int[] content = new int[2];
		for (int entry : new int[] {R.id.recentMenu, R.id.gatewayMenu, R.id.computersMenu})
		{
			a.findViewById(entry).performClick();
			app.idle();
			StartAppTest.frames(a);
			assertTrue(a.findViewById(R.id.computersMenu).isShown());
			a.getContentFragment().getView().getLocationInWindow(content);
			// The content's left edge must be at or right of the menu pane's right edge, so the
			// panes do not overlap.
			assertTrue(content[0] >= a.findViewById(R.id.menuPane).getRight());
			assertNull(StartAppTest.button(a.getContentFragment().getView(), R.drawable.ic_menu_toggle));
		}
	}

	/** J5: back pops the last screen; the last back asks to exit; Exit stops the service. */
	@Test
	public void j5BackPopsThenAsksToExitAndExitStopsService() throws Exception
	{
		ManagerDualPaneExtentionActivity a = StartAppTest.start(app).get();
		a.findViewById(R.id.recentMenu).performClick();
		app.idle();
		// The first back pops Recent and returns to the start screen, with no exit prompt yet.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.idle();
		assertEquals(AllComputersFragment.class, a.getContentFragment().getClass());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("ConfirmExitDialogFragment"));

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.idle();
		AlertDialog exit = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ConfirmExitDialogFragment")).getDialog();
		assertEquals(a.getString(R.string.ifYouExitAllOfYourCurrentlyOpenSessionsWillBeClosedAreYouSure), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertTrue(a.isFinishing());
		assertFalse(NativeWrappingService.isServiceRunning());
	}

	/** J5: a back action another screen was given opens on back, also from screens started with no extras. */
	@Test
	public void j5BackActionOpensFromScreensWithoutExtras() throws Exception
	{
		StartAppTest.start(app);
		String recent = RecentResultsFragment.class.getCanonicalName(), menu = MainMenuFragment.class.getCanonicalName() + "|";
		for (Class<? extends BaseActionActivity> k : Arrays.asList(ManagerDualPaneExtentionActivity.class, DualPaneActivity.class, SinglePaneActivity.class))
		{
			// Recent's back action arrives in a new intent. Activities opened later on Recent with
			// no extras must still use it.
			Robolectric.buildActivity(SinglePaneActivity.class, new Intent(recent)).setup().newIntent(new Intent(recent).putExtra("BACK", "back.action"));
			// SinglePaneActivity takes the screen alone. The other hosts take "menu|screen".
			BaseActionActivity a = Robolectric.buildActivity(k, new Intent(k == SinglePaneActivity.class ? recent : menu + recent)).setup().get();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("back.action", shadowOf(a).getNextStartedActivity().getAction());
		}
	}

	/** J6: an ordered broadcast naming a screen opens it. */
	@Test
	public void j6OrderedBroadcastOpensNamedScreen() throws Exception
	{
		ActivityController<ManagerDualPaneExtentionActivity> c = StartAppTest.start(app);
		Intent open = new Intent(app.app(), BroadcastToOrderedBroadcast.class).putExtras(IntentExtras.createActionBundle(RecentResultsFragment.class.getCanonicalName()));
		app.app().sendBroadcast(open);
		app.idle();
		assertEquals(RecentResultsFragment.class, c.get().getContentFragment().getClass());
	}

	/** J6: "screen|dialog" opens the screen, then the dialog over it, when broadcast, when replayed on resume, and in a single pane started with no extras. */
	@Test
	public void j6ScreenThenDialog() throws Exception
	{
		ActivityController<ManagerDualPaneExtentionActivity> c = StartAppTest.start(app);
		String config = ConfigurationFragment.class.getCanonicalName();
		app.app().sendBroadcast(new Intent(app.app(), BroadcastToOrderedBroadcast.class).putExtras(IntentExtras.createActionBundle(RecentResultsFragment.class.getCanonicalName() + "|" + config)));
		Intent dialog = nextActivity();
		assertEquals(DialogActivityNonDismissable.class.getName(), dialog.getComponent().getClassName());
		assertEquals(config, dialog.getAction());
		assertEquals(RecentResultsFragment.class, c.get().getContentFragment().getClass());
		// The static pending intent is set directly, so the resume below must replay it.
		OrderedBroadcastFragment.pendingIntent = new Intent().putExtras(IntentExtras.createActionBundle(GatewayListFragment.class.getCanonicalName() + "|" + config));
		c.pause().resume();
		assertEquals(config, nextActivity().getAction());
		assertEquals(GatewayListFragment.class, c.get().getContentFragment().getClass());
		Robolectric.buildActivity(SinglePaneActivity.class, new Intent(RecentResultsFragment.class.getCanonicalName() + "|" + config)).setup();
		assertEquals(config, nextActivity().getAction());
	}

	/** J7: a notification's tap with no screen up reaches the launch receiver, which starts the core and opens the manager on the named screen, also when the manager is stopped; a cancelled broadcast does nothing. */
	@Test
	@Config(qualifiers = "xlarge")
	public void j7LaunchReceiverOpensManagerOnNamedScreen() throws Exception
	{
		// As Splash does in a fresh process, so the manager opens without a relaunch.
		Robolectric.buildActivity(SplashActivity.class).create();
		Intent launch = new Intent(app.app(), LaunchActivityReceiver.class).putExtras(IntentExtras.createActionBundle(RecentResultsFragment.class.getCanonicalName()));
		// The initial result is RESULT_CANCELED, so the receiver must start neither the service
		// nor an activity.
		app.app().sendOrderedBroadcast(launch, null, null, null, Activity.RESULT_CANCELED, null, null);
		app.idle();
		assertFalse(NativeWrappingService.isServiceRunning());
		assertNull(shadowOf(app.app()).getNextStartedActivity());

		app.app().sendBroadcast(new Intent(app.app(), BroadcastToOrderedBroadcast.class).putExtras(IntentExtras.createActionBundle(RecentResultsFragment.class.getCanonicalName())));
		Intent main = nextActivity();
		assertTrue(NativeWrappingService.isServiceRunning());
		// The launch pairs the main menu with the named screen.
		assertEquals(MainMenuFragment.class.getCanonicalName() + "|" + RecentResultsFragment.class.getCanonicalName(), main.getAction());
		ActivityController<ManagerDualPaneExtentionActivity> c = Robolectric.buildActivity(ManagerDualPaneExtentionActivity.class, main).setup();
		ManagerDualPaneExtentionActivity a = c.get();
		app.idle();
		assertEquals(RecentResultsFragment.class, a.getContentFragment().getClass());
		assertTrue(a.getMenuPaneFragment() instanceof MainMenuFragment);

		// The stopped singleTop manager gets the launch as a new intent, as Android delivers it.
		c.pause().stop();
		app.app().sendBroadcast(new Intent(app.app(), BroadcastToOrderedBroadcast.class).putExtras(IntentExtras.createActionBundle(GatewayListFragment.class.getCanonicalName())));
		// Android delivers to a stopped singleTop activity in this order: restart, then the new
		// intent, then resume.
		c.restart().newIntent(nextActivity()).resume();
		app.idle();
		assertEquals(GatewayListFragment.class, a.getContentFragment().getClass());
	}
}
