package com.zalmetix.manager.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.library.view.LabeledTextView;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.adapter.SelectionAdapter;
import com.zalmetix.manager.control.dialogs.FeedbackDialog;
import com.zalmetix.manager.control.fragments.AllComputersFragment;
import com.zalmetix.manager.control.fragments.ChatFragment;
import com.zalmetix.manager.control.fragments.ClientResultsFragment;
import com.zalmetix.manager.control.fragments.MainMenuFragment;
import com.zalmetix.manager.control.notification.ChatNotificationManager;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.receiver.BroadcastToOrderedBroadcast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	@Rule public AppRule app = new AppRule();
	private Peer peer;
	private Client client;
	private ManagerDualPaneExtentionActivity main;

	@Before
	public void connect() throws Exception
	{
		app.splashDone();
		app.startService();
		peer = new Peer().usedByCore();
		client = new Client(NativeService.getCore(), "Peer", "127.0.0.1");
		client.connect();
		waitFor(() -> client.isSessionConnected());
		// The intent's action names the menu fragment and the content fragment, joined by '|'.
		main = Robolectric.buildActivity(ManagerDualPaneExtentionActivity.class, new Intent(MainMenuFragment.class.getCanonicalName() + "|" + AllComputersFragment.class.getCanonicalName())).setup().get();
		app.idle();
	}

	@After
	public void close() throws Exception
	{
		// ChatContainer keeps its state across tests, so the session is marked as not in chat
		// before the peer goes away.
		ChatContainer.setSessionNotInChat(client.getSessionToken());
		peer.close();
	}

	private void waitFor(BooleanSupplier condition) throws Exception
	{
		// Up to 100 rounds of 50 ms, about 5 seconds. Each round idles so the main-thread work
		// posted from core callbacks runs. The final assert fails on timeout.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			app.idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Clicks the client menu's item with the given label for the saved client. */
	private void clientMenu(int label)
	{
		ClientResultsFragment list = (ClientResultsFragment) main.getContentFragment();
		((SelectionAdapter) list.getResultsAdapter()).select(client);
		list.getResultsAdapter().notifyDataSetChanged();
		ViewGroup menu = list.getView().findViewById(R.id.clientActionMenu);
		for (int i = 0; i < menu.getChildCount(); i++)
		{
			TextView item = menu.getChildAt(i).findViewById(R.id.label);
			// Items without a label view are skipped, and every item whose label matches is
			// clicked.
			if (item != null && main.getString(label).equals(item.getText().toString()))
				menu.getChildAt(i).performClick();
		}
		app.idle();
	}

	private boolean shows(ListView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(((ChatElement) list.getAdapter().getItem(i)).getText()))
				return true;
		return false;
	}

	/** J36: a chat notification posts as soon as it is shown; a typed message reaches the peer as a CHAT line and shows; the peer's lines show; End leaves and the peer is told. */
	@Test
	public void j36ChatScreenSendsShowsAndEnds() throws Exception
	{
		clientMenu(R.string.chat);
		ChatFragment chat = (ChatFragment) main.getContentFragment();
		// The notification is shown directly here, with no remote chat to trigger it.
		ChatNotificationManager.show(app.app(), ChatContainer.getChatForSession(client.getSessionToken()), client.getSessionToken());
		assertTrue(notifications().getNotification(chatToken()) != null);
		EditText box = chat.getView().findViewById(R.id.chatBox);
		ListView history = chat.getView().findViewById(R.id.chatMessageList);
		box.setText("hello there");
		View send = chat.getView().findViewById(R.id.send);
		// The send button is driven by a raw ACTION_UP touch, not by a click.
		send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// expect() waits on the peer's socket thread for up to 5 seconds, so no idling is needed
		// for the line to arrive.
		assertEquals("CHAT hello there", peer.expect("CHAT "));
		app.idle();
		assertTrue(shows(history, "hello there"));
		assertEquals(View.VISIBLE, ((LabeledTextView) history.getAdapter().getView(0, null, history).findViewById(R.id.message)).getLabel().getVisibility());
		// The box is emptied once the message is sent.
		assertEquals("", box.getText().toString());

		peer.send("CHAT hi back");
		waitFor(() -> shows(history, "hi back"));

		int token = ChatContainer.getChatForSession(client.getSessionToken()).getToken();
		((ViewGroup) chat.getView().findViewById(R.id.iconContainerRight)).getChildAt(0).performClick();
		// The screen closes after a delay; 2 seconds of looper time cover it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		app.idle();
		assertNull(ChatContainer.getChatFromToken(token));
		assertTrue(main.getContentFragment() instanceof AllComputersFragment);
		assertEquals("LEAVE", peer.expect("LEAVE"));
	}

	/** The peer starts a chat; returns its notification once the chat screen shows the line. */
	private Notification remoteChat(String text) throws Exception
	{
		peer.send("CHAT " + text);
		// The screen, the line and the notification come through separate posts, so all three are
		// awaited together.
		waitFor(() -> main.getContentFragment() instanceof ChatFragment
				&& shows((ListView) main.getContentFragment().getView().findViewById(R.id.chatMessageList), text)
				&& notifications().getNotification(chatToken()) != null);
		return notifications().getNotification(chatToken());
	}

	private int chatToken()
	{
		return ChatContainer.getChatForSession(client.getSessionToken()).getToken();
	}

	private ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) app.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** J38: a CHAT line with no chat open brings a notification, a toast and the chat screen. */
	@Test
	public void j38RemoteChatShowsNotificationToastAndScreen() throws Exception
	{
		Notification n = remoteChat("are you there?");
		assertEquals("Peer started a chat session", ShadowToast.getTextOfLatestToast());
		assertTrue(n.extras.toString().contains("are you there?"));
	}

	/** J38: a chat that starts on a session known by its token alone brings the chat screen too. */
	@Test
	public void j38RemoteChatOnSessionFromToken() throws Exception
	{
		// This session is built from the token alone, not taken from the Client, and still has to
		// bring up the chat screen.
		new ClientSession(NativeService.getCore(), client.getSessionToken()).onNotification(0x14, 0, 0, 0);
		waitFor(() -> main.getContentFragment() instanceof ChatFragment);
	}

	/** J39: tapping the chat notification opens that chat. */
	@Test
	public void j39NotificationOpensChat() throws Exception
	{
		Notification n = remoteChat("ping");
		// Back returns to the computer list, so the tap below has to reopen the chat.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.idle();
		assertTrue(main.getContentFragment() instanceof AllComputersFragment);
		n.contentIntent.send();
		waitFor(() -> main.getContentFragment() instanceof ChatFragment);
		assertEquals(chatToken(), main.getContentFragment().getArguments().getInt("chatToken"));

		// A tap for a chat that no longer exists closes the screen.
		Bundle gone = ArgumentBundles.createActionBundle(ChatFragment.class.getCanonicalName());
		// Adding one gives a token that differs from the only open chat's token.
		ArgumentBundles.putChatToken(gone, chatToken() + 1);
		// The bundle is delivered as a broadcast to BroadcastToOrderedBroadcast.
		app.app().sendBroadcast(new Intent(app.app(), BroadcastToOrderedBroadcast.class).putExtras(gone));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(main.getContentFragment() instanceof AllComputersFragment);
	}

	/** J40: Reply in the notification sends the typed text to the peer. */
	@Test
	public void j40NotificationReplySendsText() throws Exception
	{
		// Index 1 is Reply; index 0 is Leave chat, used in J41.
		Notification.Action reply = remoteChat("ping").actions[1];
		Bundle results = new Bundle();
		// "reply_text" has to be the result key the reply action reads.
		results.putCharSequence("reply_text", "pong");
		Intent fill = new Intent();
		// addResultsToIntent fills the intent the way the system does for an inline reply.
		RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, results);
		reply.actionIntent.send(app.app(), 0, fill);
		app.idle();
		assertEquals("CHAT pong", peer.expect("CHAT "));
		// The notification is then updated to show the sent reply.
		waitFor(() -> notifications().getNotification(chatToken()).extras.toString().contains("pong"));
	}

	/** J41: Leave chat in the notification ends the chat and removes the notification; the peer is told. */
	@Test
	public void j41NotificationLeaveEndsChat() throws Exception
	{
		Notification n = remoteChat("ping");
		int token = chatToken();
		n.actions[0].actionIntent.send();
		app.idle();
		assertNull(ChatContainer.getChatFromToken(token));
		assertNull(notifications().getNotification(token));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(main.getContentFragment() instanceof AllComputersFragment);
		assertEquals("LEAVE", peer.expect("LEAVE"));
	}

	/** The peer leaving closes the chat screen, ends the chat and removes its notification. */
	@Test
	public void chatEndsWhenPeerDisconnects() throws Exception
	{
		remoteChat("bye now");
		int token = chatToken();
		peer.send("BYE");
		waitFor(() -> ChatContainer.getChatFromToken(token) == null && notifications().getNotification(token) == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(main.getContentFragment() instanceof AllComputersFragment);
	}

	/** J42: an empty message is refused; text and timeout reach the peer as a MESSAGE line. */
	@Test
	public void j42SendMessage() throws Exception
	{
		clientMenu(R.string.message);
		View form = main.getContentFragment().getView();
		LabeledEditText text = form.findViewById(R.id.messageText);
		View send = ((ViewGroup) form.findViewById(R.id.iconContainerRight)).getChildAt(0);
		send.performClick();
		// The blank check fires before anything reaches the peer.
		assertEquals(main.getString(R.string.fieldCannotBeBlank), text.getEditText().getError().toString());
		text.setText("Back in five");
		((LabeledEditText) form.findViewById(R.id.messageTimeout)).setText("30");
		send.performClick();
		// substring(8) drops the 8 characters of "MESSAGE " to leave the JSON.
		JSONObject message = new JSONObject(peer.expect("MESSAGE ").substring(8));
		assertEquals("Back in five", message.getString("Text"));
		// The timeout typed as the text "30" arrives as the number 30.
		assertEquals(30, message.getInt("Timeout"));
		app.idle();
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertTrue(main.getContentFragment() instanceof AllComputersFragment);
	}

	/** J44: Settings, Send feedback: an e-mail with the logs zip attached through the FileProvider. */
	@Test
	public void j44FeedbackMailsLogsZip() throws Exception
	{
		main.getMenuPaneFragment().getView().findViewById(R.id.configMenuItem).performClick();
		app.idle();
		main.getContentFragment().getView().findViewById(R.id.sendFeedback).performClick();
		app.idle();
		FeedbackDialog dialog = (FeedbackDialog) main.getSupportFragmentManager().findFragmentByTag("FeedbackDialogFragment");
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		((EditText) alert.findViewById(R.id.errorReport)).setText("The list is empty");
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.idle();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Avitice Manager Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("The list is empty"));
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is the provider authority plus /external_files/logs.zip, which maps to the app's
		// external files directory.
		assertEquals("content://" + main.getString(R.string.fileProvider) + "/external_files/logs.zip", zip.toString());
		// This reads the same file the URI points to, under getExternalFilesDir(null).
		try (ZipFile logs = new ZipFile(new File(main.getExternalFilesDir(null), "logs.zip")))
		{
			assertTrue(logs.getEntry("store.db") != null);
		}
	}
}
