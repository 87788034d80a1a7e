/*
 * Base class for connection fragments that re-shows the pin notification every time the fragment
 * pauses or resumes.
 */
package com.zalmetix.manager.control.fragments;

import android.app.Activity;
import android.content.Context;

import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.manager.control.notification.PinNotification;

public abstract class BaseConnectFragment extends OrderedBroadcastFragment
{
	protected Session.ConnectStatusListenable connectStatus;
	private Activity activity;

	/**
	 * Does nothing until onAttach has stored an Activity, and nothing at all if the attached
	 * context was not an Activity.
	 */
	public void updatePinNotification()
	{
		if(activity != null)
			new PinNotification().show(activity);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		updatePinNotification();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updatePinNotification();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if(context instanceof Activity)
			activity = (Activity) context;
	}

}
