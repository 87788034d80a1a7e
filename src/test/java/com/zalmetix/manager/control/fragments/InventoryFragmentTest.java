package com.zalmetix.manager.control.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.Inventory;
import com.zalmetix.library.common.activity.PrintDialogActivity;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.StartAppTest;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InventoryFragmentTest
{
	@Rule public AppRule app = new AppRule();
	private Peer peer;
	private ManagerDualPaneExtentionActivity main;
	private WebView web;

	/** J46: the client menu's Inventory asks the peer and shows its HTML with the markers replaced; Refresh asks again; the peer's BYE closes it. */
	@Test
	public void j46InventoryShowsPeerHtmlAndRefreshes() throws Exception
	{
		open();
		button(R.drawable.ic_menu_refresh).performClick();
		assertNotNull(peer.expect("INVENTORY"));
		peer.send("INVENTORY <p>${18}: ${2}x</p>");
		// The template "<p>${18}: ${2}x</p>" arrives as "<p>Processor: x</p>": the first marker
		// becomes a label and the second becomes nothing.
		assertEquals("<p>Processor: x</p>", shown("<p>Processor"));
		peer.send("INVENTORY <p>${93,5,30}</p>");
		// shown waits for a page with this prefix, so the earlier page is not mistaken for the new
		// one.
		assertEquals("<p>5 hours</p>", shown("<p>5"));
		peer.send("BYE");
		// The peer's BYE closes Inventory and returns to All computers.
		for (int i = 0; i < 100 && main.getContentFragment() instanceof InventoryFragment; i++) { Thread.sleep(50); app.idle(); }
		assertTrue(main.getContentFragment() instanceof AllComputersFragment);
	}

	/** J47: Share writes the inventory to a file and sends it as text/html through the FileProvider. */
	@Test
	public void j47ShareSendsInventoryFile() throws Exception
	{
		open();
		button(R.drawable.ic_menu_share).performClick();
		Intent chooser = shadowOf(app.app()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", send.getType());
		assertEquals("Inventory for Office", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The authority is the app's package followed by ".fileprovider".
		assertEquals("com.zalmetix.manager.oem.avitice.fileprovider", uri.getAuthority());
		// Left open: closing it needs java.io opened to Robolectric's libcore.
		InputStream in = app.app().getContentResolver().openInputStream(uri);
		// The shared file holds the page as displayed, with markers already replaced, from open().
		assertEquals("<h1>Hardware Inventory</h1>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/** J48: Print opens PrintDialogActivity's page, whose script bridge hands over the inventory titled by the computer's host name; the close message ends it. */
	@Test
	public void j48PrintHandsInventoryToBridge() throws Exception
	{
		open();
		button(R.drawable.ic_menu_print).performClick();
		Intent print = shadowOf(app.app()).getNextStartedActivity();
		PrintDialogActivity activity = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
		WebView page = activity.findViewById(R.id.webview);
		// The print page is loaded over https.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));
		// Navigation to any other URL is overridden, so the page itself stays loaded.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://other.example/"));
		// Robolectric loads no page, so the finish callback is driven by hand before the bridge is
		// read.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		PrintDialogActivity.JsBridge bridge = (PrintDialogActivity.JsBridge) shadowOf(page).getJavascriptInterface("AndroidPrintDialog");
		assertEquals("<h1>Hardware Inventory</h1>", bridge.getContent());
		// The print title uses the host name resolved from the address, whereas the share subject
		// uses the saved name "Office".
		assertEquals("Inventory for " + InetAddress.getByName("127.0.0.1").getHostName(), bridge.getTitle());
		bridge.onClose("cp-dialog-on-close");
		assertTrue(activity.isFinishing());
	}

	@After
	public void forgetInventories() throws Exception
	{
		// peer is null when open() failed before creating it.
		if (peer != null) peer.close();
		// Inventory keeps a private static cache keyed across tests. It is cleared so one test's
		// page cannot satisfy the next.
		Field cache = Inventory.class.getDeclaredField("mInventorys");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Opens the main screen with a saved client on the peer, selects it, taps Inventory and answers the first INVENTORY. */
	private void open() throws Exception
	{
		main = StartAppTest.start(app).get();
		peer = new Peer().usedByCore();
		new Client(NativeService.getCore(), "Office", "127.0.0.1");
		GridView grid = main.findViewById(R.id.resultsGrid);
		for (int i = 0; i < 100 && grid.getChildCount() == 0; i++) { Thread.sleep(50); app.idle(); }
		// Selects the only saved computer.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		app.idle();
		// This action button is Inventory. Opening it connects first, which the peer sees as
		// CONNECT.
		button(R.drawable.ic_menu_action).performClick();
		assertNotNull(peer.expect("CONNECT "));
		for (int i = 0; i < 100 && !(main.getContentFragment() instanceof InventoryFragment); i++) { Thread.sleep(50); app.idle(); }
		assertNotNull(peer.expect("INVENTORY"));
		peer.send("INVENTORY <h1>${1}</h1>");
		web = main.getContentFragment().getView().findViewById(R.id.webview);
		assertEquals("<h1>Hardware Inventory</h1>", shown("<h1>"));
	}

	private View button(int icon)
	{
		return StartAppTest.button(main.getWindow().getDecorView(), icon);
	}

	/** Waits for the inventory page that starts with the prefix, and returns it. */
	private String shown(String prefix) throws Exception
	{
		String html = null;
		for (int i = 0; i < 100 && (html == null || !html.startsWith(prefix)); i++)
		{
			Thread.sleep(50);
			app.idle();
			// getLastLoadDataWithBaseURL is null until the first load.
			html = shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
		}
		// After about 5 s this may return a page that does not match the prefix, or null. The
		// caller's assertEquals then shows what was displayed.
		return html;
	}
}
