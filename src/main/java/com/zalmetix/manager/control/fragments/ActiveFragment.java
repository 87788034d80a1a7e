package com.zalmetix.manager.control.fragments;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Shows the active clients and opens in thumbnail view.
 */
public class ActiveFragment extends ClientResultsFragment {
	
	@Override
	public void applyDefaultView() {
		showThumbnailView();
	}

	@Override
	protected int applyViewTypeCheckedState() {
		// Tells the base class that the thumbnail view type (1) should be shown as checked.
		return 1;
	}
	
	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);

		actionBar.setTitle(getResources().getString(R.string.active));
	}
}
