/*
 * Lists gateways through a GatewaySelectionAdapter that is created on first use and also feeds the
 * gateway action menu and status bar. The selected gateway keys are saved under "selectedGateway"
 * and selected again when the view is rebuilt. The action bar gets the viewer toggle and an
 * add-gateway button, which opens AddGatewayFragment in non-edit mode. On resume, a posted task
 * refreshes this adapter and the adapter of the top main menu. Results that are not cancelled with
 * request codes 8 or 9 delete gateways through the action menu.
 */
package com.zalmetix.manager.control.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ManagerList;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.activity.StackedMenuActivity;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.adapter.ZoomableAdapter;
import com.zalmetix.library.common.viewmode.SearchResultsFragment;
import com.zalmetix.manager.control.adapter.GatewaySelectionAdapter;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.view.ActionMenuViewGateway;
import com.zalmetix.manager.view.StatusBarView;

public class GatewayListFragment extends SearchResultsFragment {
    /**
     * Declared as ZoomableAdapter, but every use in this fragment casts it to
     * GatewaySelectionAdapter. It stays null while the core is missing.
     */
    private ZoomableAdapter presenter;
    private ActionMenuViewGateway gatewayActionMenu;
    private StatusBarView statusBar;

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        final View root = super.createContentView(inflater, savedInstanceState);

        // Creates the presenter before the saved selection is restored into it.
        getPresenter();

        if (savedInstanceState != null) {
            int[] selected = savedInstanceState.getIntArray("selectedGateway");
            // A missing array or an empty array leaves the selection empty.
            if (selected != null && selected.length > 0) {
                getPresenter().select(selected);
            }
        }

        gatewayActionMenu = (ActionMenuViewGateway) root.findViewById(R.id.gatewayActionMenu);
        gatewayActionMenu.setVisibility(View.VISIBLE);
        gatewayActionMenu.setAdapter((GatewaySelectionAdapter) getPresenter());
        statusBar = (StatusBarView) root.findViewById(R.id.statusBar);
        statusBar.setAdapter((GatewaySelectionAdapter) getPresenter());

        return root;
    }

    @Override
    protected void populateActionBar(ActionBar actionBar) {
        super.populateActionBar(actionBar);
        ViewerLauncher.addToggleMenuItem(getActivity(), actionBar);

        actionBar.addRightItem(new ActionBarIconItem(R.drawable.ic_menu_add_gateway, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // Passing false tells AddGatewayFragment to add a new gateway rather than edit
                // one.
                ArgumentBundles.putIsEdit(args, false);
                ((BaseActionActivity) getActivity()).showFragment(AddGatewayFragment.class.getCanonicalName(), args);

            }
        }));
        actionBar.setTitle(getResources().getString(R.string.gateways));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 8:
            case 9:
                // Deletes whatever gateways the action menu currently holds as selected.
                gatewayActionMenu.deleteGateways();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getPresenter() != null) {
                        getPresenter().notifyChangedOnUiThread();
                    }

                    // The cast requires the top menu fragment to be a MainMenuFragment. A
                    // ClassCastException, like any other failure here, is caught below and logged.
                    if (getActivity() != null && getActivity() instanceof StackedMenuActivity) {
                        ((MainMenuFragment) ((StackedMenuActivity) getActivity()).getTopMenuFragment()).getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getPresenter() != null) {
            // The selected keys are copied into an int array. With no selection an empty array is
            // saved, and createContentView ignores it.
            int[] keys = new int[getPresenter().getSelectedKeyList().size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = getPresenter().getSelectedKeyList().get(i);
            }
            outState.putIntArray("selectedGateway", keys);
        }
    }

    @Override
    public MultiSelectAdapter getResultsAdapter() {
        return getPresenter();
    }

    public ZoomableAdapter getPresenter() {
        try {
            if(presenter == null) {
                // Created lazily. If the core is missing, it stays null and the next call tries
                // again, which is why callers check for null.
                presenter = new GatewaySelectionAdapter(getActivity(), handler, ManagerList.getGatewayList(NativeService.getCore()));
            }
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        return presenter;
    }
}
