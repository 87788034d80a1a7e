/*
 * Drives the side navigation menu, made of seven fixed menu items plus a list of gateways, one of
 * which is highlighted. A click opens the matching fragment in the host activity, pushes an entry
 * on a static navigation stack and updates the highlight through selectItem. onBack pops that
 * stack to restore the previous highlight. Between onStart and onStop, each list-backed menu item
 * shows a live count through a listener registered on its core list. The selected item and the
 * gateway selection are saved in onSaveInstanceState and restored in createContentView.
 */
package com.zalmetix.manager.control.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.CoreInterfaceObject;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.decatur.object.ManagerList;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.activity.DualPaneActivity;
import com.zalmetix.library.common.activity.StackedMenuActivity;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.common.viewmode.SimpleActionBarFragment;
import com.zalmetix.library.view.LinearListView;
import com.zalmetix.manager.control.adapter.GatewayListAdapter;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.view.MenuBarItem;

import java.util.ArrayDeque;
import java.util.Deque;

public class MainMenuFragment extends SimpleActionBarFragment
{
	Handler menuHandler;
	private MenuBarItem computersMenu;
	private MenuBarItem recentMenu;
	private MenuBarItem browseMenu;
	private MenuBarItem activeMenu;
	private MenuBarItem gatewayMenu;
	private MenuBarItem configMenu;
	private MenuBarItem pinMenu;
	private MenuBarCountListener computersListener;
	private MenuBarCountListener recentListener;
	private MenuBarCountListener browseListener;
	private MenuBarCountListener activeListener;
	private MenuBarCountListener gatewayListener;
	private GatewayListAdapter gatewayAdapter;
	private BaseActionActivity navigator;
	/**
	 * Highlighted menu position, 0 to 6, or 7 when a gateway entry is selected instead.
	 */
	private int selectedItem = 0;
	/**
	 * Token of the gateway last opened, or -1 after any menu item click, so the next gateway click
	 * always proceeds.
	 */
	private int selectedToken = -1;

	/**
	 * Static, so the history is shared by all instances and outlives this fragment; navigations
	 * push onto it and onBack pops it.
	 */
	private static Deque<NavigationEntry> navigationStack = new ArrayDeque<>();

	public static void clearHistory()
	{
		navigationStack.clear();
	}

	/**
	 * Records a menu-item navigation made from outside this fragment, so onBack can return to it.
	 */
	public static void pushHistory(int selectedPosition)
	{
		NavigationEntry item = new NavigationEntry(0, selectedPosition);
		navigationStack.push(item);
	}

	private CoreList storedList;
	private CoreList recentList;
	private CoreList browseList;
	private CoreList activeList;
	private CoreList gatewayList;


	/**
	 * Maps menu positions to views. This order differs from the list types passed to
	 * MenuItemClickListener: computers is position 0 but list type 2. Index 7 and any unknown
	 * index fall back to the computers item.
	 */
	private MenuBarItem getMenuBarItem(int index)
	{
		switch(index)
		{
			case 0:
				return computersMenu;
			case 1:
				return recentMenu;
			case 2:
				return activeMenu;
			case 3:
				return browseMenu;
				case 4:
				return gatewayMenu;
			case 5:
				return configMenu;
			case 6:
				return pinMenu;
		}

		return computersMenu;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_main_menu, null);
		menuHandler = new Handler();
		computersMenu = (MenuBarItem) v.findViewById(R.id.computersMenu);
		recentMenu = (MenuBarItem) v.findViewById(R.id.recentMenu);
		browseMenu = (MenuBarItem) v.findViewById(R.id.browseMenu);
		activeMenu = (MenuBarItem) v.findViewById(R.id.activeMenu);
		gatewayMenu = (MenuBarItem) v.findViewById(R.id.gatewayMenu);
		configMenu = (MenuBarItem) v.findViewById(R.id.configMenuItem);
		pinMenu = (MenuBarItem) v.findViewById(R.id.pinMenuItem);

		LinearListView gatewayList = (LinearListView) v.findViewById(R.id.gatewayList);
		// Without the core, the activity is finished and the bare view is returned: no click
		// listeners are set and gatewayAdapter stays null.
		try
		{
			gatewayAdapter = new GatewayListAdapter(getActivity(),
					new Handler(), ManagerList.getGatewayList(NativeService.getCore()));
		}
		catch(CoreMissingException e)
		{
			com.zalmetix.decatur.log.Log.e(e);
			getActivity().finish();
			return v;
		}

		gatewayList.setAdapter(gatewayAdapter);
		gatewayList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,
			                        final View view,
			                        int position,
			                        long id)
			{
				final Gateway gateway = (Gateway) gatewayAdapter.getItem(position);
				// On a large layout, tapping the gateway that is already open is ignored.
				if(selectedToken == gateway.getToken() && ViewUtils.isLargeLayout(getResources().getConfiguration()))
					return;

				selectedToken = gateway.getToken();

				Bundle arguments = ArgumentBundles.gatewayArguments(gateway);
				ArgumentBundles.putAutoBrowse(arguments, false);

				gatewayAdapter.clearSelection();
				gatewayAdapter.select(new CoreInterfaceObject[]{gateway});
				gatewayAdapter.notifyDataSetChanged();

				navigationStack.push(new NavigationEntry(1, position));

				// Index 7 removes the menu highlight but keeps the gateway selection just made.
				selectItem(7);

				((BaseActionActivity) getActivity()).showFragment(GatewayResultsFragment.class.getCanonicalName(), arguments);
				((DualPaneActivity) getActivity()).closeMenu();
			}
		});

		// Arguments are list type, target fragment and menu position; configuration and pin pass
		// list type -1.
		computersMenu.setOnClickListener(new MenuItemClickListener(2, AllComputersFragment.class, 0));
		recentMenu.setOnClickListener(new MenuItemClickListener(4, RecentResultsFragment.class, 1));
		browseMenu.setOnClickListener(new MenuItemClickListener(3, BrowseFragment.class, 3));
		activeMenu.setOnClickListener(new MenuItemClickListener(1, ActiveFragment.class, 2));
		gatewayMenu.setOnClickListener(new MenuItemClickListener(5, GatewayListFragment.class, 4));
		configMenu.setOnClickListener(new MenuItemClickListener(-1, ConfigurationFragment.class, 5));
		pinMenu.setOnClickListener(new MenuItemClickListener(-1, ConnectByPinFragment.class, 6));

		// Restores what onSaveInstanceState stored. selectItem below then applies the highlight,
		// which is the computers item on first creation.
		if(savedInstanceState != null)
		{
			selectedItem = savedInstanceState.getInt("selectedMenuItem");

			int[] gatewayIndexes = savedInstanceState.getIntArray("selectedGateway");
			if(gatewayIndexes != null && gatewayIndexes.length > 0)
				gatewayAdapter.select(gatewayIndexes);
		}

		selectItem(selectedItem);



		return v;
	}

	public GatewayListAdapter getGatewayAdapter()
	{
		return gatewayAdapter;
	}

	public void selectItem(int index)
	{
		// Unhighlights the previous item first. When the previous index was 7, this resets the
		// computers item, which getMenuBarItem returns for that index.
		getMenuBarItem(selectedItem).setNormalBackground();

		// 7 stands for a gateway entry rather than a menu item
		if(index != 7)
		{
			gatewayAdapter.clearSelection();
			gatewayAdapter.notifyDataSetChanged();

			getMenuBarItem(index).setHighlightBackground();
		}
		selectedItem = index;
	}

	@Override
	protected void populateActionBar(ActionBar actionBar)
	{
		super.populateActionBar(actionBar);

		actionBar.addLeftItem(new ActionBarIconItem(R.drawable.ic_icon, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		}));

		actionBar.setTitle(getResources().getString(R.string.longProductName));
		actionBar.useEmbeddedTitle();
	}

	public BaseAdapter getAdapter()
	{
		return getGatewayAdapter();
	}

	@Override
	protected void onCreateActionBarView(ActionBar actionBar)
	{
		super.onCreateActionBarView(actionBar);

		TextView title = (TextView) actionBar.getRootView().findViewById(R.id.title);
		title.setTextSize(16F);

		// For portrait stacked view, hide the overflow item
		if(getActivity() instanceof StackedMenuActivity && !ViewUtils.isLandscape(getActivity()))
		{
			if(actionBar.getOverflowItem() == null)
				return;

			View overflowView = actionBar.getOverflowItem().getView();
			if(overflowView != null)
				overflowView.setVisibility(View.GONE);

		}
	}

	@Override
	public boolean onBack()
	{
		// The top entry is the current screen, so it is popped and the new top is shown. Example:
		// after opening Recent (0,1) and then gateway row 2 (1,2), back pops (1,2) and highlights
		// Recent. A further back empties the stack and highlights computers. If the stack is
		// already empty, the highlight is left unchanged.
		if(!navigationStack.isEmpty())
		{
			navigationStack.pop();

			if(!navigationStack.isEmpty())
			{
				NavigationEntry entry = navigationStack.peek();
				int type = entry.kind;
				int index = entry.position;
				if(type == 0)
					selectItem(index);
				else
				{
					selectItem(7);
					Gateway gateway = (Gateway) gatewayAdapter.getItem(index);
					gatewayAdapter.clearSelection();
					gatewayAdapter.select(new CoreInterfaceObject[]{gateway});
					gatewayAdapter.notifyDataSetChanged();
				}
			}
			else
				selectItem(0);
		}

		return super.onBack();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if(context instanceof BaseActionActivity)
		{
			navigator = (BaseActionActivity) context;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("selectedMenuItem", selectedItem);

		// Stores the adapter's selected keys, which createContentView later passes back to
		// gatewayAdapter.select.
		int[] indexes = new int[gatewayAdapter.getSelectedKeyList().size()];
		for(int i = 0; i < indexes.length; i++)
			indexes[i] = gatewayAdapter.getSelectedKeyList().get(i);

		savedInstanceState.putIntArray("selectedGateway", indexes);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// On failure the activity is finished and the listener setup below is skipped.
		try
		{
			this.storedList = ManagerList.getStoredList(NativeService.getCore());
			this.recentList = ManagerList.getRecentList(NativeService.getCore());
			this.browseList = ManagerList.getBrowseList(NativeService.getCore());
			this.activeList = ManagerList.getActiveList(NativeService.getCore());
			this.gatewayList = ManagerList.getGatewayList(NativeService.getCore());
		}
		catch(CoreMissingException e)
		{
			com.zalmetix.decatur.log.Log.e(e);
			getActivity().finish();
			return;
		}

		// Each listener sets its menu count as soon as it is constructed, so counts are current
		// before any list event arrives.
		computersListener = new MenuBarCountListener(computersMenu, storedList);
		recentListener = new MenuBarCountListener(recentMenu, recentList);
		browseListener = new MenuBarCountListener(browseMenu, browseList);
		activeListener = new MenuBarCountListener(activeMenu, activeList);
		gatewayListener = new MenuBarCountListener(gatewayMenu, gatewayList);

		storedList.addListener(computersListener);
		recentList.addListener(recentListener);
		browseList.addListener(browseListener);
		activeList.addListener(activeListener);
		gatewayList.addListener(gatewayListener);

		gatewayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// If onStart returned early, the lists and listeners are null; the resulting
		// NullPointerException is logged rather than thrown.
		try
		{
			storedList.removeListener(computersListener);
			recentList.removeListener(recentListener);
			browseList.removeListener(browseListener);
			activeList.removeListener(activeListener);
			gatewayList.removeListener(gatewayListener);
		}
		catch(NullPointerException e)
		{
			com.zalmetix.decatur.log.Log.e("MainMenuFragment", "onPause NPE", e);
		}
	}

	/**
	 * Keeps one menu item's count equal to its list's size by recounting on every add, clear,
	 * remove or update event.
	 */
	private class MenuBarCountListener extends CoreList.ListListenable
	{
		private MenuBarItem menuBarItem;
		private CoreList list;

		MenuBarCountListener(MenuBarItem menuBarItem, CoreList list)
		{
			this.menuBarItem = menuBarItem;
			this.list = list;

			updateCount();
		}

		private void updateCount()
		{
			menuBarItem.setCount(list.getCount());
		}

		@Override
		public void listItemAdded(int token, int extra)
		{
			updateCount();
		}

		@Override
		public void listItemCleared(int token, int extra)
		{
			updateCount();
		}

		@Override
		public void listItemRemoved(int token, int extra)
		{
			updateCount();
		}

		@Override
		public void listItemUpdated(int token, int extra)
		{
			updateCount();
		}
	}


	private class MenuItemClickListener implements View.OnClickListener
	{
		private int listType = -1;
		private int position = -1;
		private Class targetClass;

		MenuItemClickListener(int listType, Class targetClass, int position)
		{
			this.listType = listType;
			this.targetClass = targetClass;
			this.position = position;
		}

		@Override
		public void onClick(View view)
		{
			ViewUtils.hideKeyboard(getActivity());

			selectedToken = -1;

			// selectedToken is cleared before this check, so it is reset even when the click is
			// ignored. On a large layout, tapping the already selected item does nothing more.
			if(selectedItem == position && ViewUtils.isLargeLayout(getResources().getConfiguration()))
				return;

			// Uses navigator, which onAttach sets only when the host is a BaseActionActivity.
			navigator.showFragment(targetClass.getCanonicalName(), ArgumentBundles.listArguments(listType));
			navigationStack.push(new NavigationEntry(0, position));
			selectItem(position);
			((DualPaneActivity) getActivity()).closeMenu();
		}
	}

	// kind 0: position is a menu item, kind 1: position is in the gateway list
	private static class NavigationEntry
	{
		private final int kind;
		private final int position;

		NavigationEntry(int kind, int position)
		{
			this.kind = kind;
			this.position = position;
		}
	}
}
