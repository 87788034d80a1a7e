/*
 * Shows one content fragment, named by the intent action, in a single pane, and showFragment
 * starts a new activity of this class for each further action. An action of the form
 * "content|dialog" also opens its dialog part in a DialogActivity once the first layout is done.
 */
package com.zalmetix.library.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zalmetix.library.R;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.common.viewmode.LoggingFragment;

public class LoggingSinglePaneActivity extends BaseActionActivity
{

	/**
	 * Subclasses set this before super.onCreate, which passes it to setContentView.
	 */
	protected int containerLayout = R.layout.container_singlepane;

	private String dialogAction = "";


	@Override
	public LoggingFragment getContentFragment()
	{
		return (LoggingFragment) getSupportFragmentManager().findFragmentById(R.id.singlePane);
	}

	@Override
	public void showFragment(String action, Bundle extras)
	{
		Intent intent = new Intent(this, LoggingSinglePaneActivity.class);
		intent.setAction(action);
		if (extras != null) intent.putExtras(extras);

		startActivity(intent);
	}

	@Override
	public void onBack()
	{
		if (!backAction.equals(""))
		{
			// The back action's activity is started with this intent's extras and this activity
			// finishes, yet the content fragment is still consulted below.
			final Intent intent = new Intent(backAction);
			intent.putExtras(getIntent());
			startActivity(intent);
			backAction = "";
			finish();
		}
		LoggingFragment fragment = getContentFragment();
		if ((fragment == null || !fragment.onBack())) finish();
	}

	@Override
	protected void onLayoutFinished(Bundle savedInstanceState)
	{
		super.onLayoutFinished(savedInstanceState);
		// Runs once, after the first layout. After a recreation showInitialFragment is skipped, so
		// dialogAction stays empty and the dialog is not opened again.
		if (dialogAction != null && !dialogAction.equals(""))
		{
			Intent intent = new Intent(this, DialogActivity.class);
			intent.setAction(dialogAction);
			intent.putExtras(getIntent());
			startActivity(intent);
		}
	}


	protected void showInitialFragment()
	{
		String action = getIntent().getAction();

		// "content|dialog": the part after the bar is opened as a dialog once layout is finished
		if (action.contains("|"))
		{
			// For example "ListFragment|EditFragment" puts ListFragment in the pane and keeps
			// EditFragment for the dialog.
			dialogAction = action.split("\\|")[1];
			action = action.split("\\|")[0];
		}
		LoggingFragment fragment = ViewUtils.newLoggingFragment(action);
		fragment.setArguments(getIntent().getExtras());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.singlePane, fragment);
		transaction.commit();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(containerLayout);

		if (savedInstanceState == null) showInitialFragment();
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		// super.onNewIntent calls setIntent first, so showInitialFragment reads the new intent.
		super.onNewIntent(intent);
		showInitialFragment();
	}
}
