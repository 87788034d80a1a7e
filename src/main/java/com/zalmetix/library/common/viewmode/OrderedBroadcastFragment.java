/*
 * Routes in-app navigation requests as ordered broadcasts among resumed fragments. send and
 * sendWithCallback pack a target activity, an action and a finish flag into extras and broadcast
 * them, limited to this app's package, under an action string made unique by a random UUID each
 * time the class loads. Each resumed instance registers a receiver at priority 10 and unregisters
 * it in onPause; the first instance whose handleBroadcast returns true cancels the result and
 * aborts the broadcast, and otherwise the final receiver acts. Requests that cannot be completed
 * yet are parked in the static pendingIntent, and the next instance to resume replays them. When
 * the static listener is set, it is told about every instance that is created.
 */
package com.zalmetix.library.common.viewmode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.UUID;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.activity.DialogActivityNonDismissable;
import com.zalmetix.library.common.ui.IntentExtras;

public abstract class OrderedBroadcastFragment extends ActionBarFragment {
	
	/**
	 * Type of the static listener; onCreate reports each new instance to it.
	 */
	public interface FragmentCreatedListener {
		public void onFragmentCreated(OrderedBroadcastFragment fragment);
	}
	
	/**
	 * Static, so one listener serves all instances, and it stays set until someone clears it.
	 */
	public static FragmentCreatedListener listener;
	/**
	 * Shared by all instances; relaunchApp and handleBroadcast set it, and the next onResume
	 * consumes it.
	 */
	public static Intent pendingIntent;

	private static String broadcastAction = "ORDERED_BROADCAST_RECEIVER." + UUID.randomUUID().toString();

	/**
	 * Passes no callback, so when no fragment handles the request and no onResultReceiver is
	 * given, the app is relaunched.
	 */
	public static void send(final Context context, final String activityName, final String action, final boolean finishCurrentFragment, final Bundle intentExtras, final BroadcastReceiver onResultReceiver) {
		sendWithCallback(context, activityName, action, finishCurrentFragment, intentExtras, onResultReceiver, null);
	}

	/**
	 * Fragments registered in onResume get the broadcast first; the final receiver runs last and
	 * opens the app unless one of them set RESULT_CANCELED. That is onResultReceiver when one is
	 * given, else the receiver here, which runs the callback or relaunches the app.
	 */
	public static void sendWithCallback(final Context context, final String activityName, final String action, final boolean finishCurrentFragment, final Bundle intentExtras, final BroadcastReceiver onResultReceiver, final Runnable callback) {
		Intent intent = new Intent(broadcastAction);
		// Restricting the package keeps delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());

		IntentExtras.putAction(intentExtras, action);
		IntentExtras.putActivity(intentExtras, activityName);
		IntentExtras.putRestart(intentExtras, finishCurrentFragment);

		intent.putExtras(intentExtras);
		
		// The initial code is RESULT_OK, so the final receiver sees RESULT_CANCELED only when a
		// fragment set it.
		context.sendOrderedBroadcast(intent, null, onResultReceiver != null ? onResultReceiver : new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// RESULT_CANCELED means a registered fragment has handled the broadcast
				if (getResultCode() == Activity.RESULT_CANCELED) {
					return;
				}
				
				if (callback != null) {
					callback.run();
				}
				else {
					relaunchApp(ctx, intent, true);
				}
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	/**
	 * Stores the intent so that the first fragment to resume after the launch replays it through
	 * onResume.
	 */
	private static void relaunchApp(Context context, Intent intent, boolean returnToSecurity) {
		OrderedBroadcastFragment.pendingIntent = intent;

		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		
		if (returnToSecurity) {
			// NEW_TASK is required to start an activity from a non-activity context such as a
			// receiver's, and CLEAR_TOP removes activities stacked above an existing launch
			// activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		context.startActivity(i);
	}

	/**
	 * Registered only between onResume and onPause, so only resumed fragments take part.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String activity = IntentExtras.getActivityValue(intent.getExtras());
			final String action = IntentExtras.getActionValue(intent.getExtras());
			final boolean finishCurrentFragment = IntentExtras.getRestartValue(intent.getExtras());
			
			if (handleBroadcast(intent, activity, action, finishCurrentFragment)) {
				// abortBroadcast keeps lower-priority receivers from seeing it, but the final
				// receiver still runs, so the RESULT_CANCELED code is what stops it.
				setResultCode(Activity.RESULT_CANCELED);
				abortBroadcast();
			}
		}
	};
	
	/**
	 * Volatile because the main thread sets it while the dialog thread polls it.
	 */
	private volatile boolean layoutFinished;

	@Override
	protected void onLayoutFinished(Bundle savedInstanceState) {
		super.onLayoutFinished(savedInstanceState);
		
		layoutFinished = true;
	}

	/**
	 * Returns true when the request is handled here, which stops the broadcast, and false to let
	 * it continue. A named activity is started by class name; an action equal to this class's
	 * canonical name is handled here, optionally with a dialog; any other non-empty action is
	 * shown through the host's showFragment. For example, "a.B|c" on a fragment of class a.B
	 * returns true and later opens dialog action c. The finish flag is then applied, except on the
	 * own-class path, which has already returned.
	 */
	protected boolean handleBroadcast(final Intent result, final String activity, final String action, final boolean finishCurrentFragment) {
		synchronized (OrderedBroadcastFragment.this) {
			String targetActivity = activity != null ? activity : "";
			String fullAction = action != null ? action : "";
			String targetAction = fullAction;

			// An action of the form "target|dialog" also names a dialog to show afterwards
			String pendingAction = "";
			if (fullAction.contains("|")) {
				pendingAction = fullAction.split("\\|")[1];
				targetAction = fullAction.split("\\|")[0];
			}
			
			if (targetActivity.equals("") == false) {
				try {
					// The name must be fully qualified; an unknown class is only logged, and the
					// finish-flag step still runs.
					Intent intent = new Intent(getActivity(), Class.forName(targetActivity));
					intent.setAction(fullAction);
					Bundle bundle = new Bundle();

					// Forwards the broadcast's extras, or an empty bundle when it carries none.
					intent.putExtras(result != null && result.getExtras() != null ? result.getExtras() : bundle);

					startActivity(intent);
				} catch (ClassNotFoundException e) {
					Log.e(e);
				}
			}
			else {
				if (targetAction.equals(getClass().getCanonicalName())) {
					if (pendingAction != null && pendingAction.equals("") == false) {
						final String dialogAction = pendingAction;
						final Activity host = getActivity();
						// The dialog waits on a background thread until this fragment's first
						// layout has completed, polling every 100 ms; it gives up once the fragment
						// is detached or the thread is interrupted.
						new Thread() {
							@Override
							public void run() {
								while (layoutFinished == false) {
									if (getActivity() == null) return;
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										Log.e(e);
										return;
									}
								}

								// host is captured before the thread starts, so the dialog is
								// launched on the activity that received the request.
								Intent intent = new Intent(host, DialogActivityNonDismissable.class);
								intent.setAction(dialogAction);
								intent.putExtras(result.getExtras());
								host.startActivity(intent);
							}
						}.start();
					}

					return true;
				}
				else if (targetAction.equals("") == false) {
					// A dialog host closes itself and returns false, so the broadcast moves on to
					// the next registered fragment.
					if ((getActivity() instanceof DialogActivity)) {
						getActivity().finish();
						return false;
					}
					else {
						Bundle b = new Bundle();
						if (result != null && result.getExtras() != null) {
							b = result.getExtras();
						}

						if (pendingAction.equals("") == false) {
							// Parks the whole request so that the fragment resuming next replays
							// it; if that fragment's class matches the target, it opens the
							// dialog.
							pendingIntent = result;
						}

						((BaseActionActivity)getActivity()).showFragment(targetAction, b);
					}
				}
			}

			// Finishing the host returns false, so the broadcast keeps going to other receivers.
			if (finishCurrentFragment) {
				if (getActivity().isFinishing() == false) {
					getActivity().finish();
				}
				
				return false;
			}
			else {
				return true;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (listener != null) {
			listener.onFragmentCreated(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and that failure is ignored here.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(broadcastAction);
		// Priority 10 places these receivers ahead of default-priority ones; the final receiver
		// always runs last regardless.
		intentFilter.setPriority(10);
		getActivity().registerReceiver(receiver, intentFilter);

		if (pendingIntent != null) {
			final String activity = IntentExtras.getActivityValue(pendingIntent.getExtras());
			final String action = IntentExtras.getActionValue(pendingIntent.getExtras());
			final boolean finishCurrentFragment = IntentExtras.getRestartValue(pendingIntent.getExtras());
			final Intent replayed = pendingIntent;

			// Cleared before use so a later resume does not replay it, while an intent the replay
			// parks again for the next fragment stays.
			pendingIntent = null;
			handleBroadcast(replayed, activity, action, finishCurrentFragment);
		}
	}
}
