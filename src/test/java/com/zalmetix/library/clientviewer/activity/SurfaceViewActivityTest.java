package com.zalmetix.library.clientviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.clientviewer.R;
import com.zalmetix.library.clientviewer.fragment.ActionBarPanelFragment;
import com.zalmetix.library.common.ui.ResizableOverlay;
import com.zalmetix.library.keyboard.activity.KeyboardTestingActivityTest;
import com.zalmetix.library.keyboard.view.SelectableTextView;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.library.view.SlidingDrawer;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Drives the viewer against a peer that reads the core's INPUT, ACTION, CHAT and MESSAGE lines.
 */
@RunWith(RobolectricTestRunner.class)
public class SurfaceViewActivityTest
{
	@Rule public AppRule app = new AppRule();
	private Peer peer;
	private SurfaceViewActivity viewer;
	/** The monitors the remote reports with its READY. */
	private int monitors = 1;
	/** Whether the session offers Watch mode (tag 110). */
	private boolean watch = true;

	/** Connects a client on the peer as the client menu does, then opens the viewer on it. */
	private void openViewer(int action) throws Exception
	{
		// action goes to launchViewerAt; 0 is a plain open, and J45 passes 1 to open as from a
		// link.
		app.splashDone();
		app.startService();
		peer = new Peer().usedByCore();
		// READY carries the number of monitors.
		peer.connectReply = "READY " + monitors;
		final FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		final CoreModImpl core = NativeService.getCore();
		final Client client = new Client(core, "pc", "127.0.0.1");
		final boolean[] connected = {false};
		new ClientSession.ConnectAndThenUtils()
		{
			@Override
			public void onConnected(Session session, int token)
			{
				super.onConnected(session, token);
				// Tag 110 is set on the session before the viewer opens, so its menus see it.
				core.setTaggedBool(token, 110, watch);
				connected[0] = true;
			}
		}.connect(client);
		// Waits up to about 5 s without asserting; a failed connect shows up in the later checks.
		for (int i = 0; i < 100 && !connected[0]; i++) { Thread.sleep(50); app.idle(); }
		ViewerLauncher.launchViewerAt(host, client, action);
		// launchViewerAt only starts the activity through host; its intent is taken here to build
		// the viewer.
		Intent intent = shadowOf(host).getNextStartedActivity();
		viewer = Robolectric.buildActivity(SurfaceViewActivity.class, intent).setup().get();
		// No GL here: the test plays the GL system and calls the renderer as a surface appears.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(viewer.surfaceView, "mRenderer");
		renderer.onSurfaceCreated(null, null);
		// The surface is sized only once the core has made the view (token no longer -1).
		for (int i = 0; i < 100 && BasicSurfaceViewActivity.coreView.getToken() == -1; i++) Thread.sleep(50);
		// An 800 × 600 surface; all touch points below lie inside it.
		renderer.onSurfaceChanged(null, 800, 600);
		for (int i = 0; i < 100 && viewer.getMouseDevice() == null; i++) { Thread.sleep(50); app.idle(); }
		assertNotNull(viewer.getMouseDevice());
	}

	private void touch(int action, float x, float y, long down, long at)
	{
		// Arguments are downTime, eventTime, action, x, y and metaState.
		viewer.surfaceView.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	/** A two-finger event: the fingers at x0 and x1 on one line. */
	private void touch2(int action, float x0, float x1)
	{
		// Two fingers with ids 0 and 1 at y 300, sent as one touchscreen event.
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++)
		{
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i].x = i == 0 ? x0 : x1;
			c[i].y = 300;
		}
		long t = SystemClock.uptimeMillis();
		viewer.surfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	private static void idle(long ms)
	{
		// Moves the paused main looper's clock on by ms, running delayed messages such as tap
		// timeouts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The next n INPUT lines the peer read, without the prefix. */
	private String inputs(int n) throws Exception
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(i == 0 ? "" : " ").append(peer.expect("INPUT ").substring(6));
		return b.toString();
	}

	private ActionBarPanelFragment panel()
	{
		return (ActionBarPanelFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.panelContainer);
	}

	/** Clicks one of the panel's buttons, by its field name. */
	private ActionBarIconItem click(String button)
	{
		// Reads the panel's private field of that name.
		ActionBarIconItem item = ReflectionHelpers.getField(panel(), button);
		item.getView().performClick();
		idle(10);
		return item;
	}

	/** Opens a button's dropdown and picks an entry. */
	private void pick(String button, int position)
	{
		// After a click the button's tag holds its dropdown view.
		ListView list = ((View) click(button).getTag()).findViewById(R.id.dropdownListView);
		list.performItemClick(null, position, 0);
		idle(10);
	}

	/** The action-bar item with this icon inside a view. */
	private static View item(View view, int icon)
	{
		// Depth-first search by drawable resource; the first match wins, and null means none.
		if (view.getTag() instanceof ActionBarIconItem
				&& shadowOf(((ActionBarIconItem) view.getTag()).getImageView().getDrawable()).getCreatedFromResId() == icon)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = item(((ViewGroup) view).getChildAt(i), icon);
			if (found != null)
				return found;
		}
		return null;
	}

	@After
	public void tearDown() throws Exception
	{
		// peer stays null in tests that never open the viewer.
		if (peer != null)
			peer.close();
	}

	/** J26: the viewer opens on a connected client and closes when the session ends. */
	@Test
	public void j26ViewerOpensAndClosesWithSession() throws Exception
	{
		openViewer(0);
		assertFalse(viewer.isFinishing());
		peer.send("BYE");
		for (int i = 0; i < 100 && !viewer.isFinishing(); i++) { Thread.sleep(50); app.idle(); }
		assertTrue(viewer.isFinishing());
	}

	/** J26: a view the core fails to create is neither attached nor started. */
	@Test
	public void j26ViewStopsWhenCoreCannotCreateIt() throws Exception
	{
		// createView throws; every other core call returns null.
		final CoreMod core = (CoreMod) Proxy.newProxyInstance(CoreMod.class.getClassLoader(), new Class<?>[] {CoreMod.class}, (p, m, args) -> {
			if (m.getName().equals("createView")) throw new IllegalStateException();
			return null;
		});
		CoreView view = new CoreView(new CoreInterfaceable()
		{
			@Override public CoreMod getCoreMod() { return core; }
			@Override public int getUserId() { return 1; }
		}, Runnable::run, 1, false);
		view.moveToState(CoreView.LIFECYCLE_START_VIEW);
		CoreModImpl.unregisterThread(core, 2);
		// After the failed create the view ends in LIFECYCLE_REGISTER_THREAD, not started.
		assertEquals("LIFECYCLE_REGISTER_THREAD", view.getLifecycleState());
	}

	/** J27: tap, double tap, long press with drag, and a drag reach the peer as mouse INPUT lines. */
	@Test
	public void j27TouchDrivesTheRemoteMouse() throws Exception
	{
		openViewer(0);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, 50, t, t);
		touch(MotionEvent.ACTION_UP, 100, 50, t, t);
		// 400 ms lets the double-tap wait run out, so the single tap is sent: move, press,
		// release.
		idle(400);
		assertEquals("{\"X\":100,\"Y\":50} {\"Button\":1} {\"Button\":0}", inputs(3));

		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, 50, t, t);
		touch(MotionEvent.ACTION_UP, 100, 50, t, t);
		// A second tap 100 ms later gives two press and release pairs after one move.
		touch(MotionEvent.ACTION_DOWN, 100, 50, t + 100, t + 100);
		touch(MotionEvent.ACTION_UP, 100, 50, t + 100, t + 100);
		idle(400);
		assertEquals("{\"X\":100,\"Y\":50} {\"Button\":1} {\"Button\":0} {\"Button\":1} {\"Button\":0}", inputs(5));

		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, 50, t, t);
		// Holding 700 ms makes a long press. The button is pressed, the drag reports its position
		// three times, and then the button is released.
		idle(700);
		touch(MotionEvent.ACTION_MOVE, 150, 80, t, t + 700);
		touch(MotionEvent.ACTION_UP, 150, 80, t, t + 700);
		assertEquals("{\"X\":100,\"Y\":50} {\"Button\":1} {\"X\":150,\"Y\":80} {\"X\":150,\"Y\":80} {\"X\":150,\"Y\":80} {\"Button\":0}", inputs(6));

		t = SystemClock.uptimeMillis();
		// A quick drag with no long press sends only the final position, with no buttons.
		touch(MotionEvent.ACTION_DOWN, 200, 100, t, t);
		touch(MotionEvent.ACTION_MOVE, 260, 130, t, t + 50);
		touch(MotionEvent.ACTION_UP, 260, 130, t, t + 60);
		idle(400);
		assertEquals("{\"X\":260,\"Y\":130}", inputs(1));
	}

	/** J29: text typed into the viewer's soft keyboard reaches the peer as INPUT lines. */
	@Test
	public void j29TypingReachesThePeer() throws Exception
	{
		openViewer(0);
		click("keyboardButton");
		EditText box = viewer.findViewById(R.id.textInput);
		assertTrue(box.hasFocus());
		InputConnection keyboard = box.onCreateInputConnection(new EditorInfo());
		// Each committed character goes out as Char; a one-character delete goes out as key 57
		// down and up.
		keyboard.commitText("cat", 1);
		keyboard.deleteSurroundingText(1, 0);
		keyboard.commitText("r", 1);
		assertEquals("{\"Char\":\"c\"} {\"Char\":\"a\"} {\"Char\":\"t\"} {\"Key\":57,\"Down\":true} {\"Key\":57,\"Down\":false} {\"Char\":\"r\"}", inputs(6));
		// Text put straight into the box is sent as well: the space as Char, the newline as key 56
		// down and up.
		box.getText().append(" ");
		box.getText().append("\n");
		keyboard.deleteSurroundingText(1, 0);
		assertEquals("{\"Char\":\" \"} {\"Key\":56,\"Down\":true} {\"Key\":56,\"Down\":false}"
				+ " {\"Key\":57,\"Down\":true} {\"Key\":57,\"Down\":false}", inputs(5));
		// The box is empty again after the newline and the delete.
		assertEquals("", box.getText().toString());
		keyboard.commitText("x", 1);
		keyboard.deleteSurroundingText(1, 0);
		assertEquals("{\"Char\":\"x\"} {\"Key\":57,\"Down\":true} {\"Key\":57,\"Down\":false}", inputs(3));
	}

	/** J30: the key strip sends special keys; touched through the window, a tap on a modifier sends it once, a long press holds it until tapped again. */
	@Test
	public void j30SpecialKeysAndStickyModifiers() throws Exception
	{
		openViewer(0);
		View strip = viewer.findViewById(R.id.keyboardContainer);
		click("helpButton");
		assertEquals(View.VISIBLE, strip.getVisibility());
		// F1 goes out as key 23 down and up.
		strip.findViewById(R.id.keyF1).performClick();
		SelectableTextView ctrl = strip.findViewById(R.id.keyCtrl);
		// A tap through the window sends Ctrl once and leaves it unchecked; the 1000 ms let its
		// timers run out.
		KeyboardTestingActivityTest.tap(viewer, ctrl);
		idle(1000);
		assertFalse(ctrl.isChecked());
		// A long press holds Ctrl (checked). The next tap releases it, sending the second key 17
		// pair.
		KeyboardTestingActivityTest.longPress(viewer, ctrl);
		assertTrue(ctrl.isChecked());
		KeyboardTestingActivityTest.tap(viewer, ctrl);
		idle(1000);
		assertFalse(ctrl.isChecked());
		assertEquals("{\"Key\":23,\"Down\":true} {\"Key\":23,\"Down\":false} {\"Key\":17,\"Down\":true} {\"Key\":17,\"Down\":false}"
				+ " {\"Key\":17,\"Down\":true} {\"Key\":17,\"Down\":false}", inputs(6));
		click("helpButton");
		assertEquals(View.GONE, strip.getVisibility());
	}

	/** J31: the handle shows and hides the bar; cursor, keyboard and exit act on the viewer. */
	@Test
	@Config(qualifiers = "land")
	public void j31ActionBarPanel() throws Exception
	{
		// Landscape; each 1000 ms lets the drawer finish moving.
		openViewer(0);
		SlidingDrawer top = ReflectionHelpers.getField(panel(), "topPanel");
		View handle = ReflectionHelpers.getField(panel(), "handleImage");
		assertFalse(top.isOpened());
		handle.performClick();
		idle(1000);
		assertTrue(top.isOpened());
		handle.performClick();
		idle(1000);
		assertFalse(top.isOpened());

		click("cursorButton");
		assertTrue(viewer.isCursorVisible());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.cursorView).getVisibility());
		click("keyboardButton");
		assertTrue(shadowOf((InputMethodManager) viewer.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		assertEquals(View.VISIBLE, ((ActionBarIconItem) ReflectionHelpers.getField(panel(), "exitButton")).getView().getVisibility());
		click("exitButton");
		assertTrue(viewer.isFinishing());
	}

	/** J35: Actions, Send Ctrl+Alt+Delete sends an ACTION line to the peer. */
	@Test
	public void j35CtrlAltDeleteReachesThePeer() throws Exception
	{
		openViewer(0);
		// Entry 0 of Actions is Send Ctrl+Alt+Delete, sent as Action 1; the viewer stays open.
		pick("actionButton", 0);
		assertEquals("ACTION {\"Action\":1}", peer.expect("ACTION "));
		assertFalse(viewer.isFinishing());
	}

	/** J37: Actions, Chat opens the chat overlay over the viewer; it sends, receives and ends. */
	@Test
	public void j37ChatOverlay() throws Exception
	{
		openViewer(0);
		// Entry 2 of Actions is Chat.
		pick("actionButton", 2);
		ResizableOverlay overlay = viewer.getSurfaceListener().getOverlay();
		assertTrue(overlay instanceof com.zalmetix.manager.control.remoteui.ChatFragment);
		assertTrue(overlay.isShown());
		EditText box = overlay.getOverlay().findViewById(R.id.chatBox);
		box.setText("hello");
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("CHAT hello", peer.expect("CHAT "));
		idle(10);
		ListView list = overlay.getOverlay().findViewById(R.id.chatMessageList);
		int lines = list.getCount();
		peer.send("CHAT hi there");
		for (int i = 0; i < 100 && list.getCount() == lines; i++) { Thread.sleep(50); app.idle(); }
		assertEquals(lines + 1, list.getCount());
		item(overlay.getOverlay(), R.drawable.ic_menu_close_clear_cancel).performClick();
		idle(10);
		assertFalse(overlay.isShown());
		// Ending the chat removes it from the session.
		assertEquals(null, ChatContainer.getChatForSession(viewer.getToken()));
	}

	/** J43: Actions, Message opens the message overlay; Send delivers a MESSAGE line and hides it. */
	@Test
	public void j43MessageOverlay() throws Exception
	{
		openViewer(0);
		// Entry 1 of Actions is Message when opened normally.
		pick("actionButton", 1);
		ResizableOverlay overlay = viewer.getSurfaceListener().getOverlay();
		assertTrue(overlay instanceof com.zalmetix.manager.control.remoteui.SendMessageFragment);
		assertTrue(overlay.isShown());
		((LabeledEditText) overlay.getOverlay().findViewById(R.id.messageText)).setText("Backup at noon");
		overlay.getOverlay().findViewById(R.id.send).performClick();
		assertTrue(peer.expect("MESSAGE ").contains("\"Text\":\"Backup at noon\""));
		idle(10);
		assertFalse(overlay.isShown());
	}

	/** J45: opened from a link, Actions, Send feedback opens the feedback overlay; Send drafts the e-mail. */
	@Test
	public void j45FeedbackOverlay() throws Exception
	{
		openViewer(1);
		// Opened with 1, entry 1 of Actions is Send feedback instead.
		pick("actionButton", 1);
		ResizableOverlay overlay = viewer.getSurfaceListener().getOverlay();
		assertTrue(overlay instanceof com.zalmetix.manager.control.remoteui.FeedbackFragment);
		assertTrue(overlay.isShown());
		((EditText) overlay.getOverlay().findViewById(R.id.errorReport)).setText("Screen flickers");
		overlay.getOverlay().findViewById(R.id.reportError).performClick();
		idle(10);
		Intent mail = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Screen flickers"));
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// After drafting, the button is enabled again and the progress bar is hidden.
		assertTrue(overlay.getOverlay().findViewById(R.id.reportError).isEnabled());
		assertEquals(View.GONE, overlay.getOverlay().findViewById(R.id.progressBar).getVisibility());
	}

	/** J28: a pinch zooms and a two-finger pan moves the view; a pan past the edge swipes to the other monitor. */
	@Test
	public void j28PanPinchAndMonitorSwipe() throws Exception
	{
		monitors = 2;
		openViewer(0);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, 300, t, t);
		// Pointer index 1 goes down; the index sits above ACTION_POINTER_INDEX_SHIFT.
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200);
		// The fingers spread from 100 apart to 140, then to 180, which reads as a pinch.
		touch2(MotionEvent.ACTION_MOVE, 80, 220);
		touch2(MotionEvent.ACTION_MOVE, 60, 240);
		idle(10);
		assertEquals(View.VISIBLE, viewer.zoomView.getVisibility());
		touch2(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 240);
		touch(MotionEvent.ACTION_UP, 60, 300, t, t + 100);
		idle(10);
		assertEquals(View.GONE, viewer.zoomView.getVisibility());

		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, 300, t, t);
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200);
		// Both fingers move left 20 at a time and stay 100 apart, which reads as a pan. Going past
		// the edge swipes to monitor 1.
		touch2(MotionEvent.ACTION_MOVE, 80, 180);
		touch2(MotionEvent.ACTION_MOVE, 60, 160);
		idle(10);
		assertEquals(View.VISIBLE, viewer.moveView.getVisibility());
		for (int i = 0; i < 100 && viewer.getCoreView().getSelectedMonitor() != 1; i++) { Thread.sleep(50); app.idle(); }
		assertEquals(1, viewer.getCoreView().getSelectedMonitor());
		touch2(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 160);
		touch(MotionEvent.ACTION_UP, 60, 300, t, t + 100);
		idle(10);
		assertEquals(View.GONE, viewer.moveView.getVisibility());

		// Two fingers lifted before any move, then two fingers elsewhere: no pan yet.
		touch(MotionEvent.ACTION_DOWN, 100, 300, t, t);
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 300, t, t + 100);
		touch(MotionEvent.ACTION_DOWN, 500, 300, t, t + 200);
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 500, 600);
		idle(10);
		assertEquals(View.GONE, viewer.moveView.getVisibility());
	}

	/** J32: with two monitors the Monitors menu shows; choosing Monitor 2 sets it on the view. */
	@Test
	public void j32ChooseMonitor() throws Exception
	{
		monitors = 2;
		openViewer(0);
		assertEquals(View.VISIBLE, ((ActionBarIconItem) ReflectionHelpers.getField(panel(), "monitorButton")).getView().getVisibility());
		// Entry 1 is Monitor 2, which the view holds as monitor 1.
		pick("monitorButton", 1);
		assertEquals(1, viewer.getCoreView().getSelectedMonitor());
	}

	/** J33: Colours, 16 colours sets colour depth 2 on the view. */
	@Test
	public void j33ColourDepth() throws Exception
	{
		openViewer(0);
		// Entry 1 is 16 colours, held as depth 2.
		pick("colourButton", 1);
		assertEquals(2, viewer.getCoreView().getColorDepth());
	}

	/** J34: Control mode, Watch sets control mode 1 on the view and a tap then reaches no one; Control lets taps through again. */
	@Test
	public void j34ControlMode() throws Exception
	{
		openViewer(0);
		// With Watch offered, entry 0 is Watch (mode 1) and entry 2 is Control.
		pick("controlModeButton", 0);
		assertEquals(1, viewer.getCoreView().getControlMode());
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, 50, t, t);
		touch(MotionEvent.ACTION_UP, 100, 50, t, t);
		idle(400);
		pick("controlModeButton", 2);
		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 120, 70, t, t);
		touch(MotionEvent.ACTION_UP, 120, 70, t, t);
		idle(400);
		// The tap made in Watch sent nothing, so the next INPUT line comes from the second tap.
		assertEquals("{\"X\":120,\"Y\":70}", inputs(1));
	}

	/** J34: without Watch the menu lists Share and Control, and Control sets mode 2. */
	@Test
	public void j34ControlModeWithoutWatch() throws Exception
	{
		watch = false;
		openViewer(0);
		// Without Watch, entry 1 is Control (mode 2).
		pick("controlModeButton", 1);
		assertEquals(2, viewer.getCoreView().getControlMode());
	}
}
