/*
 * Startup screen. On first creation it shows the welcome dialog if the registration flag is set,
 * and otherwise waits for the content view to be laid out. Both paths end in onReady, which
 * restarts NativeService. Once the service reports ready, onReady opens the main dual-pane
 * activity, no sooner than one second after it began.
 */
package com.zalmetix.manager.control.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.activity.FlaggedActivity;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.ui.IntentExtras;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.manager.control.dialogs.WelcomeDialog;
import com.zalmetix.manager.control.fragments.AllComputersFragment;
import com.zalmetix.manager.control.fragments.MainMenuFragment;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.util.Calendar;

public class SplashActivity  extends FlaggedActivity implements ViewUtils.LayoutCallback, WelcomeDialog.WelcomeListener
{
	/**
	 * Used both as the preferences file name and as the key of the boolean stored in that file.
	 */
	private static final String REGISTRATION_PREF_FILENAME = "sharedPreferencesRegistration";


	/**
	 * Sleeps in 100 ms steps until the deadline has passed.
	 */
	private void waitUntil(long until)
	{
		// Interruptions are only logged, so the loop keeps sleeping until the deadline has passed.
		while(Calendar.getInstance().getTimeInMillis() < until)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				Log.e(e);
			}
		}
	}
	
	public static void setRegistered(Context ctx, boolean registered)
	{
		ctx.getApplicationContext().getSharedPreferences(REGISTRATION_PREF_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(REGISTRATION_PREF_FILENAME, registered).apply();
	}
		
	private static boolean isRegistered(Context ctx)
	{
		return ctx.getApplicationContext().getSharedPreferences(REGISTRATION_PREF_FILENAME, Context.MODE_PRIVATE).getBoolean(REGISTRATION_PREF_FILENAME, false);
	}
	
	private void startManagerActivity()
	{
		Intent mainIntent = new Intent(SplashActivity.this, ManagerDualPaneExtentionActivity.class);
		// Carries both fragment class names joined by a vertical bar, for the dual-pane activity
		// to read.
		mainIntent.setAction(MainMenuFragment.class.getCanonicalName()+"|"+AllComputersFragment.class.getCanonicalName());
		startActivity(mainIntent); 
		
		SplashActivity.this.finish();
	}
	
	@Override
	public void onReady()
	{
		final long startTime = Calendar.getInstance().getTimeInMillis();
		
		NativeService.restartService(getApplicationContext(), new NativeWrappingService.StartCallback()
		{
			@Override
			public void onReady()
			{
				// Keeps the splash up for at least one second. If the service is ready after 300
				// ms this waits about 700 ms more; if it is ready after 1500 ms it returns at
				// once.
				waitUntil(startTime + 1000);
				startManagerActivity();
			}
		}, NativeService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_splash);
		
		// A launcher MAIN intent arriving when this activity is not the task root finishes at once
		// instead of running startup again.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}

		initSkipped = true;

		View view = findViewById(android.R.id.content);

		// A recreated activity skips the startup flow, which runs only on first creation.
		if(savedInstanceState!=null)
			return;

		if(isRegistered(this))
		{
			// The flag is cleared before the dialog is shown, so the welcome appears once per
			// registration.
			setRegistered(this, false);
			showWelcomeDialog(this, true);
		}
		else
		{
			ViewUtils.whenLaidOut(view, this);
		}
	}

	public static void showWelcomeDialog(FragmentActivity activity, boolean showSuccessMessage)
	{
		WelcomeDialog dialog = new WelcomeDialog();
		// Not cancelable, so neither back nor an outside touch dismisses it.
		dialog.setCancelable(false);
		
		dialog.setArguments(IntentExtras.putBooleanValue(new Bundle(), showSuccessMessage));
	
		dialog.show(activity.getSupportFragmentManager(), "WelcomeDialogFragment");
	}
	
	@Override
	public void onWelcomeDismissed()
	{
		onReady();
	}
	

}
