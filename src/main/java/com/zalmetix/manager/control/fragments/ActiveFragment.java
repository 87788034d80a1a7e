/*
 * Shows the core's active-client list in thumbnail view and sets the action bar title after the
 * base class has filled the bar.
 */
package com.zalmetix.manager.control.fragments;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.manager.oem.avitice.R;

public class ActiveFragment extends ClientResultsFragment {
	
	@Override
	public void applyDefaultView() {
		// Active clients open as thumbnails, while BrowseFragment opens its list as rows.
		showThumbnailView();
	}

	@Override
	protected int getListType() {
		// The core's list of active clients is list type 1.
		return 1;
	}
	
	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);

		actionBar.setTitle(getResources().getString(R.string.active));
	}
}
