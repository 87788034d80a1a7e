package com.zalmetix.manager.control.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;

import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.DeviceStatus;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.control.activity.SplashActivity;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeServiceTest
{
	@Rule
	public AppRule app = new AppRule();

	/** J3: the service runs the core in the foreground under its notification; a tap opens Splash; a stop shuts the core down. */
	@Test
	public void j3ServiceRunsCoreUnderItsNotificationUntilStopped() throws Exception
	{
		NativeService service = app.startService();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Avitice Manager|Active", notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		notification.contentIntent.send();
		Intent tap = shadowOf(app.app()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));

		Peer peer = new Peer().usedByCore();
		Client client = new Client(NativeService.getCore(), "Peer", "127.0.0.1");
		client.connect();
		for (int i = 0; i < 100 && !client.isSessionConnected(); i++) { Thread.sleep(50); app.idle(); }
		assertTrue(client.isSessionConnected());
		app.app().stopService(new Intent(app.app(), NativeService.class));
		app.idle();
		assertNotNull(peer.expect("BYE"));
		assertFalse(NativeService.isServiceRunning());
		try { NativeService.getCore(); fail(); } catch (CoreMissingException expected) { }
		peer.close();
	}

	/** J51: the service tells the core the device's make, model and type, then its battery and network state as they change, which the connected remote hears. */
	@Test
	public void j51ServiceReportsDeviceBatteryAndNetwork() throws Exception
	{
		NativeService service = app.startService();
		CoreModImpl core = NativeService.getCore();
		Field field = NativeService.class.getDeclaredField("deviceStatus");
		field.setAccessible(true);
		int device = ((DeviceStatus) field.get(service)).getToken();
		assertEquals(Build.MANUFACTURER + "|" + Build.MODEL + "|1001", core.getTaggedString(device, 0x194, "") + "|" + core.getTaggedString(device, 0x195, "") + "|" + core.getTaggedInt(device, 0x1C4, 0));
		Peer peer = new Peer().usedByCore();
		Client client = new Client(core, "Peer", "127.0.0.1");
		client.connect();
		for (int i = 0; i < 100 && !client.isSessionConnected(); i++) { Thread.sleep(50); app.idle(); }

		app.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		app.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.idle();
		assertEquals("DEVICE {\"BatteryLevel\":50,\"HasACPower\":true,\"Kind\":3}", peer.expect("DEVICE {\"B"));
		assertEquals("DEVICE {\"Kind\":0}", peer.expect("DEVICE {\"Kind"));
		shadowOf((ConnectivityManager) app.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.idle();
		assertEquals("DEVICE {\"Kind\":1}", peer.expect("DEVICE {\"Kind"));
		peer.close();
	}
}
