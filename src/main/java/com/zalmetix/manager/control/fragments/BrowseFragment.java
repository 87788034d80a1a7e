/*
 * Shows the browse list (list type 3) with a search box in the action bar. Search start and finish
 * events are posted through the handler to show or hide a progress spinner. When a search finishes
 * or is cancelled and exactly one client is listed, the view switches to thumbnails. Between
 * onStart and onStop a listener on the manager list turns every add, remove or update into a full
 * refresh on the UI thread. If the core is missing while the action bar is built, the activity is
 * finished.
 */
package com.zalmetix.manager.control.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarSearchItem;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.manager.control.adapter.ClientListHost;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

public class BrowseFragment extends ClientResultsFragment {
	
	/**
	 * Found in createContentView, and used by the search callbacks, so those callbacks assume the
	 * content view already exists.
	 */
	ProgressBar searchProgress;

	public ActionBarSearchItem searchTask;

	/**
	 * Added to the browse list in onStart and removed in onStop.
	 */
	private CoreList.ListListenable listListener = new CoreList.ListListenable() {
		
		@Override
		public void listUpdated(int start, int count) {
			// The start and count are ignored, so any change, even a one-item update, refreshes
			// the whole view.
			getViewController().notifyChangedOnUiThread();
		}
		
		@Override
		public void listItemRemoved(int index, int count) {
			getViewController().notifyChangedOnUiThread();
		}
		
		@Override
		public void listItemAdded(int index, int count) {
			getViewController().notifyChangedOnUiThread();
		}
	};

	@Override
	public void applyDefaultView() {
		showListView();
	}

	@Override
	protected int getListType() {
		return 3;
	}

	/**
	 * This value is passed to the search item and compared again in onSearchStart, so only a
	 * search built from the same JSON shows this fragment's spinner.
	 */
	public String getSearchJson() {
		return "";
	}
	
	/**
	 * A count of exactly 1, such as a search with one hit, switches to thumbnails; 0 or 2 or more
	 * leave the view as it is.
	 */
	final void autoSelectSingle() {
		if (((ClientListHost) getViewController()).getCount() == 1) {
			showThumbnailView();
		}
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		// The layout comes from the base class, and the lookup below expects it to contain
		// R.id.searchProgress.
		ViewGroup root = (ViewGroup) super.createContentView(inflater, savedInstanceState);
		
		searchProgress = (ProgressBar) root.findViewById(R.id.searchProgress);
		
		return root;
	}
	
	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);
		
		try {
			searchTask = new ActionBarSearchItem(NativeService.getCore(), getSearchJson());
			searchTask.setSearchStateListener(searchTask.new SearchStateHandler() {

				@Override
				public void onSearchFinished() {
					super.onSearchFinished();
					
					// Posted through the handler so the spinner and the view switch are changed on
					// the handler's thread, not the callback's.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							searchProgress.setVisibility(View.GONE);
							
							autoSelectSingle();
						}
					});
					
				}

				@Override
				public void onSearchStart() {
					super.onSearchStart();
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Make sure this search applies here
							if (getSearchJson().equals(searchTask.getSearchJson())) {
								searchProgress.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				
			});
			// Cancel handling matches the finish case but runs directly in the callback, without a
			// handler post.
			searchTask.setCancelListener(new ActionBarSearchItem.OnSearchCancelListener() {

				@Override
				public void onSearchCancel() {
					searchProgress.setVisibility(View.GONE);
					
					autoSelectSingle();
				}
				
			});
			searchTask.setSearchRequestListener(new ActionBarSearchItem.OnSearchRequestListener() {

				@Override
				public void onSearchRequested() {
					
					// Clearing the selection before a new search is skipped when no view
					// controller exists yet.
					if (null != getViewController()) {
						getViewController().clearSelection();
					}
				}
				
			});
			
			actionBar.addRightItem(searchTask);
		} catch (CoreMissingException e) {
			// Without the core no search item can be built, so the activity is closed; the
			// large-screen title code below still runs.
			getActivity().finish();
		}
		
		/*
		 * Use the action bar title in large screens
		 */
		
		if (ViewUtils.isLargeScreen(getActivity())) {
			actionBar.setTitle(getActivity().getResources().getString(R.string.browse));
			actionBar.useEmbeddedTitle();
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();

		// With no view controller the listener is not added, and onStop makes the same check, so
		// adding and removing stay paired.
		if (null == getViewController()) {
			return;
		}
		
		((ClientListHost) getViewController()).getManagerList().addListener(listListener);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (null == getViewController()) {
			return;
		}
		
		((ClientListHost) getViewController()).getManagerList().removeListener(listListener);
	}

}
