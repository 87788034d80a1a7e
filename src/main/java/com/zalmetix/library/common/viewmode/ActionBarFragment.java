/*
 * Builds a fragment's screen from one shared layout that has an action bar slot, a content pane
 * and an optional sliding overflow panel, and lets subclasses fill each part through hook methods.
 * onCreateView inflates the layout and then calls the hooks in a fixed order: populateActionBar,
 * creation of the action bar view, onCreateActionBarView, the content hooks, and finally the panel
 * content and handle. A subclass that overrides populateActionBar or onCreateActionBarView must
 * call super, because onCreateView checks the flags those methods set and throws if one is unset.
 * Between steps the build stops early and returns the partly filled layout once the host activity
 * is finishing. The overflowDrawer found during inflation is shared by openDrawer, toggleDrawer
 * and closeDrawer, which do nothing when it is null.
 */
package com.zalmetix.library.common.viewmode;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalmetix.library.R;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.view.SlidingDrawer;

public abstract class ActionBarFragment extends LoggingFragment {

	private SlidingDrawer overflowDrawer;
	protected FrameLayout actionBarContainer;
	private ActionBar actionBarController;

	/**
	 * Ready-made listener for an action bar button: it hides the keyboard and passes the back
	 * action to the host, which must be a BaseActionActivity or the cast throws.
	 */
	protected View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyboard();
			((BaseActionActivity)getHostActivity()).onBack();
		}
	};
	
	/**
	 * Only the base hook implementations set these flags, and onCreateView reads them to prove
	 * that overriding subclasses called super.
	 */
	private boolean populateCalled = false;
	private boolean actionBarViewCreated = false;
	
	protected void populateActionBar(ActionBar actionBar) {
		populateCalled = true;
	}

	protected void onCreateActionBarView(ActionBar actionBar) {
		actionBarViewCreated = true;
	}

	/**
	 * If this returns null, onCreateView asks createFallbackContent instead, passing it the
	 * container as well.
	 */
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		return null;
	}
	
	protected View createFallbackContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	
	/**
	 * If this returns null, the whole overflow drawer is hidden and createPanelHandle is never
	 * called.
	 */
	protected View createPanelContent(LayoutInflater inflater, Bundle savedInstanceState) {
		return null;
	}

	protected View createPanelHandle(LayoutInflater inflater, Bundle savedInstanceState) {
		return null;
	}
	
	protected void hideKeyboard() {
		ViewUtils.hideKeyboard(getHostActivity());
	}

	protected void dismissActionBar() {
		hideKeyboard();
		((BaseActionActivity)getHostActivity()).onBack();
	}
	
	/**
	 * When this is false, the action bar view is still created, but its container is set to GONE
	 * and the view is never attached.
	 */
	protected boolean isActionBarVisible() {
		return true;
	}

	public void openDrawer() {
		if (overflowDrawer != null) {
			overflowDrawer.open();
		}
	}

	public void toggleDrawer() {
		if (overflowDrawer != null) {
			if (overflowDrawer.isOpened()==false) {
				openDrawer();
			}
			else {
				closeDrawer();
			}
		}
	}

	public void closeDrawer() {
		if (overflowDrawer != null) {
			overflowDrawer.close();
		}
	}

	public boolean isDrawerOpen() {
		return overflowDrawer.isOpened();
	}

	/**
	 * Replaces the logging version in LoggingFragment with a plain false, so back presses are not
	 * logged for these fragments.
	 */
	@Override
	public boolean onBack() {
		return false;
	}
	
	public FragmentActivity getHostActivity() {
		return getActivity();
	}
	
	public Resources getAppResources() {
		return getResources();
	}
	
	public View getActionBarContainer() {
		return actionBarContainer;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Called for LoggingFragment's logging and its first-layout listener; the view it returns
		// is discarded.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// With attachToRoot false, container only supplies layout params; the fragment machinery
		// attaches the returned view.
		final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_content, container, false);
		final FrameLayout pane;
		final FrameLayout panelContentContainer;
		final FrameLayout panelHandleContainer;
		
		overflowDrawer =  (com.zalmetix.library.view.SlidingDrawer)view.findViewById(R.id.overflowPanel);
		actionBarContainer = (FrameLayout)view.findViewById(R.id.actionBar);
		pane = (FrameLayout)view.findViewById(R.id.pane);
		panelContentContainer = (FrameLayout)view.findViewById(R.id.panelContent);
		panelHandleContainer = (FrameLayout)view.findViewById(R.id.panelHandle);
		
		actionBarController = new ActionBar();

		populateActionBar(actionBarController);
		
		if (populateCalled == false) {
			throw new RuntimeException("Super not called - populateActionBar()");
		}
		
		// Each of these checks returns the layout built so far, so no further hooks run once the
		// activity is finishing.
		if (getActivity() != null && getActivity().isFinishing()) {
			return view;
		}
		
		// Created without a parent; it is added to actionBarContainer below with MATCH_PARENT
		// params only when isActionBarVisible is true.
		View actionBarView = actionBarController.createView(getHostActivity(), inflater, null, savedInstanceState);
		
		if (getActivity() != null && getActivity().isFinishing()) {
			return view;
		}
		
		onCreateActionBarView(actionBarController);

		if (actionBarViewCreated == false) {
			throw new RuntimeException("Super not called - onCreateActionBarView()");
		}
		
		if (getActivity() != null && getActivity().isFinishing()) {
			return view;
		}
		
		View contentView = createContentView(inflater, savedInstanceState);
		
		if (contentView == null) {
			contentView = createFallbackContent(inflater, container, savedInstanceState);
		}
		
		if (getActivity() != null && getActivity().isFinishing()) {
			return view;
		}
		
		if (isActionBarVisible()==false) {
			actionBarContainer.setVisibility(View.GONE);
		}
		else {
			actionBarContainer.addView(actionBarView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		
		pane.addView(contentView);
		
		// The handle is asked for only when there is panel content to sit under it.
		View contentPanel = createPanelContent(inflater, savedInstanceState);
		if (contentPanel != null) {
			panelContentContainer.addView(contentPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			View panelHandle = createPanelHandle(inflater, savedInstanceState);
			if (panelHandle != null) {
				panelHandleContainer.addView(panelHandle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}
		else {
			overflowDrawer.setVisibility(View.GONE);
		}
		
		if (getActivity() != null && getActivity().isFinishing()) {
			return view;
		}
		
		// While the drawer is open, a touch on it closes the drawer and is consumed; while it is
		// closed, returning false lets the touch reach other views.
		overflowDrawer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motion) {
				
				if (overflowDrawer.isOpened()) {
					closeDrawer();
					return true;
				}
				else {
					return false;
				}
			}
		});

		// A tap anywhere in the panel content area also closes the drawer.
		panelContentContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeDrawer();
			}
		});

		return view;
	}
}
