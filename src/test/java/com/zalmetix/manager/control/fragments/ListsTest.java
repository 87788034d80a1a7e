package com.zalmetix.manager.control.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientThumbnail;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.decatur.object.Server;
import com.zalmetix.library.actionbar.ActionBarItem;
import com.zalmetix.library.actionbar.ActionBarSearchItem;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.common.adapter.ZoomableAdapter;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.library.view.VerticalSeekBar;
import com.zalmetix.manager.AppRule;
import com.zalmetix.manager.Peer;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.adapter.ClientListHost;
import com.zalmetix.manager.control.dialog.confirm.DeleteConfirmDialog;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The computer and gateway lists and records (J8-J20), each run from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest
{
	@Rule public AppRule app = new AppRule();
	private ActivityController<ManagerDualPaneExtentionActivity> controller;
	private ManagerDualPaneExtentionActivity activity;
	private CoreModImpl core;
	private Peer peer;

	/** The main screen as Splash opens it, with a remote computer listening on 127.0.0.1. */
	@Before
	public void openMain() throws Exception
	{
		// These static lists and the active search outlive a test within the JVM. They are reset
		// so earlier gateways, servers or searches do not show up.
		ReflectionHelpers.setStaticField(Gateway.class, "mGatewayLists", new HashMap<>());
		ReflectionHelpers.setStaticField(Server.class, "mServerList", new HashMap<>());
		ActionBarSearchItem.activeSearch = null;
		app.startService();
		core = NativeService.getCore();
		peer = new Peer().usedByCore();
		app.splashDone();
		// The intent's action names the menu fragment and the content fragment, joined with "|".
		Intent intent = new Intent(MainMenuFragment.class.getCanonicalName() + "|" + AllComputersFragment.class.getCanonicalName());
		controller = Robolectric.buildActivity(ManagerDualPaneExtentionActivity.class, intent).setup();
		activity = controller.get();
		app.idle();
	}

	@After
	public void closePeer() throws Exception
	{
		peer.close();
	}

	private void until(Callable<Boolean> condition) throws Exception
	{
		// Up to 100 rounds of 50 ms each. The final call decides the assert.
		for (int i = 0; i < 100 && !condition.call(); i++) { Thread.sleep(50); app.idle(); }
		assertTrue(condition.call());
	}

	private View content()
	{
		return activity.getContentFragment().getView();
	}

	private GridView grid()
	{
		return (GridView) content().findViewById(R.id.resultsGrid);
	}

	private View item(int position)
	{
		// Builds a fresh item view from the adapter rather than reading the grid's children, so
		// items that have not been laid out can still be read.
		return grid().getAdapter().getView(position, null, grid());
	}

	private String labels(View parent)
	{
		StringBuilder b = new StringBuilder();
		// A grid is read through its adapter. Any other group, such as the menu's gateway list, is
		// read from its children. Each label ends with ';', so an empty list gives "".
		if (parent instanceof GridView)
			for (int i = 0; i < grid().getAdapter().getCount(); i++)
				b.append(((TextView) item(i).findViewById(R.id.mainLabel)).getText()).append(';');
		else
			for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
				b.append(((TextView) ((ViewGroup) parent).getChildAt(i).findViewById(R.id.mainLabel)).getText()).append(';');
		return b.toString();
	}

	private String labels()
	{
		return labels(grid());
	}

	private static int icon(ImageView view)
	{
		// Returns 0 when the view has no drawable.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The action bar or action menu button with this icon under the view, or null. */
	private static View button(View view, int iconRes)
	{
		// Searches depth first and returns the first view, in child order, that is tagged
		// ActionBarItem and whose icon child came from the resource.
		if (view.getTag() instanceof ActionBarItem && view.findViewById(R.id.icon) != null && icon((ImageView) view.findViewById(R.id.icon)) == iconRes)
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = button(((ViewGroup) view).getChildAt(i), iconRes);
				if (found != null)
					return found;
			}
		return null;
	}

	private void click(int iconRes)
	{
		button(content(), iconRes).performClick();
		app.idle();
	}

	private void menu(int id)
	{
		activity.findViewById(id).performClick();
		app.idle();
	}

	private void type(int id, String text)
	{
		((LabeledEditText) content().findViewById(id)).setText(text);
	}

	private CharSequence error(int id)
	{
		return ((LabeledEditText) content().findViewById(id)).getEditText().getError();
	}

	private void select(int position, boolean longClick)
	{
		// A long click adds to the selection. A plain click selects in place of the current
		// selection.
		if (longClick)
			grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, 0);
		else
			grid().performItemClick(null, position, 0);
		app.idle();
	}

	private AlertDialog confirmDialog()
	{
		DeleteConfirmDialog dialog = (DeleteConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("DeleteConfirmDialog");
		return (AlertDialog) dialog.getDialog();
	}

	private void confirm(String message)
	{
		AlertDialog dialog = confirmDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	private Client connected(String name) throws Exception
	{
		final Client client = new Client(core, name, "127.0.0.1");
		client.connect();
		until(() -> client.isSessionConnected());
		return client;
	}

	/** J8: All computers shows the saved computers with their name, OS and gateway icons, and their live state. */
	@Test
	public void j8AllComputersShowsSavedComputersWithStateAndIcons() throws Exception
	{
		Client alpha = new Client(core, "alpha", "127.0.0.1");
		// The tagged value set here is what leads to the Windows 7 OS icon asserted below.
		core.setTaggedInt(alpha.getToken(), 87, 12);
		// An address starting with ">gw/" together with true makes a client reached through a
		// gateway, which shows the transport icon.
		new Client(core, "beta", ">gw/beta", true);
		until(() -> grid().getAdapter().getCount() == 2);
		assertEquals("alpha;beta;", labels());
		assertEquals(R.drawable.ic_osarch_win7, icon((ImageView) item(0).findViewById(R.id.osIcon)));
		assertEquals(View.GONE, item(0).findViewById(R.id.transportIcon).getVisibility());
		assertEquals(View.VISIBLE, item(1).findViewById(R.id.transportIcon).getVisibility());
		assertEquals(R.drawable.ic_listitem_inactive, icon((ImageView) item(0).findViewById(R.id.icon)));

		alpha.connect();
		until(() -> icon((ImageView) item(0).findViewById(R.id.icon)) == R.drawable.ic_listitem_active);
	}

	/** J9: Recent lists the computers that had a session, and only those. */
	@Test
	public void j9RecentListsComputersThatHadASession() throws Exception
	{
		new Client(core, "never", "127.0.0.1");
		// Of the two computers, only this one ever had a session.
		connected("used").disconnect();
		menu(R.id.recentMenu);
		assertTrue(activity.getContentFragment() instanceof RecentResultsFragment);
		until(() -> labels().equals("used;"));
	}

	/** J10: Active lists the connected computers as thumbnails holding the stand-in's frame. */
	@Test
	public void j10ActiveShowsConnectedComputersWithThumbnails() throws Exception
	{
		new Client(core, "idle", "127.0.0.1");
		connected("busy");
		menu(R.id.activeMenu);
		assertTrue(activity.getContentFragment() instanceof ActiveFragment);
		until(() -> labels().equals("busy;") && ((ImageView) item(0).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
		// Active shows its items as thumbnails, view type 1.
		assertEquals(1, ((ClientListHost) grid().getAdapter()).getViewType());
	}

	/** J11: a search by name over the browse subnets finds the computer on 127.0.0.1, shows progress and can be cancelled. */
	@Test
	public void j11BrowseSearchFindsComputerWithProgressAndCancel() throws Exception
	{
		// A listener whose queue is full never answers, so probing it keeps the search running.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Three connects fill the backlog of 1. Failures are ignored because a full queue may
		// refuse the connection or let it time out.
		for (int i = 0; i < 3; i++)
			try { new Socket().connect(new InetSocketAddress("127.0.0.1", silent.getLocalPort()), 200); } catch (Exception e) { }
		StringBuilder subnets = new StringBuilder("127.0.0.1");
		// Ninety-six more entries on the silent port keep the search busy long enough to observe
		// progress and to cancel it.
		for (int i = 0; i < 96; i++)
			subnets.append(",127.0.0.1:").append(silent.getLocalPort());
		core.setConfigString("Connectivity", "SubnetsForBrowse", subnets.toString());
		String name = InetAddress.getByName("127.0.0.1").getHostName();
		menu(R.id.browseMenu);
		List<?> listeners = ReflectionHelpers.getField(((ClientListHost) grid().getAdapter()).getManagerList(), "mListeners");
		int count = listeners.size();
		// A stop/start cycle must not register the list's listeners a second time.
		controller.pause().stop().start().resume();
		assertEquals(count, listeners.size());
		final View progress = content().findViewById(R.id.searchProgress);
		final EditText field = (EditText) content().findViewById(R.id.browseFilter);
		field.setText(name.substring(0, 3));
		content().findViewById(R.id.browseFilterButton).performClick();
		app.idle();
		// While a search runs, the progress bar shows and the filter field is disabled.
		until(() -> progress.getVisibility() == View.VISIBLE && !field.isEnabled());
		until(() -> labels().equals(name + ";"));
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The same button cancels the running search.
		content().findViewById(R.id.browseFilterButton).performClick();
		until(() -> progress.getVisibility() == View.GONE && field.isEnabled());
		silent.close();
	}

	/** J12: Gateways lists the saved gateways. */
	@Test
	public void j12GatewaysListsSavedGateways() throws Exception
	{
		new Gateway(core, "gw1", "127.0.0.1", "key1", "", "");
		new Gateway(core, "gw2", "127.0.0.1", "key2", "", "");
		menu(R.id.gatewayMenu);
		assertTrue(activity.getContentFragment() instanceof GatewayListFragment);
		until(() -> labels().equals("gw1;gw2;"));
	}

	/** J13: a gateway tapped in the menu shows the clients reached through it; a search asks the gateway for more. */
	@Test
	public void j13GatewayShowsItsClients() throws Exception
	{
		new Gateway(core, "gw1", "127.0.0.1", "key1", "", "");
		new Client(core, "pc1", ">gw1/pc1", true);
		new Client(core, "direct", "127.0.0.1");
		final ViewGroup gateways = (ViewGroup) activity.findViewById(R.id.gatewayList);
		until(() -> labels(gateways).equals("gw1;"));
		gateways.getChildAt(0).performClick();
		app.idle();
		assertTrue(activity.getContentFragment() instanceof GatewayResultsFragment);
		until(() -> labels().equals("pc1;"));
		// The peer answers the CLIENTS request with two clients and then BYE.
		peer.clientsReply = "CLIENT pc2\nCLIENT pc3\nBYE";
		((EditText) content().findViewById(R.id.browseFilter)).setText("pc");
		content().findViewById(R.id.browseFilterButton).performClick();
		// The filter text is sent after "CLIENTS ".
		assertEquals("CLIENTS pc", peer.expect("CLIENTS "));
		// The clients found are listed after the saved one.
		until(() -> labels().equals("pc1;pc2;pc3;"));
	}

	/** J14: view type and zoom are chosen from the view-type menu and kept per screen. */
	@Test
	public void j14ViewTypeAndZoomKeptPerScreen() throws Exception
	{
		new Client(core, "alpha", "127.0.0.1");
		final ClientListHost all = (ClientListHost) grid().getAdapter();
		assertNotNull(button(content(), R.drawable.ic_menu_viewtype_icons));
		click(R.drawable.ic_menu_viewtype_icons);
		content().findViewById(R.id.listView).performClick();
		app.idle();
		assertEquals(0, all.getViewType());
		controller.pause();
		// Pausing clears ClientThumbnail's static listener.
		assertNull(ClientThumbnail.mListener);
		controller.resume();
		assertNotNull(button(content(), R.drawable.ic_menu_viewtype_list));
		VerticalSeekBar zoom = (VerticalSeekBar) content().findViewById(R.id.seekBar);
		long now = SystemClock.uptimeMillis();
		// A touch at 0,0 on the zoom bar switches to view type 1 and moves the zoom away from 200.
		zoom.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		zoom.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		app.idle();
		assertEquals(1, all.getViewType());
		final int zoomed = (int) all.getZoomPercent();
		assertTrue(zoomed != 200);

		menu(R.id.recentMenu);
		// Recent keeps its own view type, icons, rather than the one chosen for All computers.
		assertNotNull(button(content(), R.drawable.ic_menu_viewtype_icons));
		menu(R.id.computersMenu);
		ZoomableAdapter back = (ZoomableAdapter) grid().getAdapter();
		assertEquals(1, ((ClientListHost) back).getViewType());
		// On returning, All computers still has its own view type and zoom.
		assertEquals(zoomed, (int) back.getZoomPercent());

		// An adapter sized by its own width, not the screen's, also follows the zoom.
		ZoomableAdapter fixed = new ZoomableAdapter(new Handler(), activity, false)
		{
			public Integer getItemKey(Object item) { return 0; }
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }
			public int getCount() { return 0; }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return 0; }
			public View getView(int position, View view, ViewGroup parent) { return view; }
		};
		// With no items, setZoom(100) must still give a positive size.
		fixed.setZoom(100, activity);
		assertTrue(fixed.getCurrentSize() > 0);
	}

	/** J15: selecting a computer, also in place of another, opens the action menu, whose buttons open view, chat, message, inventory and delete for it. */
	@Test
	public void j15SelectionActionMenuOpensScreens() throws Exception
	{
		new Client(core, "alpha", "127.0.0.1");
		final int token = new Client(core, "beta", "127.0.0.1").getToken();
		until(() -> grid().getAdapter().getCount() == 2);
		// Selecting beta in place of alpha means every screen must receive beta's token.
		select(0, false);
		select(1, false);
		Object[][] screens = {{R.drawable.ic_menu_send, SendMessageFragment.class}, {R.drawable.ic_notification_chat, ChatFragment.class}, {R.drawable.ic_menu_action, InventoryFragment.class}};
		for (Object[] screen : screens)
		{
			assertTrue(button(content(), (Integer) screen[0]).isShown());
			click((Integer) screen[0]);
			until(() -> ((Class<?>) screen[1]).isInstance(activity.getContentFragment()));
			assertEquals(token, activity.getContentFragment().getArguments().getInt("clientToken", token));
			// Goes back to All computers before the next button is tried.
			activity.onBack();
			until(() -> activity.getContentFragment() instanceof AllComputersFragment);
		}
		click(R.drawable.ic_menu_connect);
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(SurfaceViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(token, viewer.getIntExtra("clientToken", -1));
		click(R.drawable.ic_menu_delete);
		assertNotNull(confirmDialog());
	}

	/** J16: Add computer refuses a blank address, Save puts it in the list, Connect reaches the remote computer and saves it. */
	@Test
	public void j16AddComputerSaveAndConnect() throws Exception
	{
		click(R.drawable.ic_menu_add_client);
		assertTrue(activity.getContentFragment() instanceof AddClientFragment);
		// Save with a blank address is refused, and the screen stays on the form.
		click(R.drawable.ic_menu_save);
		assertEquals(activity.getString(R.string.fieldCannotBeBlank), error(R.id.clientAddress));
		assertTrue(activity.getContentFragment() instanceof AddClientFragment);
		type(R.id.clientName, "saved");
		type(R.id.clientAddress, "127.0.0.1");
		click(R.drawable.ic_menu_save);
		until(() -> activity.getContentFragment() instanceof AllComputersFragment && labels().equals("saved;"));
		// The newly saved computer is left selected.
		assertEquals(1, ((ClientListHost) grid().getAdapter()).getSelectedKeyList().size());

		click(R.drawable.ic_menu_add_client);
		// The silent listener never accepts, so the first Connect stays pending until the second
		// one replaces it.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		type(R.id.clientAddress, "127.0.0.1:" + silent.getLocalPort());
		click(R.drawable.ic_menu_connect);
		// The pending client is read from the fragment's private field named "client".
		Client first = ReflectionHelpers.getField(activity.getContentFragment(), "client");
		type(R.id.clientName, "joined");
		type(R.id.clientAddress, "127.0.0.1");
		click(R.drawable.ic_menu_connect);
		// The second Connect must have cancelled the first one's attempt.
		assertFalse(first.isSessionConnecting());
		silent.close();
		assertNotNull(peer.expect("CONNECT "));
		until(() -> activity.getContentFragment() instanceof AllComputersFragment && labels().equals("saved;joined;"));
		// The second item, "joined", turns active once its session is up.
		until(() -> icon((ImageView) item(1).findViewById(R.id.icon)) == R.drawable.ic_listitem_active);
	}

	/** J17: delete asks to confirm, naming one computer or counting several, and removes them. */
	@Test
	public void j17DeleteComputersWithConfirm() throws Exception
	{
		new Client(core, "alpha", "127.0.0.1");
		new Client(core, "beta", "127.0.0.1");
		new Client(core, "gamma", "127.0.0.1");
		until(() -> grid().getAdapter().getCount() == 3);
		select(0, false);
		click(R.drawable.ic_menu_delete);
		confirm(activity.getString(R.string.areYouSureYouWantToDeleteClientSFromTheClientListAndAllGroups, "alpha"));
		until(() -> labels().equals("beta;gamma;"));
		// Two long clicks select both remaining computers, which gives the message with a count.
		select(0, true);
		select(1, true);
		click(R.drawable.ic_menu_delete);
		confirm(activity.getString(R.string.areYouSureYouWantToDeleteDSelectedClientsFromTheClientListAndAllGroups, 2));
		until(() -> labels().equals(""));
	}

	/** J18: Add gateway checks the required fields, then saves it into the Gateways list and the menu. */
	@Test
	public void j18AddGatewayChecksFieldsAndSaves() throws Exception
	{
		menu(R.id.gatewayMenu);
		click(R.drawable.ic_menu_add_gateway);
		assertTrue(activity.getContentFragment() instanceof AddGatewayFragment);
		click(R.drawable.ic_menu_save);
		String blank = activity.getString(R.string.fieldCannotBeBlank);
		assertEquals(blank, error(R.id.name));
		assertEquals(blank, error(R.id.address));
		assertEquals(blank, error(R.id.gatewayKey));
		type(R.id.name, "gw1");
		type(R.id.address, "127.0.0.1");
		type(R.id.gatewayKey, "secret");
		// Clicked without idling, so the menu count below is checked right after the save.
		button(content(), R.drawable.ic_menu_save).performClick();
		// The menu already lists the new gateway before any queued work runs.
		assertEquals(1, ((MainMenuFragment) activity.getMenuPaneFragment()).getAdapter().getCount());
		app.idle();
		until(() -> activity.getContentFragment() instanceof GatewayListFragment && labels().equals("gw1;"));
		until(() -> labels(activity.findViewById(R.id.gatewayList)).equals("gw1;"));
	}

	/** J19: the gateway's properties open filled in, and edits are saved. */
	@Test
	public void j19GatewayPropertiesEditedAndSaved() throws Exception
	{
		Gateway gateway = new Gateway(core, "gw1", "127.0.0.1", "key1", "op", "");
		menu(R.id.gatewayMenu);
		until(() -> labels().equals("gw1;"));
		select(0, false);
		click(R.drawable.ic_menu_edit_list);
		assertTrue(activity.getContentFragment() instanceof AddGatewayFragment);
		assertEquals("gw1", ((LabeledEditText) content().findViewById(R.id.name)).getText().toString());
		assertEquals("key1", ((LabeledEditText) content().findViewById(R.id.gatewayKey)).getText().toString());
		assertEquals("op", ((LabeledEditText) content().findViewById(R.id.operator)).getText().toString());
		type(R.id.name, "renamed");
		click(R.drawable.ic_menu_save);
		until(() -> activity.getContentFragment() instanceof GatewayListFragment && labels().equals("renamed;"));
		assertEquals("renamed", gateway.getName());
		// The key is unchanged when only the name is edited.
		assertEquals("key1", gateway.getKey());
	}

	/** J20: the gateway action menu offers properties and delete; delete confirms and removes the gateways. */
	@Test
	public void j20DeleteGatewaysFromActionMenu() throws Exception
	{
		new Gateway(core, "gw1", "127.0.0.1", "key1", "", "");
		new Gateway(core, "gw2", "127.0.0.1", "key2", "", "");
		new Gateway(core, "gw3", "127.0.0.1", "key3", "", "");
		menu(R.id.gatewayMenu);
		until(() -> labels().equals("gw1;gw2;gw3;"));
		select(0, false);
		// Properties are offered for a single selection.
		assertEquals(View.VISIBLE, button(content(), R.drawable.ic_menu_edit_list).getVisibility());
		click(R.drawable.ic_menu_delete);
		confirm(activity.getString(R.string.areYouSureYouWantToDeleteTheGatewayS, "gw1"));
		until(() -> labels().equals("gw2;gw3;"));
		select(0, true);
		select(1, true);
		// Properties are hidden when two gateways are selected.
		assertEquals(View.GONE, button(content(), R.drawable.ic_menu_edit_list).getVisibility());
		click(R.drawable.ic_menu_delete);
		confirm(activity.getString(R.string.areYouSureYouWantToRemoveDSelectedGateways, 2));
		// The deleted gateways leave both the list and the menu.
		until(() -> labels().equals("") && labels(activity.findViewById(R.id.gatewayList)).equals(""));
	}
}
