/*
 * Shows the list of all computers in icon view and adds an add-client button to the action bar.
 * The button opens AddClientFragment with a result handler. When that screen returns with code 1
 * and RESULT_OK, the int read from the returned intent goes to applyInitialZoom, which selects
 * that position and expands the results drawer. Results that are not cancelled with request codes
 * 6 or 7 delete the clients selected in the action menu.
 */
package com.zalmetix.manager.control.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.ui.IntentExtras;
import com.zalmetix.manager.oem.avitice.R;

public class AllComputersFragment extends ClientResultsFragment {

    @Override
    public void applyDefaultView() {
        showIconView();
    }

    @Override
    public int getListType() {
        // getManagerList passes this type to ManagerList.getCoreListFromType, so it picks which
        // core list fills the screen.
        return 2;
    }

    @Override
    protected void populateActionBar(ActionBar actionBar) {
        super.populateActionBar(actionBar);
        actionBar.addRightItem(new ActionBarIconItem(R.drawable.ic_menu_add_client, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActionActivity)getActivity()).showFragmentWithHandler(AddClientFragment.class.getCanonicalName(), null, new BaseActionActivity.ActivityResultHandler() {
                    @Override
                    public boolean handleResult(int code, int resultCode, Intent data) {
                        // Only the add-client request code with an OK result changes the
                        // selection. Any other result leaves the screen as it is.
                        if (code == 1 && resultCode == Activity.RESULT_OK) {
                            applyInitialZoom(IntentExtras.getIntValue(data));
                        }
                        return false;
                    }
                });
            }
        }));
        actionBar.setTitle(getActivity().getResources().getString(R.string.allComputers));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled result never deletes anything, whatever its request code.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 6:
            case 7:
                actionMenu.deleteSelectedClients();
                break;
        }
    }
}
