package com.zalmetix.manager.control.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.zalmetix.decatur.object.Client;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.control.activity.IntentCatcherTest;
import com.zalmetix.manager.control.activity.UsernamePasswordDialogActivity;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Each run drives a live core and service through AppRule, and a local Peer answers for the remote
 * computer.
 */
@RunWith(RobolectricTestRunner.class)
public class UsernamePasswordDialogTest
{
	@Rule
	public AppRule app = new AppRule();

	/** J22: LOGIN brings up the dialog; Cancel disconnects; Login sends the credentials; DENIED says the authentication failed; READY connects; from a link, Cancel and DENIED end the link. */
	@Test
	public void j22LoginDialogSendsCredentials() throws Exception
	{
		app.splashDone();
		app.startService();
		Peer peer = new Peer().usedByCore();
		peer.connectReply = "LOGIN";
		Client client = new Client(NativeService.getCore(), "Peer", "127.0.0.1");
		// Cancel on the first prompt must send BYE to the peer and leave the client without a
		// session.
		prompt(client).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.idle();
		assertNotNull(peer.expect("BYE"));
		// The disconnect finishes off the main thread, so this polls until the session is gone
		// before the next connect.
		until(() -> client.getSession() == null);

		peer.loginReply = "DENIED";
		login(prompt(client));
		assertTrue(peer.expect("LOGIN ").contains("{\"UserName\":\"admin\",\"Password\":\"secret\"}"));
		until(() -> "Authentication failed".equals(ShadowToast.getTextOfLatestToast()));

		peer.loginReply = "READY";
		login(prompt(client));
		until(client::isSessionConnected);

		// From a link, a cancelled and a refused login close the link's dialog and drop its computer.
		client.remove();
		FragmentActivity link = IntentCatcherTest.open(app);
		// With null, prompt connects nothing; the link opened above starts its own connection.
		prompt(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		IntentCatcherTest.ended(app, link);
		peer.loginReply = "DENIED";
		link = IntentCatcherTest.open(app);
		login(prompt(null));
		IntentCatcherTest.ended(app, link);
		peer.close();
	}

	/** Connects the client (a link connects its own) and returns the dialog the peer's LOGIN brings up. */
	private AlertDialog prompt(Client client) throws Exception
	{
		if (client != null)
			client.connect();
		Intent[] started = new Intent[1];
		// The one-slot array lets the lambda keep the intent it found. getNextStartedActivity
		// consumes each entry, so calling it a second time would return the next intent instead.
		until(() -> (started[0] = shadowOf(app.app()).getNextStartedActivity()) != null);
		assertEquals(UsernamePasswordDialogActivity.class.getName(), started[0].getComponent().getClassName());
		UsernamePasswordDialogActivity activity = Robolectric.buildActivity(UsernamePasswordDialogActivity.class, started[0]).setup().get();
		AlertDialog dialog = (AlertDialog) ((UsernamePasswordDialog) activity.getSupportFragmentManager().findFragmentByTag("UsernamePasswordFragment")).getDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Types the credentials and taps Login, which sends them 200 ms later. */
	private void login(AlertDialog dialog)
	{
		((LabeledEditText) dialog.findViewById(R.id.username)).getEditText().setText("admin");
		((LabeledEditText) dialog.findViewById(R.id.password)).getEditText().setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		// Login sends the credentials 200 ms after the tap, so the main looper is advanced by that
		// much before the peer is asked.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	private void until(Callable<Boolean> condition) throws Exception
	{
		boolean met = condition.call();
		// Up to 100 rounds, each a 50 ms sleep plus a 100 ms looper advance. That is about 5 s of
		// sleeping plus 10 s of looper time before the assert fails.
		for (int i = 0; i < 100 && !met; i++) { Thread.sleep(50); app.idle(); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); met = condition.call(); }
		assertTrue(met);
	}
}
