package com.zalmetix.manager.control.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalmetix.decatur.object.ManagerList;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.control.service.NativeService;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntentCatcherTest
{
	@Rule
	public AppRule app = new AppRule();

	/** J21: a link connects to the peer and opens the viewer on READY; REJECT or no answer shows the reason; the link's client is removed after. */
	@Test
	public void j21ConnectFromLinkOpensViewerOrShowsReason() throws Exception
	{
		app.splashDone();
		app.startService();
		// The peer must take the default port before the link is opened, so CONNECT goes to it.
		Peer peer = new Peer().usedByCore();
		FragmentActivity dialog = open(app);
		// The CONNECT line carries the link's cl value as "Client".
		assertTrue(peer.expect("CONNECT ").contains("\"Client\":\"127.0.0.1\""));
		Intent viewer = null;
		// Polls up to 100 times at 50 ms, about 5 seconds, for the viewer started after READY.
		for (int i = 0; i < 100 && viewer == null; i++) { Thread.sleep(50); app.idle(); viewer = shadowOf(app.app()).getNextStartedActivity(); }
		assertEquals(SurfaceViewActivity.class.getName(), viewer.getComponent().getClassName());
		// While the session runs, the link's client is stored. ended() checks that it has been
		// removed.
		assertEquals(1, ManagerList.getStoredList(NativeService.getCore()).getCount());
		peer.send("BYE");
		ended(app, dialog);

		// Only the peer's CONNECT reply changes between rounds; each round opens the same link
		// again.
		peer.connectReply = "REJECT 15";
		ended(app, open(app));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("different security key"));
		// With the listener closed, the core's CONNECT gets no answer.
		peer.close();
		ended(app, open(app));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("does not respond"));
	}

	/** Opens avitice://client/view?cn=Office&cl=127.0.0.1 the way Android would: the manifest's VIEW filter, then the dialog IntentCatcher starts. */
	public static FragmentActivity open(AppRule app)
	{
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("avitice://client/view?cn=Office&cl=127.0.0.1"));
		// Resolving the link through the package manager checks the manifest's VIEW filter.
		assertEquals(IntentCatcher.class.getName(), app.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Robolectric.buildActivity(IntentCatcher.class, link).setup();
		// IntentCatcher hands off to DialogActivity. Robolectric only records that start, so the
		// dialog is built from the intent.
		Intent dialog = shadowOf(app.app()).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		return Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
	}

	/** The dialog finishes a second after the session ends, and the link's client is gone. */
	public static void ended(AppRule app, FragmentActivity dialog) throws Exception
	{
		// Each round idles the app and 100 ms of main looper time. The dialog's one-second delay
		// needs about ten rounds of the 100 allowed.
		for (int i = 0; i < 100 && !dialog.isFinishing(); i++) { Thread.sleep(50); app.idle(); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); }
		assertTrue(dialog.isFinishing());
		assertEquals(0, ManagerList.getStoredList(NativeService.getCore()).getCount());
	}
}
