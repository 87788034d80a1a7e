package com.zalmetix.manager.control.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.library.common.activity.FlaggedActivity;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import pinserver.PinServer;

/** The app as Splash starts it, a PIN server and a remote computer (READY) on 127.0.0.1. */
public class PinRig
{
	public PinServer pinServer;
	public ServerSocket remote;
	public volatile String connectLine;
	public ManagerDualPaneExtentionActivity activity;
	private ServiceController<NativeService> service;

	public PinRig(boolean withPinServer) throws Exception
	{
		setStatic(FlaggedActivity.class, "initSkipped", true);
		setStatic(Configuration.class, "mInstance", null);
		setStatic(ConnectByPinFragment.class, "client", null);
		ConnectByPinFragment.pinGenerator = null;
		ConnectByPinFragment.pinResolver = null;
		service = Robolectric.buildService(NativeService.class).create();
		pinServer = PinServer.start(0);
		remote = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		NativeService.getCore().setConfigString("Connectivity", "PINServer", withPinServer ? "127.0.0.1:" + pinServer.getPort() : "");
		NativeService.getCore().setConfigInt("Connectivity", "DefaultPort", remote.getLocalPort());
		new Thread(this::answer).start();
		Intent intent = new Intent().setAction(MainMenuFragment.class.getCanonicalName() + "|" + AllComputersFragment.class.getCanonicalName());
		activity = Robolectric.buildActivity(ManagerDualPaneExtentionActivity.class, intent).setup().get();
		idle();
	}

	private void answer()
	{
		try (Socket s = remote.accept())
		{
			connectLine = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			OutputStream out = s.getOutputStream();
			out.write("READY\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			s.getInputStream().read();
		} catch (Exception e) {
			// closed
		}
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
		shadowOf(Looper.getMainLooper()).idle();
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
		service.destroy();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
