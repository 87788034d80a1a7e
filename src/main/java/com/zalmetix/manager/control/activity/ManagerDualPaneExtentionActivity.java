/*
 * Main two-pane screen. It builds content fragments by tag through ViewerLauncher and swaps them
 * into the dualPane container, adding each to the back stack. On back, it either follows a pending
 * backAction or pops one entry, telling the menu pane when leaving one of the listed fragments. At
 * the last entry it asks to confirm exit, and confirming finishes the activity and stops
 * NativeService. On first creation the drawer is opened once after layout.
 */
package com.zalmetix.manager.control.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.ViewTreeObserver;

import com.zalmetix.library.common.activity.DualPaneActivity;
import com.zalmetix.library.common.viewmode.ActionBarFragment;
import com.zalmetix.manager.control.dialog.confirm.ExitConfirmDialog;
import com.zalmetix.manager.control.fragments.ActiveFragment;
import com.zalmetix.manager.control.fragments.AllComputersFragment;
import com.zalmetix.manager.control.fragments.BrowseFragment;
import com.zalmetix.manager.control.fragments.ConfigurationFragment;
import com.zalmetix.manager.control.fragments.ConnectByPinFragment;
import com.zalmetix.manager.control.fragments.GatewayListFragment;
import com.zalmetix.manager.control.fragments.MainMenuFragment;
import com.zalmetix.manager.control.fragments.RecentResultsFragment;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

public class ManagerDualPaneExtentionActivity extends DualPaneActivity  implements ExitConfirmDialog.ExitListener{

	/**
	 * True for the content fragments whose removal on back must also be reported to the menu pane
	 * fragment.
	 */
	private boolean isSpecialFragment(Fragment fragment)
	{
		return
				fragment instanceof ActiveFragment
				|| fragment instanceof AllComputersFragment
				|| fragment instanceof BrowseFragment
				|| fragment instanceof GatewayListFragment
				|| fragment instanceof RecentResultsFragment
				|| fragment instanceof ConnectByPinFragment
				|| fragment instanceof ConfigurationFragment
				;
	}
	@Override
	public void showFragment(String tag, Bundle args)
	{
		showFragment(tag, args, null, -1);
	}


	public void showFragment(String tag, Bundle args, ActionBarFragment parent, int requestCode)
	{

		ActionBarFragment fragment = ViewerLauncher.newComponent(tag);
		fragment.setArguments(args);
		
		
		// A target is wired only when there is both a parent and a non-negative code; the
		// two-argument overload passes null and -1, so it never sets one.
		if(parent!=null && requestCode >= 0)
			fragment.setTargetFragment(parent, requestCode);
				
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fade_in,R.anim.disappear,R.anim.appear,R.anim.fade_out);
		fragmentTransaction.replace(R.id.dualPane, fragment);
		
		// The entry name includes the argument bundle's text, so the same tag opened with
		// different arguments gets a distinct name; without arguments the name is the tag alone.
		fragmentTransaction.addToBackStack(args != null ? tag+args.toString() : tag);
		
		fragmentTransaction.commit();

		
	}

	@Override
	public void onBack()
	{
		// A pending backAction takes precedence over normal popping. The activity's own extras are
		// forwarded to the new intent, and the action is then cleared so it fires only once.
		if(!backAction.equals("")) {
			super.onBackPressed();
			getSupportFragmentManager().popBackStack();
			Intent intent = new Intent(backAction);
			intent.putExtras(getIntent());
			startActivity(intent);
			backAction = "";
		}
		else if (getSupportFragmentManager().getBackStackEntryCount() >1){
			this.runOnUiThread(new Runnable(){public void run()
			{
				if(isSpecialFragment(getContentFragment())){
						MainMenuFragment fragment = (MainMenuFragment) getMenuPaneFragment();
						if(fragment!=null)
							fragment.onBack();
				}


				getSupportFragmentManager().popBackStack();
			}});
		}
		else{
			onBackExhausted();
		}		
	}
	

	@Override
	public void onExitConfirmed()
	{
		finish();
		stopService(new Intent(this, NativeService.class));
	}

	@Override
	public void onBackExhausted()
	{
		new ExitConfirmDialog().show(getSupportFragmentManager(), "ConfirmExitDialogFragment");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null && drawerLayout !=null)
		{
			drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					// Removed before opening so the drawer opens only after the first layout pass,
					// not on every later one.
					drawerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					drawerLayout.openDrawer(Gravity.LEFT);
				}
			});
		}
	}

}
