package com.zalmetix.manager.control.fragments;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import pinserver.PinServer;

/** The app as Splash starts it, a PIN server and a remote computer (READY) on 127.0.0.1. */
public class PinRig
{
	public PinServer pinServer;
	public Peer remote;
	public ManagerDualPaneExtentionActivity activity;
	private final AppRule app;

	public PinRig(AppRule app, boolean withPinServer) throws Exception
	{
		this.app = app;
		app.splashDone();
		setStatic(Configuration.class, "mInstance", null);
		setStatic(ConnectByPinFragment.class, "client", null);
		ConnectByPinFragment.pinGenerator = null;
		ConnectByPinFragment.pinResolver = null;
		app.startService();
		pinServer = PinServer.start(0);
		remote = new Peer().usedByCore();
		NativeService.getCore().setConfigString("Connectivity", "PINServer", withPinServer ? "127.0.0.1:" + pinServer.getPort() : "");
		Intent intent = new Intent().setAction(MainMenuFragment.class.getCanonicalName() + "|" + AllComputersFragment.class.getCanonicalName());
		activity = Robolectric.buildActivity(ManagerDualPaneExtentionActivity.class, intent).setup().get();
		idle();
	}

	/** Menu "Connect by PIN", as the user opens it. */
	public ConnectByPinFragment openConnectByPin()
	{
		activity.findViewById(R.id.pinMenuItem).performClick();
		idle();
		return (ConnectByPinFragment) activity.getContentFragment();
	}

	public String status()
	{
		return ((TextView) activity.getContentFragment().getView().findViewById(R.id.progressContainer).findViewById(R.id.title)).getText().toString();
	}

	/** What the end user's computer sends the PIN server; "" or the registered JSON. */
	public String http(String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + pinServer.getPort() + path).openConnection();
		try
		{
			return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		} finally {
			c.disconnect();
		}
	}

	public void register(String pin, String name) throws Exception
	{
		assertTrue(http("/register?pin=" + pin + "&name=" + name + "&address=127.0.0.1&secure=0&hash=h1&version=2.0").contains(name));
	}

	public void idle()
	{
		app.idle();
	}

	public void until(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	public void close() throws Exception
	{
		pinServer.close();
		remote.close();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
