/*
 * Base fragment whose lifecycle overrides each call super and, when Log reports logging as
 * enabled, write one debug line under the subclass's simple name. It also tells subclasses when a
 * layout pass has finished: onCreate, onCreateView and onOrientationChanged each register a
 * one-shot global layout listener on the activity's content view, and that listener posts
 * onLayoutFinished to the Handler built in onCreate. onCreate must therefore run before any of
 * these listeners fires. The orientation is tracked across configuration changes so that only real
 * rotations reach onOrientationChanged.
 */
package com.zalmetix.library.common.viewmode;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zalmetix.decatur.log.Log;

/**
 * Logs each lifecycle step when logging is enabled and reports the first layout and orientation
 * changes through onLayoutFinished and onOrientationChanged.
 */
public abstract class LoggingFragment extends Fragment {
	/**
	 * Taken from the runtime class, so each subclass logs under its own name.
	 */
	private String tag = this.getClass().getSimpleName();
	/**
	 * Orientation recorded in onCreate and updated only when a configuration change alters it.
	 */
	private int lastOrientation;
	/**
	 * Created in onCreate, so it posts to the looper of the thread that ran onCreate; subclasses
	 * can reach it because it is public.
	 */
	public Handler handler;

	/**
	 * Skips registration when the fragment is not added, because getActivity would not supply a
	 * content view.
	 */
	private void awaitLayout(final Bundle savedInstanceState) {
		if (isAdded()) {
			final View content = getActivity().findViewById(android.R.id.content);

			content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first call, so each registration yields
					// one onLayoutFinished and later layout passes do not repeat it.
					content.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					// Posting runs the hook after the current layout dispatch has returned, not
					// inside it.
					handler.post(new Runnable() {
						@Override
						public void run() {
							onLayoutFinished(savedInstanceState);
						}
					});
				}
			});
		}
	}

	/**
	 * onCreate and onCreateView both register a listener, and both can fire on the same first
	 * layout, so overrides may be called more than once and should tolerate repeats.
	 */
	protected void onLayoutFinished(Bundle savedInstanceState) {
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onLayoutFinished()");
		}
	}

	public void onOrientationChanged(int newOrientation) {
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onOrientationChanged(" + newOrientation + ")");
		}
		// After a rotation the next completed layout reports onLayoutFinished with a null bundle.
		awaitLayout(null);
	}

	public boolean onBack() {
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onBack()");
		}
		return false;
	}

	public String getLogTag() {
		return tag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onActivityCreated() with Activity " + getActivity().getClass().getSimpleName());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onActivityResult(" + requestCode + ", " + resultCode + ", " + intent + ")");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onAttach() to " + context.getClass().getSimpleName());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onConfigurationChanged(" + newConfig + ")");
		}

		// The log line is written before super runs, unlike the other overrides.
		super.onConfigurationChanged(newConfig);

		// Current resources are compared rather than newConfig; e.g. going from portrait (1) to
		// landscape (2) stores 2 and calls onOrientationChanged(2), while a later change that
		// keeps 2 calls nothing.
		if (lastOrientation != getResources().getConfiguration().orientation) {
			lastOrientation = getResources().getConfiguration().orientation;
			onOrientationChanged(getResources().getConfiguration().orientation);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onCreate()");
		}

		// The handler has to exist before awaitLayout, because the listener posts to it.
		handler = new Handler();
		lastOrientation = getResources().getConfiguration().orientation;

		awaitLayout(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onCreateView(inflater, container, " + savedInstanceState + ")");
		}

		awaitLayout(savedInstanceState);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onDestroy()");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onDestroyView()");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onDetach()");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onPause()");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onResume()");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onSaveInstanceState()");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onStart()");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (Log.isLoggingEnabled()) {
			Log.d(getLogTag(), "onStop()");
		}
	}
}
