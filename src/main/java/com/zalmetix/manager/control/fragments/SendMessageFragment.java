/*
 * Lets the user send a text message with a timeout to the client named in the fragment arguments.
 * If that client is not connected when the view is built, the screen closes after its first
 * layout. Otherwise a listener closes it on disconnect or rejection, and onDestroy removes that
 * listener. Sending checks the text, sends it with the timeout, shows a toast, hides the keyboard
 * and dismisses the screen.
 */
package com.zalmetix.manager.control.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.ui.LimitedNumberWatcher;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

public class SendMessageFragment extends OrderedBroadcastFragment {

	/**
	 * Both fields stay null when the client was already disconnected at creation.
	 */
	protected LabeledEditText messageText;
	protected LabeledEditText timeoutText;

	private Client client;

	public int getLayoutId() {
		return R.layout.fragment_send_message;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {

		final ViewGroup root = (ViewGroup) inflater.inflate(getLayoutId(), null);

		try {
			client = ArgumentBundles.clientFromBundle(NativeService.getCore(), getArguments());
		} catch (CoreMissingException e) {
			Log.e(e);
			getActivity().finish();
			return root;
		}

		// The early return skips the listener and the field lookups below.
		if (!client.isSessionConnected()) {
			// The client is already disconnected, close once the layout has been done
			root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					dismissActionBar();
				}
			});

			return root;
		}

		client.addListener(statusListener);
		
		messageText = (LabeledEditText) root.findViewById(R.id.messageText);
		timeoutText = (LabeledEditText) root.findViewById(R.id.messageTimeout);
		// The watcher caps the timeout field at 65535.
		timeoutText.addTextWatcher(new LimitedNumberWatcher(timeoutText.getEditText(), 65535));
		return root;
	}
	
	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);
		
		ActionBarIconItem close = new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.cancel, actionClickListener);
        actionBar.addLeftItem(close);
		
		ActionBarIconItem send = new ActionBarIconItem(R.drawable.ic_menu_send, R.string.send, new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
		
		actionBar.addRightItem(send);

		try {
			// Looks the client up again from the arguments for the title, separately from the
			// client field.
			Client client = ArgumentBundles.clientFromBundle(NativeService.getCore(),
					getArguments());
			actionBar.setTitle(client.getName());
		} catch (CoreMissingException e) {
			Log.e(e);
			getActivity().finish();
		}
		
		actionBar.useEmbeddedTitle();
	}

	public void sendMessage() {
		int toastText;

		// The connection is checked again at send time; if disconnected, only the disconnected
		// toast is shown and the screen still closes.
		if (client.isSessionConnected()) {
			if (messageText.getText().toString().equals("")) {
				messageText.setError(getHostActivity().getString(R.string.fieldCannotBeBlank));
				return;
			}

			messageText.clearError();

			String timeout = timeoutText.getText().toString();

			// A blank timeout is sent as 0, and "30" is sent as 30; parsing relies on the field
			// holding only digits.
			client.sendMessage(messageText.getText().toString(), (timeout.equals("") ? 0 : Integer.parseInt(timeout)));

			toastText = R.string.messageSent;
		} else {
			toastText = R.string.disconnected;
		}

		ToastUtils.showToastResource(getHostActivity(), toastText, Toast.LENGTH_LONG);
		ViewUtils.hideKeyboardFrom(getHostActivity(), messageText);

		dismissActionBar();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The client is null when the core was missing. The listener was never added when the
		// client was already disconnected at creation, but removal is still attempted.
		if (null != client) {
			client.removeListener(statusListener);
		}
	}
	
	private Session.ConnectStatusListenable statusListener = new Session.ConnectStatusListenable() {
		// Both a disconnect and a rejection close the screen, since a message can no longer be
		// sent.
		@Override
		public void onDisconnected(final Session session, int reason) {
			dismissActionBar();
		}

		@Override
		public void onRejected(Session session, int rejectCode) {
			dismissActionBar();
		}
	};
}
