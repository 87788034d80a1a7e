/*
 * Shows one client list in list, icon or thumbnail mode, using a ClientListHost that is created on
 * first use. That host is the grid adapter, the selection source for the action menu and status
 * bar, and the target for connect-status events. Thumbnail updates and session connect or
 * disconnect events only ask the adapter to refresh on the UI thread. Thumbnail mode attaches the
 * list to ThumbnailUtils and works out the grid columns from the view width. The other modes and
 * onPause detach it and switch back to AUTO_FIT. Opening or closing the results drawer moves the
 * grid's bottom margin to the drawer's height or to zero.
 */
package com.zalmetix.manager.control.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ClientThumbnail;
import com.zalmetix.decatur.object.ManagerList;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.decatur.object.ThumbnailUtils;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.adapter.ZoomableAdapter;
import com.zalmetix.library.common.viewmode.ViewModeFragment;
import com.zalmetix.manager.control.adapter.ClientListHost;
import com.zalmetix.manager.control.adapter.SelectionAdapter;
import com.zalmetix.manager.control.notification.PinNotification;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.view.ActionMenuViewClient;
import com.zalmetix.manager.view.StatusBarView;

/**
 * Results screen for one client list, whose contents come from the list type returned by
 * getListType(). The presenter serves as the grid's adapter and as the source for
 * the action menu and status bar.
 */
public class ClientResultsFragment extends ViewModeFragment {
    /**
     * Created on the first getViewController call. It stays null while the core is missing.
     * resetGridViewWidth and onViewTypeChanged read this field directly, so they depend on
     * getViewController having run first.
     */
    private ClientListHost presenter;
    protected ActionMenuViewClient actionMenu;
    private StatusBarView statusBar;
    /**
     * Holds the last positive view width that was used to compute the column count.
     */
    private int gridWidth = 0;
    /**
     * onResume installs this as the static ClientThumbnail.mListener, and onPause clears it again.
     */
    private ClientThumbnail.OnThumbnailUpdatedListenable thumbnailListener = new ClientThumbnail.OnThumbnailUpdatedListenable() {
        @Override
        public void onThumbnailUpdated() {
            Log.d("ResultsFragmentClient", "Thumbnail Updated");
            getViewController().notifyChangedOnUiThread();
        }
    };

    /**
     * Registered on the presenter in createContentView.
     */
    private Session.ConnectStatusListenable connectListener = new Session.ConnectStatusListenable() {
        @Override
        public void onConnected(Session session, int sessionToken) {
            getViewController().notifyChangedOnUiThread();
        }

        @Override
        public void onDisconnected(Session session, int reason) {
            getViewController().notifyChangedOnUiThread();
        }
    };

    // Fit as many columns of the current thumbnail size as the view width allows
    private void resetGridViewWidth() {
        try {
            // Before layout the width is 0, and no column count is set until the view is measured.
            int gridWidth = getView().getWidth();
            if(gridWidth > 0) {
                int currentWidth = presenter.getCurrentSize();
                // The thumbnail size is never allowed below columnWidth. For example, a 1080 px
                // view with size 200 gives 5 columns. If size were 100 and columnWidth 150, it
                // would use 150 and give 7 columns.
                currentWidth = currentWidth < columnWidth ? columnWidth : currentWidth;
                this.gridWidth = gridWidth;
                resultsGrid.setNumColumns(gridWidth / currentWidth);
            }
        } catch (NullPointerException e) {
            Log.e("ResultsFragmentAdvanced", "resetGridViewWidth(): NPE");
        }
    }

    private void setBottomMargin(final int margin) {
        // Posted to the handler so the change runs after the work already queued there. The cast
        // requires the grid's parent to be a RelativeLayout.
        handler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) resultsGrid.getLayoutParams();
                params.setMargins(0, 0, 0, margin);
                resultsGrid.setLayoutParams(params);
            }
        });
    }

    @Override
    public void applyDefaultView() {
        showListView();
    }

    /**
     * Subclasses override this with a fixed list type.
     */
    protected int getListType() {
        return defaultViewType;
    }

    public ManagerList getManagerList() throws CoreMissingException {
        // Throws CoreMissingException while the native core is not available.
        return ManagerList.getCoreListFromType(NativeService.getCore(), getListType());
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        View root = super.createContentView(inflater, savedInstanceState);
        // Forces the presenter to be created before the casts below. Each cast requires it to also
        // be a SelectionAdapter.
        getViewController();
        ((ClientListHost) getViewController()).setConnectStatusListener(this.connectListener);

        actionMenu = (ActionMenuViewClient) root.findViewById(R.id.clientActionMenu);
        actionMenu.setVisibility(View.VISIBLE);
        actionMenu.setAdapter((SelectionAdapter) getViewController());
        statusBar = (StatusBarView) root.findViewById(R.id.statusBar);
        statusBar.setAdapter((SelectionAdapter) getViewController());

        return root;
    }

    @Override
    protected void applyZoomLater(final int maxCols) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The zoom is set first because resetGridViewWidth reads the new current size to
                // get the column count.
                setZoom(maxCols + 75);
                resetGridViewWidth();
            }
        });
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        super.onLayoutFinished(savedInstanceState);

        // View type 1 is thumbnail mode, the only mode with a column count computed from the
        // width.
        if(((ClientListHost)getViewController()).getViewType() == 1) {
            resetGridViewWidth();
        } else {
            resultsGrid.setNumColumns(GridView.AUTO_FIT);
        }

        // If a selection survived, the drawer is open, so the grid keeps the drawer's height as
        // its bottom margin.
        if(getViewController().getSelectedKeyList().size() > 0) {
            setBottomMargin(drawer.getContent().getHeight());
        }
    }

    @Override
    protected void populateActionBar(ActionBar actionBar) {
        super.populateActionBar(actionBar);
        ViewerLauncher.addToggleMenuItem(getActivity(), actionBar);
    }

    @Override
    protected void applyInitialZoom(final int position) {
        // The selection is cleared now, and the new position is selected in a posted task. Setting
        // the adapter again refreshes the action menu, and expandResults opens the drawer.
        getViewController().clearSelection();
        handler.post(new Runnable() {
            @Override
            public void run() {
                getViewController().select(new int[]{position});
                actionMenu.setAdapter((SelectionAdapter) getViewController());
                expandResults();
            }
        });
    }

    @Override
    public void onViewTypeChanged(int viewType) {
        // Synchronized on the fragment, so view-type changes do not interleave with other blocks
        // that lock it.
        synchronized (this) {
            presenter.setViewType(viewType);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        new PinNotification().show(getActivity());
        // The listener set in onResume is released in every mode, so that no updates reach a
        // paused fragment. Only in thumbnail mode was the list attached.
        ClientThumbnail.mListener = null;
        // ThumbnailUtils is detached only if the list was attached, that is, in thumbnail mode.
        if (((ClientListHost) getViewController()).getViewType() == 1 ) {
            ThumbnailUtils.deattatchList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is restored here so thumbnail updates refresh the adapter again.
        ClientThumbnail.mListener = thumbnailListener;
        new PinNotification().show(getActivity());
        // The refresh runs 1000 ms after resume, and the drawer is collapsed if nothing is
        // selected. Exceptions are logged because the fragment may have detached in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getViewController() != null) {
                        getViewController().notifyChangedOnUiThread();
                        if (getViewController().getSelectedKeyList().size() == 0) {
                            collapseResults();
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the client shown in the status bar once the fragment is no longer visible.
        statusBar.clearClient();
    }

    @Override
    public MultiSelectAdapter getResultsAdapter() {
        return getViewController();
    }

    @Override
    protected void expandResults() {
        super.expandResults();
        // The grid's bottom margin follows the drawer content height, so rows stay above the open
        // drawer.
        setBottomMargin(drawer.getContent().getHeight());
    }

    @Override
    protected void collapseResults() {
        super.collapseResults();
        setBottomMargin(0);
    }

    @Override
    protected void onSeekStop() {
        // The list is detached before the superclass finishes the seek.
        ThumbnailUtils.deattatchList();
        super.onSeekStop();
    }

    @Override
    protected void showIconView() {
        super.showIconView();
        ThumbnailUtils.deattatchList();
        // AUTO_FIT undoes the fixed column count set in thumbnail mode.
        resultsGrid.setNumColumns(GridView.AUTO_FIT);
    }

    @Override
    protected void showListView() {
        super.showListView();
        ThumbnailUtils.deattatchList();
        resultsGrid.setNumColumns(GridView.AUTO_FIT);
    }
    @Override
    protected void showThumbnailView() {
        super.showThumbnailView();
        try {
            // The list is attached with the current and small thumbnail sizes. Any failure,
            // including a missing core, is logged and the view is still shown with recomputed
            // columns.
            ThumbnailUtils.attatchList(getManagerList(), getViewController().getCurrentSize(), getViewController().getSmallSize());
        } catch (Exception e) {
            Log.e(e);
        }
        resetGridViewWidth();
    }

    @Override
    public ZoomableAdapter getViewController() {
        try {
            // Created lazily. If the core is missing, it stays null and the next call tries again.
            if(presenter == null) {
                presenter = new ClientListHost(handler, getManagerList(), getActivity());
            }
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        return presenter;
    }
}
