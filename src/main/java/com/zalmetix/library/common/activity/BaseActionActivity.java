/*
 * Base for activities whose content is a fragment chosen by an action string. A new intent that
 * carries an action through IntentExtras is held in pendingAction and pendingExtras, then handed
 * to showFragment on the following onResume, and a "BACK" extra is stored for the subclass's
 * onBack. The back key and activity results are routed to subclass hooks, and results go first to
 * an optional ActivityResultHandler.
 */
package com.zalmetix.library.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.zalmetix.library.common.ui.IntentExtras;
import com.zalmetix.library.common.viewmode.LoggingFragment;

public abstract class BaseActionActivity extends ActiveActivity
{

	/**
	 * Never null, because only a non-null action is assigned; the empty string means nothing is
	 * pending.
	 */
	public String pendingAction = "";
	public Bundle pendingExtras = null;
	/**
	 * Static, so a back action set by one activity's intent is seen and cleared by whichever
	 * subclass instance handles back next.
	 */
	protected static String backAction = "";
	protected Handler handler;
	public ActivityResultHandler resultHandler;

	public void showFragmentWithHandler(String action, Bundle extras, ActivityResultHandler handler)
	{
		resultHandler = handler;
		showFragment(action, extras);
	}


	public abstract LoggingFragment getContentFragment();

	public abstract void showFragment(String action, Bundle extras);

	public abstract void onBack();

	protected void onContentReady(Bundle savedInstanceState)
	{
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A handler that returns true consumes the result, and it is not cleared here. Otherwise
		// the content fragment receives it, so getContentFragment must not return null at this
		// point.
		if(resultHandler != null && resultHandler.handleResult(requestCode, resultCode, data)) return;
		getContentFragment().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new Handler();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ViewTreeObserver vto = findViewById(android.R.id.content).getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				//noinspection deprecation
				findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// The listener was removed on the first layout, so onContentReady runs once;
				// runOnUiThread runs the task at once because layout callbacks already arrive on
				// the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onContentReady(savedInstanceState);
					}
				});
			}
		});
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		if (intent.getExtras() != null)
		{
			if (IntentExtras.getActionValue(intent.getExtras()) != null)
			{
				pendingAction = IntentExtras.getActionValue(intent.getExtras());
				pendingExtras = intent.getExtras();
			}
			if (intent.getExtras().containsKey("BACK")) backAction = intent.getExtras().getString("BACK");
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// onNewIntent runs before onResume, so an action delivered to a running activity is shown
		// here and then cleared so that it shows only once.
		if (!pendingAction.equals(""))
		{
			showFragment(pendingAction, pendingExtras);
			pendingExtras = null;
			pendingAction = "";
		}
	}


	public interface ActivityResultHandler
	{
		boolean handleResult(int requestCode, int resultCode, Intent data);
	}
}
