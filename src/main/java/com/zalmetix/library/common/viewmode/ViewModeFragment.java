/*
 * Adds switching between list, thumbnail and icon layouts, plus a zoom seek bar, to a search
 * results screen. populateActionBar creates the action bar item, and createPanelContent and
 * onCreateActionBarView use it afterwards. Taps on the item and on the dropdown buttons are posted
 * to the handler. These call showIconView, showListView or showThumbnailView, which update
 * viewType, the item icon and the grid column width, and tell the subclass through
 * onViewTypeChanged. Zoom is kept as a percent in the subclass's ZoomableAdapter, and the seek bar
 * progress is that percent minus 75. onPause saves the view type and zoom per subclass, and
 * onResume restores them.
 */
package com.zalmetix.library.common.viewmode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zalmetix.library.R;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.adapter.ZoomableAdapter;
import com.zalmetix.library.common.ui.IntentExtras;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.view.CheckableFrameLayout;
import com.zalmetix.library.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ViewModeFragment extends SearchResultsFragment {

    protected int defaultViewType = 2;

    // view types: 0 = list, 1 = thumbnails, 2 = icons
    private int viewType = 2;

    protected CheckableFrameLayout iconContainer;
    protected CheckableFrameLayout listContainer;
    protected CheckableFrameLayout thumbnailContainer;
    private VerticalSeekBar verticalSeekBar;

    private SeekBar horizontalSeekBar;
    private boolean useHorizontalSeekBar = false;

    protected Checkable toggleButton;
    protected ImageView viewTypeIcon;

    /**
     * Every item added here takes part in selectMenuItem, which keeps at most one of them checked.
     */
    protected List<ActionBarIconItem> menuItems = Collections.synchronizedList(new ArrayList<ActionBarIconItem>());
    private ActionBarIconItem menuItem;


    /**
     * Syncs the three dropdown containers with viewType so exactly one is checked. Any value other
     * than 0 or 1 is treated as icons.
     */
    private void applyViewTypeCheckedState() {
        if (viewType == 1) {
            iconContainer.setChecked(false);
            listContainer.setChecked(false);
            thumbnailContainer.setChecked(true);
        }
        else {
            if (viewType == 0) {
                iconContainer.setChecked(false);
                listContainer.setChecked(true);
            }
            else {
                iconContainer.setChecked(true);
                listContainer.setChecked(false);
            }
            thumbnailContainer.setChecked(false);
        }

    }

    /**
     * In thumbnail mode the grid column width is the adapter's current size, so it follows the
     * zoom.
     */
    private int getThumbnailColumnWidth() {
        return getViewController().getCurrentSize();
    }

    public int getZoom() {
        return (int) getViewController().getZoomPercent();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        final View view = super.createContentView(inflater, savedInstanceState);

        if (getActivity().isFinishing()) {
            return view;
        }

        if (getArguments() != null) {
            // A zero value from the arguments is treated as "nothing passed", so applyInitialZoom
            // only runs for a non-zero value.
            int zoom = IntentExtras.getIntValue(getArguments());

            if (zoom != 0){
                applyInitialZoom(zoom);
            }
        }

        return view;
    }

    /**
     * Posting defers the work until after the current event. Progress 25 gives setZoom(100), and
     * the column width is then read back from the adapter so it matches the new zoom.
     */
    protected  void applyZoomLater(final int zoom){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // seek bar progress starts at a zoom of 75
                setZoom(75 + zoom);
                resultsGrid.setColumnWidth(getThumbnailColumnWidth());
            }
        });
    }

    @Override
    protected void populateActionBar(final ActionBar actionBar) {
        super.populateActionBar(actionBar);

        // The click is posted rather than handled inline, so selectMenuItem runs after the current
        // touch event finishes.
        menuItem = new ActionBarIconItem(R.drawable.ic_menu_viewtype_icons, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        selectMenuItem(menuItem);
                    }
                });
            }
        });

        menuItems.add(menuItem);

        actionBar.addItem(true, menuItem);
    }

    protected void selectMenuItem(ActionBarIconItem selectedItem) {
        boolean panelResultState = false;

        // Tapping the item that is already checked unchecks it and leaves panelResultState false.
        // Every other item is unchecked and its tagged dropdown is made invisible.
        for (ActionBarIconItem item : menuItems) {
            if (item == selectedItem) {
                if (item.getCheckable().isChecked()) {
                    item.getCheckable().setChecked(false);
                }
                else {
                    item.getCheckable().setChecked(true);
                    if (item.getTag() != null) {
                        ((View) item.getTag()).setVisibility(View.VISIBLE);
                        panelResultState = true;
                    }
                }
            }
            else {
                item.getCheckable().setChecked(false);
                if (item.getTag() != null) {
                    ((View) item.getTag()).setVisibility(View.INVISIBLE);
                }
            }
        }
        // open or close the drawer so that it matches whether a dropdown is shown
        if (isDrawerOpen() ^ panelResultState) {
            toggleDrawer();
        }
    }

    @Override
    protected View createPanelContent(LayoutInflater inflater, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_search_results_dropdown_overlay, null);

        View thumbnailContainer = result.findViewById(R.id.thumbnailsDropdownContainer);
        // The tag links the action bar item to its dropdown, so selectMenuItem can show or hide
        // it. This needs menuItem, which is only set in populateActionBar, to exist before this
        // runs.
        menuItem.setTag(thumbnailContainer);

        this.iconContainer = (CheckableFrameLayout) result.findViewById(R.id.iconContainer);
        this.listContainer = (CheckableFrameLayout) result.findViewById(R.id.listContainer);
        this.thumbnailContainer = (CheckableFrameLayout) result.findViewById(R.id.thumbnailContainer);

        View iconView = result.findViewById(R.id.iconView);
        View listView = result.findViewById(R.id.listView);
        View thumbnailView = result.findViewById(R.id.thumbnailView);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showIconView();
                        closeDrawer();
                    }
                });

            }
        });

        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showListView();
                        closeDrawer();
                    }
                });
            }
        });

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showThumbnailView();
                        closeDrawer();
                    }
                });
            }
        });

        // Both seek bar layouts are in the inflated panel. Only the chosen one is made visible and
        // wired, and getSeekProgress reads from that same one.
        final View horizontalSeekBarContainer = result.findViewById(R.id.horizontalSeekbarContainer);
        horizontalSeekBar = (SeekBar) result.findViewById(R.id.horizontalSeekBar);

        final View verticalSeekBarContainer = result.findViewById(R.id.verticalSeekbarContainer);
        verticalSeekBar = (VerticalSeekBar) result.findViewById(R.id.seekBar);

        // The horizontal bar is used only on screens that are not large and are in landscape.
        useHorizontalSeekBar = !ViewUtils.isLargeScreen(getActivity()) && ViewUtils.isLandscape(getActivity());

        if (!useHorizontalSeekBar) {
            horizontalSeekBarContainer.setVisibility(View.GONE);
            verticalSeekBarContainer.setVisibility(View.VISIBLE);

            // A max of 750 with the 75 offset gives a zoom range of 75 to 825 percent; a zoom of
            // 100 shows as progress 25.
            verticalSeekBar.setMax(750);
            verticalSeekBar.setProgress(getZoom() - 75);
            verticalSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekChangeListener(){

                @Override
                public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                    onSeekStart();
                }

                @Override
                public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change, whether from the user or from code, schedules a zoom
                    // and column width update.
                    applyZoomLater(progress);
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                    onSeekStop();
                }
            });
        }
        else {

            verticalSeekBarContainer.setVisibility(View.GONE);
            horizontalSeekBarContainer.setVisibility(View.VISIBLE);

            horizontalSeekBar.setMax(750);
            horizontalSeekBar.setProgress(getZoom() - 75);
            horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    applyZoomLater(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    onSeekStart();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    onSeekStop();
                }
            });
        }

        return result;
    }

    @Override
    protected void onCreateActionBarView(ActionBar actionBar) {
        super.onCreateActionBarView(actionBar);

        // These take their values from menuItem, so populateActionBar must have run first.
        // closeDrawer and the show methods use them.
        this.toggleButton = menuItem.getCheckable();
        this.viewTypeIcon = menuItem.getImageView();
    }

    /**
     * The work runs later on the handler and is skipped if the subclass has no adapter yet. It
     * clears the adapter selection and then selects only the passed value.
     */
    protected void applyInitialZoom(final int savedZoom) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ZoomableAdapter controller = getViewController();

                if (controller == null) {
                    return;
                }

                controller.clearSelection();
                controller.select(new int []{ savedZoom });
            }
        });
    }

    public abstract void applyDefaultView();
    public abstract void onViewTypeChanged(int viewType);
    public abstract ZoomableAdapter getViewController();

    public void setZoom(int percent) {
        getViewController().setZoom(percent, getActivity());
    }

    @Override
    public void openDrawer() {

        applyViewTypeCheckedState();

        super.openDrawer();
    }

    /**
     * Unchecking the toggle keeps the action bar item in step with the drawer, whichever way it
     * was closed.
     */
    @Override
    public void closeDrawer() {

        applyViewTypeCheckedState();

        super.closeDrawer();

        this.toggleButton.setChecked(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The preferences file name includes the runtime subclass name, so each subclass keeps its
        // own saved view type and zoom.
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("viewPresets" + getClass().getSimpleName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("viewType", viewType);
        edit.putInt("viewZoom", getZoom());
        edit.apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("viewPresets" + getClass().getSimpleName(), Context.MODE_PRIVATE);
        // -1 means nothing has been saved yet; that case falls through to applyDefaultView. If no
        // zoom was saved, 100 is used.
        int savedViewType = prefs.getInt("viewType", -1);
        int savedZoom = prefs.getInt("viewZoom", 100);

        if (savedViewType == 1) {

            // The zoom is set before the seek bar, so the progress shows the saved value.
            // showThumbnailView then reads that progress and applies the same zoom again. If
            // viewType is already 1, showThumbnailView does nothing, and the zoom set directly
            // here is the one that stays.
            setZoom(savedZoom);
            if (!useHorizontalSeekBar) {
                verticalSeekBar.setProgress(getZoom() - 75);
                verticalSeekBar.requestFocus();
            }
            else {
                horizontalSeekBar.setProgress(getZoom() - 75);
                horizontalSeekBar.requestFocus();
            }
            showThumbnailView();
        }
        else if (savedViewType == 0) {
            showListView();
        }
        else if (savedViewType == 2){
            showIconView();
        }
        else {
            applyDefaultView();
        }
    }

    public MultiSelectAdapter getMultiSelectAdapter() {
        return getViewController();
    }

    /**
     * Starting a drag while in list or icon mode switches to thumbnails, so the zoom is visible as
     * it changes.
     */
    protected void onSeekStart() {
        if (viewType != 1) {
            showThumbnailView();
            applyViewTypeCheckedState();
        }
    }

    protected int getSeekProgress() {
        if (useHorizontalSeekBar) {
            return horizontalSeekBar.getProgress();
        }
        return verticalSeekBar.getProgress();
    }

    protected void onSeekStop() {
        // leave in thumbnail mode
        showThumbnailView();
    }

    protected void showIconView(){
        if (viewType == 2){
            return;
        } else {
            viewType = 2;
            this.viewTypeIcon.setImageResource(R.drawable.ic_menu_viewtype_icons);
            onViewTypeChanged(viewType);
            // List and icon modes share the fixed column width from resources. Only thumbnail mode
            // uses the zoom-based width.
            resultsGrid.setColumnWidth((int)getResources().getDimension(R.dimen.columnWidth));
        }
    }

    protected void showListView() {
        if (viewType == 0) {
            return;
        }
        else {
            viewType = 0;
            this.viewTypeIcon.setImageResource(R.drawable.ic_menu_viewtype_list);
            onViewTypeChanged(viewType);
            resultsGrid.setColumnWidth((int) getResources().getDimension(R.dimen.columnWidth));
        }
    }

    /**
     * The posted zoom runs after the width is set here, so the grid gets an immediate width and
     * then the one that matches the seek bar. Calling this when already in thumbnail mode does
     * nothing.
     */
    protected void showThumbnailView() {
        if (viewType != 1) {
            applyZoomLater(getSeekProgress());
            viewType = 1;
            this.viewTypeIcon.setImageResource(R.drawable.ic_menu_viewtype_thumbnails);
            onViewTypeChanged(viewType);
            resultsGrid.setColumnWidth(getThumbnailColumnWidth());
        }
    }
}
