/*
 * Logs each lifecycle call under the subclass's simple class name whenever Log reports logging
 * enabled. It also offers onLayoutFinished, a hook that runs once after the first layout pass of
 * the content view. Each override calls the superclass before logging, so logging does not change
 * the order of lifecycle work.
 */
package com.zalmetix.library.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewTreeObserver;

import com.zalmetix.decatur.log.Log;

public class LoggingActivity extends FragmentActivity
{
	/**
	 * Set in onCreate, so getLogTag returns null for any call made before that.
	 */
	private String simpleName;


	/**
	 * The default only logs. savedInstanceState is the bundle that was passed to onCreate, so
	 * subclasses can tell a first start from a recreation.
	 */
	protected void onLayoutFinished(Bundle savedInstanceState)
	{
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onLayoutFinished(" + ((savedInstanceState == null) ? "null" : "not null") + ")");
	}


	@Override
	public void finish()
	{
		super.finish();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "finish()");
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onBackPressed()");
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (Log.isLoggingEnabled())
		{
			// Labels the change "Orientation" when the new configuration's orientation differs
			// from the one in the current resources; this lookup runs only while logging is
			// enabled.
			String type = (getResources().getConfiguration().orientation != newConfig.orientation) ? "Orientation" : "Non-Orientation";
			Log.d(getLogTag(), "onConfigurationChanged()" + " " + type);
		}
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ViewTreeObserver vto = findViewById(android.R.id.content).getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				//noinspection deprecation
				findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// The listener removed itself on its first call, so this runs once per activity
				// instance.
				onLayoutFinished(savedInstanceState);
			}
		});

		simpleName = getClass().getSimpleName();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onCreate(" + savedInstanceState + ")");
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onDestroy()");
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onLowMemory()");
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onNewIntent()");
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onPause()");
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onResume()");
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onSaveInstanceState()");
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onStart()");
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "onStop()");

	}


	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		// Logs only the action, which is null for an intent that names a component but sets no
		// action.
		if (Log.isLoggingEnabled()) Log.d(getLogTag(), "startActivity(" + intent.getAction() + ")");
	}


	/**
	 * Returns the subclass's simple name, for example "DualPaneActivity" for that class.
	 */
	public String getLogTag()
	{
		return simpleName;
	}
}
