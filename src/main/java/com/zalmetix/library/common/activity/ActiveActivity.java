/*
 * Publishes the resumed activity in the static current field and, in debug mode, passes each newly
 * created activity to NativeWrappingService.relaunchApp unless FlaggedActivity.initSkipped is set.
 */
package com.zalmetix.library.common.activity;

import android.os.Bundle;

import com.zalmetix.library.common.app.BaseApplication;
import com.zalmetix.library.common.service.NativeWrappingService;

public class ActiveActivity extends LoggingActivity
{
	/**
	 * Shared by every subclass; it is null between one activity's pause and the next activity's
	 * resume.
	 */
	public static ActiveActivity current = null;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!FlaggedActivity.initSkipped)
		{
			if (((BaseApplication) getApplication()).isDebugMode()) NativeWrappingService.relaunchApp(this);
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		current = null;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		current = this;
	}
}
