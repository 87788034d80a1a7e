package com.zalmetix.decatur.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Surface;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.control.activity.UsernamePasswordDialogActivity;
import com.zalmetix.manager.control.dialogs.UsernamePasswordDialog;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the core objects inside a started NativeService. The seen list collects listener events
 * from any thread, and until polls for them.
 */
@RunWith(RobolectricTestRunner.class)
public class DecaturObjectsTest
{
	@Rule
	public AppRule app = new AppRule();

	/**
	 * Synchronized because core threads add to it while the test thread reads it.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	/** J49: the file explorer counts the drop-box files, orders them by name, size or date, renames, deletes and refreshes, telling its listeners. */
	@Test
	public void j49FileExplorerSortsRenamesDeletesAndRefreshes() throws Exception
	{
		app.startService();
		File box = new File(NativeService.dataDirectory, "DropBox");
		// day is one day in ms. The files are a.txt 3000 bytes at t + 1 day, b.txt 10 bytes at t +
		// 2 days and C.txt 500 bytes at t.
		long day = 86400000L, t = 1600000000000L;
		file(box, "a.txt", 3000, t + day);
		file(box, "b.txt", 10, t + 2 * day);
		file(box, "C.txt", 500, t);
		// Drops any explorer left from before, so the one fetched next reads the three files just
		// made.
		FileExplorer.destroyAll();
		FileExplorer explorer = FileExplorer.getFileExplorer(NativeService.getCore());
		explorer.addFileExplorerListener(new FileExplorer.FileExplorerListener()
		{
			@Override public void onAdded(int index) { seen.add("added " + index); }
			@Override public void onChanged(int index) { seen.add("changed " + index); }
			@Override public void onDeleted(int index) { seen.add("deleted " + index); }
			@Override public void onRenamed(int index) { seen.add("renamed " + index); }
		});
		assertEquals(3, explorer.getCount());
		assertEquals(box.getPath(), explorer.getDropboxPath());
		explorer.sortBy(FileExplorer.sSortAscendingOrderName, true);
		// Name order ignores case: by char code "C.txt" would come before "a.txt".
		assertEquals("a.txt b.txt C.txt ", names(explorer));
		explorer.sortBy(FileExplorer.sSortAscendingOrderSize, false);
		// false gives descending size: 3000, 500, 10.
		assertEquals("a.txt C.txt b.txt ", names(explorer));
		explorer.sortBy(FileExplorer.sSortAscendingOrderModified, true);
		// Ascending modified time: t, t + day, t + 2 days.
		assertEquals("C.txt a.txt b.txt ", names(explorer));
		FileExplorerFile a = explorer.getFileAt(1);
		// 3000 / 1024 = 2.9297, shown as "2.93 KB"; the decoded date and time give back the file's
		// ms.
		assertEquals("2.93 KB|" + (t + day), a.getSize() + "|" + FileExplorerFile.decodeDateTime(a.getDate(), a.getTime()));

		a.renameFile("d.txt");
		// Rename and delete are reported asynchronously; the test waits for each before going on.
		until(() -> seen.contains("renamed " + a.getToken()));
		FileExplorerFile c = explorer.getFileAt(0);
		c.delete();
		until(() -> seen.contains("deleted " + c.getToken()));
		// The renamed file keeps its place: d.txt (was a.txt) stays ahead of b.txt once C.txt is
		// gone.
		assertEquals("d.txt b.txt ", names(explorer));
		assertEquals(Arrays.asList("b.txt", "d.txt"), sorted(box.list()));
		file(box, "e.txt", 1, t);
		explorer.refresh();
		// The new file is reported as added at 2, after the two kept files. The listing then puts
		// it first, since it is the oldest.
		until(() -> seen.contains("added 2"));
		assertEquals("e.txt d.txt b.txt ", names(explorer));
		// Destroyed so later tests start without it.
		FileExplorer.destroyAll();
	}

	/** J50: with the user's consent the screen is mirrored at a third of its size into the core's injectScreen and on to the connected remote, unless paused; a system stop tells the app. */
	@Test
	@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = DecaturObjectsTest.Planes.class)
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void j50ScreenCaptureFeedsFramesToCore() throws Exception
	{
		app.startService();
		final CoreMod core = NativeService.getCore();
		// The peer answers the core, so remote gets a connected session for the SCREEN lines to go
		// to.
		Peer peer = new Peer().usedByCore();
		Client remote = new Client(NativeService.getCore(), "Remote", "127.0.0.1");
		remote.connect();
		until(remote::isSessionConnected);
		final List<Object[]> frames = Collections.synchronizedList(new ArrayList<Object[]>());
		// Records the arguments of each injectScreen and passes every call on to the real core, so
		// frames still reach the remote.
		final CoreMod spy = (CoreMod) Proxy.newProxyInstance(CoreMod.class.getClassLoader(), new Class<?>[] {CoreMod.class}, (p, m, args) -> {
			if (m.getName().equals("injectScreen"))
				frames.add(args);
			return m.invoke(core, args);
		});
		ScreenCapture capture = new ScreenCapture(new CoreInterfaceable()
		{
			@Override public CoreMod getCoreMod() { return spy; }
			@Override public int getUserId() { return 1; }
		}, app.app());
		// Refused consent must start no projection.
		capture.start(Activity.RESULT_CANCELED, null);
		assertFalse(capture.hasActiveProjection());

		// The consent result carries the system's projection; this one only records its callback.
		final IMediaProjectionCallback[] system = new IMediaProjectionCallback[1];
		final Binder binder = new Binder();
		// asBinder returns the same binder. Any boolean query answers true, any int query 0, and
		// everything else null.
		binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class}, (p, m, args) -> {
			if (m.getName().equals("start"))
				system[0] = (IMediaProjectionCallback) args[0];
			return m.getName().equals("asBinder") ? binder : m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
		}), "android.media.projection.IMediaProjection");
		Bundle consent = new Bundle();
		// The extra under which the consent result carries the projection's binder.
		consent.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
		SensorManager sensors = (SensorManager) app.app().getSystemService(Context.SENSOR_SERVICE);
		// With an accelerometer present, start registers exactly one sensor listener, and a stop
		// removes it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		capture.start(Activity.RESULT_OK, new Intent().putExtras(consent));
		assertTrue(capture.hasActiveProjection());
		assertEquals(1, shadowOf(sensors).getListeners().size());
		// What the virtual display shows arrives on the reader's surface.
		Field reader = ScreenCapture.class.getDeclaredField("mImageReader");
		reader.setAccessible(true);
		Surface screen = ((ImageReader) reader.get(capture)).getSurface();
		// Posting an empty canvas puts one image on the reader, as a displayed frame would.
		screen.unlockCanvasAndPost(screen.lockCanvas(null));
		until(() -> frames.size() == 1);
		// 731 is a third of 731dp at xxhdpi (3 × 731 = 2193 px).
		assertEquals(Arrays.asList(412, 731, PixelFormat.RGBA_8888, 0x30), Arrays.asList(frames.get(0)).subList(0, 4));
		// substring(7) drops "SCREEN ".
		JSONObject sent = new JSONObject(peer.expect("SCREEN ").substring(7));
		assertEquals("412x731 " + PixelFormat.RGBA_8888, sent.getInt("Width") + "x" + sent.getInt("Height") + " " + sent.getInt("Format"));
		// The duplicate has its own position, so rewinding it leaves the core's buffer as it was.
		ByteBuffer pixels = ((ByteBuffer) frames.get(0)[4]).duplicate();
		pixels.rewind();
		byte[] shown = new byte[pixels.remaining()];
		pixels.get(shown);
		assertTrue(Arrays.equals(shown, Base64.decode(sent.getString("Pixels"), Base64.DEFAULT)));
		// Rows come padded; the core gets them packed, row 1 right after row 0's 412 pixels.
		assertEquals(412 * 731 * 4, shown.length);
		// Planes fills byte i with (byte) i and pads rows to 412 × 4 + 16 = 1664 bytes. Packed row
		// 1 starts at 1648 and must hold source byte 1664.
		assertEquals((byte) (412 * 4 + 16), shown[412 * 4]);
		// While paused a posted frame reaches no one; the 300 ms gives it time to arrive if it
		// were sent.
		capture.pause();
		screen.unlockCanvasAndPost(screen.lockCanvas(null));
		Thread.sleep(300);
		assertEquals(1, frames.size());
		capture.resume();
		screen.unlockCanvasAndPost(screen.lockCanvas(null));
		until(() -> frames.size() == 2);

		LocalBroadcastManager.getInstance(app.app()).registerReceiver(new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent) { seen.add(intent.getAction()); }
		}, new IntentFilter(ScreenCapture.SCREEN_CAPTURE_STOP_ACTION));
		// Stops through the callback recorded at start. The capture broadcasts its stop action
		// locally, drops the projection and removes its sensor listener.
		system[0].onStop();
		until(() -> seen.contains(ScreenCapture.SCREEN_CAPTURE_STOP_ACTION));
		assertFalse(capture.hasActiveProjection());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		peer.close();
	}

	/** A saved client is still there after the service restarts, a removed or unsaved one is not; the lists tell added and removed nodes as they change. */
	@Test
	public void savedClientsOutliveRestartAndListsTellChanges() throws Exception
	{
		app.startService();
		Peer peer = new Peer().usedByCore();
		CoreModImpl core = NativeService.getCore();
		ManagerList stored = watch(ManagerList.getStoredList(core), "stored");
		ManagerList active = watch(ManagerList.getActiveList(core), "active");
		Client kept = new Client(core, "Kept", "127.0.0.1");
		Client removed = new Client(core, "Removed", "127.0.0.1");
		// Never saved, so it appears in no stored event and is gone after the restart.
		new Client(core, "Unsaved", "127.0.0.1", false, false);
		kept.connect();
		// A client enters the active list only once connected.
		until(() -> seen.contains("active+" + kept.getToken()));
		kept.disconnect();
		removed.remove();
		// kept leaves the active list on disconnect. removed is stored and then taken out again,
		// leaving one stored client.
		until(() -> seen.containsAll(Arrays.asList("stored+" + kept.getToken(), "stored+" + removed.getToken(), "stored-" + removed.getToken(), "active-" + kept.getToken())));
		assertEquals(1, stored.getCount());
		stored.destroy();
		active.destroy();

		restart();
		// After the restart the stored list is read again from the new core.
		ManagerList after = ManagerList.getStoredList(NativeService.getCore());
		assertEquals(1, after.getCount());
		assertEquals("Kept", new Client(NativeService.getCore(), after.getTokenAtIndex(0)).getName());
		after.destroy();
		peer.close();
	}

	/** A session follows the remote's answer: READY connects, LOGIN asks for a login that DENIED fails, REJECT n rejects with reason n, no listener "does not respond". */
	@Test
	public void sessionFollowsTheRemotesAnswer() throws Exception
	{
		app.startService();
		Peer peer = new Peer().usedByCore();
		Client client = new Client(NativeService.getCore(), "Peer", "127.0.0.1");
		Session.ConnectStatusListenable listener = new Session.ConnectStatusListenable()
		{
			@Override public void onConnected(Session session, int token) { seen.add("connected"); }
			@Override public void onDisconnected(Session session, int reason) { seen.add("disconnected"); }
			@Override public void onAuthenticationRequired(Session session, int token) { seen.add("login"); }
			@Override public void onAuthenticationFailed(Session session, int token) { seen.add("failed"); }
			@Override public void onRejected(Session session, int reason) { seen.add("rejected " + reason); }
		};
		client.addListener(listener);
		client.connect();
		until(() -> seen.contains("connected") && client.isSessionConnected());
		// BYE from the remote ends the session as a disconnect.
		peer.send("BYE");
		until(() -> seen.contains("disconnected"));

		peer.connectReply = "LOGIN";
		peer.loginReply = "DENIED";
		client.connect();
		Intent[] prompt = new Intent[1];
		// The login prompt arrives as a started UsernamePasswordDialogActivity; the assignment
		// keeps the first intent found.
		until(() -> seen.contains("login") && (prompt[0] = shadowOf(app.app()).getNextStartedActivity()) != null);
		assertEquals(UsernamePasswordDialogActivity.class.getName(), prompt[0].getComponent().getClassName());
		Field showing = UsernamePasswordDialog.class.getDeclaredField("loginShowing");
		showing.setAccessible(true);
		// The dialog is never shown here, so its static loginShowing flag is cleared by hand.
		showing.set(null, false);
		client.getSession().setUsernameAndPassword("admin", "secret");
		client.login();
		// DENIED fails the login and drops the session.
		until(() -> seen.contains("failed") && client.getSession() == null);

		peer.connectReply = "REJECT 12";
		client.connect();
		// The number after REJECT is passed on as the reason, and the toast names the client as
		// not compatible.
		until(() -> seen.contains("rejected 12") && client.getSession() == null && app.app().getString(R.string.clientSIsNotCompatibleWithThisProduct, "Peer").equals(ShadowToast.getTextOfLatestToast()));
		peer.close();
		client.connect();
		// With nothing listening the connect is reported as rejected with reason 0, and the toast
		// says the client does not respond, its second argument empty.
		until(() -> seen.contains("rejected 0") && app.app().getString(R.string.clientSDoesNotRespondS, "Peer", "").equals(ShadowToast.getTextOfLatestToast()));
		client.removeListener(listener);
	}

	/** Configuration values saved are read back by a fresh core, also those saved through the instance held across a service restart. */
	@Test
	public void configurationSavedIsReadBack() throws Exception
	{
		Field instance = Configuration.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clears the static instance so getInstance builds one from this core.
		instance.set(null, null);
		app.startService();
		Configuration config = new Configuration(Configuration.getInstance(NativeService.getCore()));
		config.setControlName("Desk");
		config.setDefaultPort("5500");
		config.setUseCompression(true);
		config.setSubnetsForBrowse("127.0.0.1");
		config.setViewMode(2);
		config.save();
		// As after Exit and a new start in the same process: the instance made before is still the one handed out.
		restart();
		config = new Configuration(Configuration.getInstance(NativeService.getCore()));
		config.setUserName("Ann");
		config.save();
		restart();
		// Cleared again so getInstance reads what the core saved, not the instance held across the
		// restarts.
		instance.set(null, null);
		config = Configuration.getInstance(NativeService.getCore());
		assertEquals("Desk|Ann|5500|true|127.0.0.1|2", config.getControlName() + "|" + config.getUserName() + "|" + config.getDefaultPort()
				+ "|" + config.isUseCompression() + "|" + config.getSubnetsForBrowse() + "|" + config.getViewMode());
		// Left cleared for the tests that follow.
		instance.set(null, null);
	}

	/** A search probes the browse subnets on the default port: an answering address whose name fits the prefix becomes a browse node; a silent one, or another name, does not. */
	@Test
	public void searchFindsAnsweringAddressOfBrowseSubnets() throws Exception
	{
		app.startService();
		Peer peer = new Peer().usedByCore();
		// Binding port 0 takes a free port. Closing it at once leaves that port with no listener:
		// the silent address.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		silent.close();
		CoreModImpl core = NativeService.getCore();
		// The plain address is probed on the default port, where the peer listens; the other entry
		// uses the closed port.
		core.setConfigString("Connectivity", "SubnetsForBrowse", "127.0.0.1,127.0.0.1:" + silent.getLocalPort());
		ManagerList browse = watch(ManagerList.getBrowseList(core), "browse");
		// No host name starts with "zzz", so even the answering address is not added.
		search(core, "zzz");
		assertEquals(0, browse.getCount());
		// The first three letters of the loopback's host name, e.g. "loc" for "localhost".
		search(core, InetAddress.getByName("127.0.0.1").getHostName().substring(0, 3));
		assertEquals(1, browse.getCount());
		assertTrue(seen.contains("browse+" + browse.getTokenAtIndex(0)));
		assertEquals("127.0.0.1", new Client(core, browse.getTokenAtIndex(0)).getAddress());
		browse.destroy();
		peer.close();
	}

	/** Robolectric's ImageReader images have no pixel planes (its native one delivers none at all); this gives each one plane of its size. */
	@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
	public static class Planes extends ShadowImageReader.ShadowSurfaceImage
	{
		@Implementation
		protected Image.Plane[] getPlanes()
		{
			// Each row holds 4 bytes per pixel plus 16 bytes of padding. For 412 × 731 that is
			// 1664 × 731 = 1216384 bytes.
			final ByteBuffer pixels = ByteBuffer.allocateDirect((getWidth() * 4 + 16) * getHeight());
			for (int i = 0; i < pixels.capacity(); i++)
				pixels.put(i, (byte) i);
			return new Image.Plane[] {new Image.Plane()
			{
				@Override public int getRowStride() { return getWidth() * 4 + 16; }
				@Override public int getPixelStride() { return 4; }
				@Override public ByteBuffer getBuffer() { return pixels; }
			}};
		}
	}

	private void search(CoreModImpl core, String prefix) throws Exception
	{
		// Set on the search's thread and read by until on this one.
		final boolean[] finished = {false};
		Search search = new Search(core, prefix, new Search.SearchStateListenable()
		{
			@Override public void onSearchStart() { }
			@Override public void onSearchFinished() { finished[0] = true; }
		});
		// Runs one search to its end and then destroys it.
		search.start();
		until(() -> finished[0]);
		search.destroy();
	}

	private ManagerList watch(ManagerList list, final String name)
	{
		list.addListener(new CoreList.ListListenable()
		{
			// Records "name+token" and "name-token" in seen.
			@Override public void listItemAdded(int token, int index) { seen.add(name + "+" + token); }
			@Override public void listItemRemoved(int token, int index) { seen.add(name + "-" + token); }
		});
		return list;
	}

	private void restart()
	{
		NativeService.restartService(app.app(), () -> { }, NativeService.class);
		// Runs the app's pending work so the service is up again before the next line.
		app.idle();
	}

	private static void file(File dir, String name, int size, long modified) throws Exception
	{
		dir.mkdirs();
		File f = new File(dir, name);
		// setLength gives the file exactly size bytes. The time is set after writing, since
		// writing would move it.
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) { out.setLength(size); }
		f.setLastModified(modified);
	}

	private static String names(FileExplorer explorer) throws Exception
	{
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < explorer.getCount(); i++)
			names.append(explorer.getFileAt(i).getName()).append(' ');
		return names.toString();
	}

	private static List<String> sorted(String[] names)
	{
		List<String> list = new ArrayList<>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	private void until(Callable<Boolean> condition) throws Exception
	{
		// Tries up to 101 times, 50 ms apart (about 5 s), running app and main-looper work between
		// tries; fails the test if never met.
		boolean met = condition.call();
		for (int i = 0; i < 100 && !met; i++) { Thread.sleep(50); app.idle(); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); met = condition.call(); }
		assertTrue(met);
	}
}
