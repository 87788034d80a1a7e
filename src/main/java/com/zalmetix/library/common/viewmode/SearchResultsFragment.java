/*
 * Shows search results in a grid backed by a MultiSelectAdapter that a subclass supplies, with a
 * sliding drawer that opens while items are selected. createContentView inflates the layout,
 * restores the selection, column count and multi-select state from the saved bundle or, when there
 * is none, from the arguments, and then wires the adapter to the grid. Selection callbacks from
 * the adapter and open and close events from the drawer both lead to expandResults and
 * collapseResults, which post their work to the handler created in LoggingFragment. The drawer
 * listeners exist only between onStart and onStop.
 */
package com.zalmetix.library.common.viewmode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zalmetix.library.R;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.ui.IntentExtras;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.view.SlidingDrawer;

public abstract class SearchResultsFragment extends OrderedBroadcastFragment implements MultiSelectAdapter.SelectionCallback, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

	protected SlidingDrawer drawer;
	protected GridView resultsGrid;

	/**
	 * Pixel value of 150 dp, recomputed each time the content view is built.
	 */
	protected int columnWidth;
	private FrameLayout header;
	private View spacer;

	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Inflated without a parent; ActionBarFragment adds the returned view to its pane.
		final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_search_results, null);

		header = (FrameLayout)view.findViewById(R.id.header);
		drawer = (SlidingDrawer)view.findViewById(R.id.drawer);
		resultsGrid = (GridView)view.findViewById(R.id.resultsGrid);
		spacer = view.findViewById(R.id.spacer);

		columnWidth = ViewUtils.dpToPx(getActivity(), 150);

		// With no saved state, state carried in the arguments is used instead, so a newly opened
		// fragment can start with a selection.
		if (savedInstanceState == null && getArguments() != null) {
			savedInstanceState = IntentExtras.getSavedInstanceState(getArguments());
		}

		if (savedInstanceState != null) {
			// The key matches the one written in onSaveInstanceState.
			int[] selection = savedInstanceState.getIntArray("selectedResult");

			if (selection != null && selection.length > 0) {
				getResultsAdapter().select(selection);
			}

			resultsGrid.setNumColumns(IntentExtras.getColumnInfo(savedInstanceState));
			getResultsAdapter().setMultiSelectEnabled(IntentExtras.getMultiSelectActive(savedInstanceState));
		}
		else {
			// AUTO_FIT lets the grid choose its column count from its width.
			resultsGrid.setNumColumns(GridView.AUTO_FIT);
		}
		setupAdapter();

		return view;
	}

	@Override
	public void onDrawerOpened() {
		// Drawer events expand only when something is selected and collapse only when nothing is,
		// so they never contradict the selection state.
		if (getResultsAdapter().getSelectedKeyList().size() > 0) {
			expandResults();
		}
	}

	@Override
	public void onDrawerClosed() {
		if (getResultsAdapter().getSelectedKeyList().size() == 0) {
			collapseResults();
		}
	}

	@Override
	public void onSelectionStarted() {
		expandResults();
	}

	@Override
	public void onSelectionEnded() {
		collapseResults();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MultiSelectAdapter adapter = getResultsAdapter();
		// Reading under the adapter's lock means code that also locks the adapter cannot change
		// the selection while it is copied.
		synchronized (adapter) {
			int[] selectedResults = new int[adapter.getSelectedKeyList().size()];
			for (int i = 0; i < selectedResults.length; ++i) {
				// Boxed keys are copied into a plain array; e.g. selected keys 3 and 7 become {3,
				// 7}.
				selectedResults[i] = adapter.getSelectedKeyList().get(i);
			}
			outState.putIntArray("selectedResult", selectedResults);
			// AUTO_FIT is stored when the grid has not been built.
			IntentExtras.putColumnInfo(outState, resultsGrid != null ? resultsGrid.getNumColumns() : GridView.AUTO_FIT);
			IntentExtras.putMultiSelectActive(outState, getResultsAdapter());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// When the fragment restarts with items still selected, the drawer is reopened.
		if (getResultsAdapter() != null && getResultsAdapter().getSelectedKeyList().size() > 0) {
			expandResults();
		}
		drawer.setOnDrawerOpenListener(this);
		drawer.setOnDrawerCloseListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the listeners stops the drawer from calling back into a stopped fragment.
		drawer.setOnDrawerOpenListener(null);
		drawer.setOnDrawerCloseListener(null);
	}

	protected void setupAdapter() {
		MultiSelectAdapter adapter = getResultsAdapter();

		// Nothing is wired when the subclass has no adapter yet.
		if (adapter == null) {
			return;
		}

		synchronized (SearchResultsFragment.this) {
			if (resultsGrid != null) {
				resultsGrid.setOnItemClickListener(adapter);
				resultsGrid.setOnItemLongClickListener(adapter);
				resultsGrid.setAdapter(adapter);
			}

			adapter.setSelectionCallback(SearchResultsFragment.this);
		}
	}

	public abstract MultiSelectAdapter getResultsAdapter();

	/**
	 * Opens the {@link #drawer}, first sizing the {@link #spacer} to the
	 * height of the drawer content. Undone by {@link #collapseResults()}.
	 */
	protected void expandResults() {
		// The isOpened test runs at call time, not when the runnable runs, so two quick calls can
		// both post an open.
		if (drawer.isOpened() == false) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int contentHeight = drawer.getContent().getHeight();

					if (spacer != null) {
						// The spacer takes the drawer content's height; e.g. 300 px of content
						// gives a spacer 0 wide and 300 tall.
						spacer.setLayoutParams(new LinearLayout.LayoutParams(0, contentHeight));
					}

					drawer.open();
				}
			});
		}
	}

	/**
	 * Resets the {@link #spacer} height and closes the {@link #drawer}. See
	 * {@link #expandResults()}.
	 */
	protected void collapseResults() {
		if (drawer.isOpened()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (spacer != null) {
						spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
					}

					drawer.close();
				}
			});
		}
	}
}
