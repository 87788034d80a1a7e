/*
 * Shows the recent list, list type 4, in icon view under the recent title. Everything else comes
 * from ClientResultsFragment.
 */
package com.zalmetix.manager.control.fragments;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.manager.oem.avitice.R;

public class RecentResultsFragment extends ClientResultsFragment {

    @Override
    public void applyDefaultView() {
        showIconView();
    }

    @Override
    protected int getListType() {
        return 4;
    }

    @Override
    protected void populateActionBar(ActionBar actionBar) {
        super.populateActionBar(actionBar);
        actionBar.setTitle(getResources().getString(R.string.recent));
    }
}
