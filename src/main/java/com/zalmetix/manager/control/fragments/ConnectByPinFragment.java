/*
 * Connects to a client by PIN in one of two ways: this device generates a PIN and waits for the
 * remote side, or the user enters a PIN from a dialog. Both paths end in a resolving query whose
 * onResolved builds a Client and connects it. The generator, resolver and client live in static
 * fields, so the flow survives fragment recreation. onStart and onStop attach and detach the
 * listeners, and onResume redraws the UI from whichever field is set. After a connection,
 * ConnectWaitThread waits three seconds, opens the active list, then clears the static state;
 * failure or cancelling clears it too.
 */
package com.zalmetix.manager.control.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.decatur.object.PinAbstractQuery;
import com.zalmetix.decatur.object.PinGeneratingQuery;
import com.zalmetix.decatur.object.PinResolvingQuery;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.ui.SnackbarUtils;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.activity.PinEntryDialogActivity;
import com.zalmetix.manager.control.dialogs.PinEntryFragment;
import com.zalmetix.manager.control.dialogs.UsernamePasswordDialog;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.view.StatusBarViewWidget;

/**
 * Entrance point for connecting to clients by PIN code.
 */
public class ConnectByPinFragment extends BaseConnectFragment {
	
	/*
	 * Static so that the PIN queries and the client outlive a single fragment instance.
	 */
	public static PinGeneratingQuery pinGenerator;
	/**
	 * Non-null only while a resolve is running; it is nulled on success, failure and cancel.
	 */
	public static PinResolvingQuery pinResolver;
	/**
	 * The resolved client; onResume checks it before the resolver and the generator.
	 */
	private static Client client;

	/**
	 * Built in resolvePin with the PIN filled in, so the failure callback can show which PIN was
	 * not found.
	 */
	private String notFoundMessage;

	/**
	 * Started by onConnected and interrupted by onConnectionFailed, so a late failure stops the
	 * pending switch to the active list.
	 */
	private ConnectWaitThread waitThread;

	private View clientStatusView;
	private StatusBarViewWidget statusBar;

	private ScrollView scrollView;

	private View progressContainer;
	private ProgressBar progressBar;
	private TextView statusText;
	private Button cancelButton;


	/**
	 * Installed as connectStatus in createContentView. A successful connect starts the
	 * three-second wait; a failure stops it, drops all static PIN state and unregisters itself.
	 */
	private Session.ConnectStatusListenable connectListener = new Session.ConnectStatusListenable() {

		@Override
		public void onConnected(Session session, int sessionToken) {
			// The lock is this listener object, so starting a wait thread and interrupting it
			// cannot interleave between the two callbacks.
			synchronized (this) {
				waitThread = new ConnectWaitThread(session);
				waitThread.start();
			}
		}

		@Override
		public void onConnectionFailed(Session session, int ackRejectReason) {
			synchronized (this) {
				if (null != waitThread) {
					waitThread.interrupt();
				}

				pinGenerator = null;
				pinResolver = null;
				client = null;
				session.removeListener(this);
			}
		}
	};

	/**
	 * On success the PIN is shown and an outbound resolve starts with the generator's own PIN, so
	 * the resolver finds the client that enters this code.
	 */
	private PinAbstractQuery.PinListener pinGenerateListener = new PinAbstractQuery.PinListener() {
		@Override
		public void onGenerated(String pinCode) {
			showPinCode();
			// Start the PIN resolver once the PIN has been generated
			resolvePin(pinGenerator.getPin(), true);
		}

		@Override
		public void onPinFailed() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					statusText.setText(getResources().getString(R.string.noResponseFromPinServer));
					progressBar.setVisibility(View.GONE);

					// The generator is dropped without being cancelled; once both queries are
					// null, generatePin and enterPin accept a new request.
					if (null != pinGenerator) {
						pinGenerator = null;
					}
					
					updatePinNotification();
				}
			});
		}
	};

	private PinAbstractQuery.PinListener pinResolveListener = new PinAbstractQuery.PinListener() {

		@Override
		public void onPinFailed() {
			Log.d("PinConnectFragment", "onPinResolveFailed");

			handler.post(new Runnable() {
				@Override
				public void run() {
					// Display that the client could not be found
					statusText.setText(notFoundMessage);
					progressBar.setVisibility(View.GONE);

					// The resolver is cancelled and nulled so the user can enter or generate
					// another PIN.
					if (null != pinResolver) {
						pinResolver.cancel();
						pinResolver = null;
					}
				}
			});
		}

		@Override
		public void onResolved(final String name, final String address, final boolean secure, final String hash, final String version) {
			try {
				// The client is built off the handler from the resolved fields; if the core is
				// missing, nothing is shown and the resolver field is left as it is.
				final Client resolved = new Client(NativeService.getCore(), name, address, secure, hash, version);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Immediately display the client and start the connection
						progressContainer.setVisibility(View.GONE);

						// Stored in the static field before connecting, so a later fragment
						// instance can attach connectStatus in onStart.
						client = resolved;
						try {
							client.addListener(connectStatus);
							// This second listener only registers a cancel callback when
							// authentication is asked for; cancelling drops both queries and the
							// client, like cancelPin, and hides the client status.
							client.addListener(new Session.ConnectStatusListenable() {
								@Override
								public void onAuthenticationRequired(Session session, int flags) {

									// If authentication is cancelled, drop this client and any PIN queries
									UsernamePasswordDialog.setCancelCallback(new UsernamePasswordDialog.CancelCallback() {
										@Override
										public void onCancel() {

											if (null != pinGenerator) {
												pinGenerator.setListener(null);
												pinGenerator.cancel();
												pinGenerator = null;
											}

											if (null != pinResolver) {
												pinResolver.setListener(null);
												pinResolver.cancel();
												pinResolver = null;
											}

											client = null;
											clientStatusView.setVisibility(View.GONE);
											updatePinNotification();
										}
									});
								}
							});

							client.connect(false);
						} catch (CoreMissingException e) {
							Log.e(e);
						}

						showClientStatus();

						// Only the resolver is cleared here; in the outbound case the generator
						// stays set until the wait thread or a failure clears it.
						pinResolver = null;
					}
				});
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
	};

	private Configuration configuration = null;

	/**
	 * The message is formatted before posting; the posted code shows the spinner, hides the client
	 * status and scrolls down by the container's height once it has been laid out.
	 */
	private void showSearchingForPin(String pin) {
		final String title = String.format(getResources().getString(R.string.searchingFoRemoteComputerWithPinCodeS), pin);
		handler.post(new Runnable() {
			@Override
			public void run() {
				statusText.setText(title);
				progressBar.setVisibility(View.VISIBLE);
				progressContainer.setVisibility(View.VISIBLE);
				progressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself on the first layout pass, so the scroll
						// happens once per call.
						progressContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						scrollView.smoothScrollBy(0, progressContainer.getHeight());
					}
				});


				clientStatusView.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Start searching for a PIN
	 *
	 * @param outbound
	 * 		true when resolving a PIN generated by this device
	 */
	private void resolvePin(String pin, boolean outbound) {
		// Find the client associated with this PIN

		try {
			// The resource is a format string; the PIN is put in its placeholder on the next line.
			notFoundMessage = getResources().getString(R.string.remoteComputerWithPinCodeSNotFound);
			notFoundMessage = String.format(notFoundMessage, pin);
			// The query gets pinResolveListener in its constructor and reports through it; no
			// separate start call is made here.
			pinResolver = new PinResolvingQuery(NativeService.getCore(), pin, outbound, pinResolveListener);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	private void generatePin() {

		// A blank PIN server setting blocks both PIN flows and offers a way to the settings
		// instead.
		if (configuration.getPinServer().equals("")) {
			showPinServerMissing();
			return;
		}

		// Only one PIN flow can run at a time: the click is ignored while a generator or resolver
		// exists.
		if (pinGenerator == null && pinResolver == null) {
			try {
				pinGenerator = new PinGeneratingQuery(NativeService.getCore(), pinGenerateListener);
				showCreatingPin();
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
	}
	
	private void enterPin() {
		
		if (configuration.getPinServer().equals("")) {
			showPinServerMissing();
			return;
		}
		
		if (pinGenerator == null && pinResolver == null) {

			Intent intent = new Intent(getActivity(), PinEntryDialogActivity.class);
			intent.setAction(PinEntryFragment.class.getCanonicalName());
			// Request code 2 is what onActivityResult checks to pick up the entered PIN.
			getActivity().startActivityForResult(intent, 2);
		}
	}

	/**
	 * Listeners are cleared before cancelling, so a cancelled query can no longer update this
	 * fragment.
	 */
	private void cancelPin() {
		if (null != pinGenerator) {
			pinGenerator.setListener(null);
			pinGenerator.cancel();
			pinGenerator = null;
		}

		if (null != pinResolver) {
			pinResolver.setListener(null);
			pinResolver.cancel();
			pinResolver = null;
		}

		progressContainer.setVisibility(View.GONE);
		updatePinNotification();
	}

	private void showCreatingPin() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				statusText.setText(getResources().getString(R.string.creatingAUniquePinCode));
				progressBar.setVisibility(View.VISIBLE);
				progressContainer.setVisibility(View.VISIBLE);
				progressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						progressContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						scrollView.smoothScrollBy(0, progressContainer.getHeight());
					}
				});

				clientStatusView.setVisibility(View.GONE);
			}
		});

	}

	private void showPinCode() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reads the PIN from the static generator when the post runs, not from the value
				// given to onGenerated.
				String text = String.format(getResources().getString(R.string.pleaseAskTheEndUserToEnterSToInitiateTheConnection), pinGenerator.getPin());
				statusText.setText(text);
				
				updatePinNotification();
			}
		});
	}

	private void showClientStatus() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				// The client may have been cleared between posting and running, for example by a
				// connection failure, so nothing is shown then.
				if (client == null) {
					return;
				}
				
				statusBar.setClient(client);
				
				clientStatusView.setVisibility(View.VISIBLE);
				clientStatusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						clientStatusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						scrollView.smoothScrollBy(0, clientStatusView.getHeight());
					}
				});
				
			}
		});

	}

	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {

		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_connect_by_pin, null);

		clientStatusView = root.findViewById(R.id.clientStatusContainer);
		statusBar = (StatusBarViewWidget) root.findViewById(R.id.clientStatus);

		scrollView = (ScrollView) root.findViewById(R.id.scrollView);
		progressContainer = scrollView.findViewById(R.id.progressContainer);
		progressBar = (ProgressBar) progressContainer.findViewById(R.id.progressBar);
		statusText = (TextView) progressContainer.findViewById(R.id.title);
		cancelButton = (Button) progressContainer.findViewById(R.id.cancelButton);

		final View enter = root.findViewById(R.id.enter);
		final View generate = root.findViewById(R.id.generate);

		// generatePin and enterPin read this configuration. If the core is missing, the activity
		// finishes and the button listeners are never set.
		try {
			configuration = Configuration.getInstance(NativeService.getCore());
		} catch (CoreMissingException e) {
			Log.e(e);
			getActivity().finish();
			return root;
		}

		generate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				generatePin();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelPin();
			}
		});

		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterPin();
			}
		});

		// onStart, onStop and onResume all use connectStatus, so they rely on this assignment
		// having run.
		connectStatus = connectListener;
		
		return root;
	}

	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);

		ViewerLauncher.addToggleMenuItem(getActivity(), actionBar);
		actionBar.useEmbeddedTitle();
		actionBar.setTitle(getActivity().getResources().getString(R.string.connectByPin));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an accepted result from the PIN entry dialog started by enterPin begins an inbound
		// resolve.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			String pinCodeString = ArgumentBundles.getStringValue(data);
			showSearchingForPin(pinCodeString);
			resolvePin(pinCodeString, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws the screen in priority order: connected client, then running resolve, then
		// generator; a generator with no PIN yet is still creating one.
		if (client != null) {
			showClientStatus();
		} else if (pinResolver != null) {
			showSearchingForPin(pinResolver.getPin());
		} else if (pinGenerator != null) {
			if (pinGenerator.getPin() == null) {
				showCreatingPin();
			} else {
				showPinCode();
			}
		}

		// In the dual-pane activity, marks menu item 6 as selected.
		if (getActivity() instanceof ManagerDualPaneExtentionActivity) {
			((MainMenuFragment) ((ManagerDualPaneExtentionActivity) getActivity()).getMenuPaneFragment()).selectItem(6);
		}
		
		// If the session connected while this fragment was away, onConnected is replayed with
		// token 0 so the wait thread still runs.
		if (client != null && client.isSessionConnected()) {
			connectStatus.onConnected(client.getSession(), 0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// While stopped, the queries and client stay in static fields with no listener attached
		// here; these calls reattach them.
		if (pinGenerator != null) {
			pinGenerator.setListener(pinGenerateListener);
		}

		if (pinResolver != null) {
			pinResolver.setListener(pinResolveListener);
		}
		
		if (client != null) {
			client.addListener(connectStatus);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (pinGenerator != null) {
			pinGenerator.setListener(null);
		}

		if (pinResolver != null) {
			pinResolver.setListener(null);
		}
		
		if (client != null) {
			client.removeListener(connectStatus);
		}
	}
	
	/**
	 * The snackbar's Settings action opens the configuration screen through openSettings.
	 */
	private void showPinServerMissing() {
		Snackbar snackbar = SnackbarUtils.makeSnackbar(getActivity(),
				getString(R.string.pleaseSpecifyAPinServerInTheSettings), Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.settings, new View.OnClickListener() {
			public void onClick(View view) {
				openSettings();
			}
		});
		snackbar.show();
	}
	
	/**
	 * Records 5 in the menu history, selects menu item 5 and shows ConfigurationFragment in edit
	 * mode; the activity is cast to the dual-pane type without a check.
	 */
	private void openSettings() {
		MainMenuFragment.pushHistory(5);

		((MainMenuFragment) ((ManagerDualPaneExtentionActivity) getActivity()).getMenuPaneFragment()).selectItem(5);
		
		((ManagerDualPaneExtentionActivity) getActivity()).showFragment(ConfigurationFragment.class.getCanonicalName(),
				ArgumentBundles.putIsEdit(new Bundle(), true));
	}

	private class ConnectWaitThread extends Thread {
		private ClientSession clientSession;
		/**
		 * Set by interrupt, so a cancel is seen even if the sleep has already ended.
		 */
		private volatile boolean cancelled;

		private ConnectWaitThread(Session session) {
			this.clientSession = (ClientSession) session;
		}

		@Override
		public void interrupt() {
			cancelled = true;
			super.interrupt();
		}

		@Override
		public void run() {
			// Wait 3 seconds after connecting before moving to the active view
			try {
				// An interrupted sleep is logged and falls through to the cancel check below.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e(e);
			}

			// Any one of the three stops the switch; interrupted() also clears the thread's
			// interrupt status.
			if (cancelled || isInterrupted() || interrupted()) {
				return;
			}

			// After the wait, opens the active list (list type 1, as in ActiveFragment) for this
			// client, then clears all static PIN state.
			handler.post(new Runnable() {
				@Override
				public void run() {

					BaseActionActivity activity = (BaseActionActivity) getActivity();
					// If the fragment is detached, nothing happens and the static state is left in
					// place.
					if (null == activity) {
						return;
					}

					if (activity instanceof ManagerDualPaneExtentionActivity) {
						((MainMenuFragment) ((ManagerDualPaneExtentionActivity) activity).getMenuPaneFragment()).selectItem(2);
					}

					try {
						Bundle args = ArgumentBundles.listArguments(1);
						ArgumentBundles.putClientToken(args, clientSession.getClient());
						activity.showFragment(ActiveFragment.class.getCanonicalName(), args);
					} catch (CoreMissingException e) {
						Log.e(e);
					}

					pinGenerator = null;
					pinResolver = null;
					client = null;

					waitThread = null;
				}
			});

			// Runs right after posting, without waiting for the posted code, so the listener is
			// removed even when no activity is found.
			clientSession.removeListener(connectListener);
		}
	}
}
