/*
 * Drives a connection to one remote client node and reacts to the core's callbacks for it.
 * createSession builds JSON parameters, asks the core for a session token and records the client's
 * token in a static list shared by every ClientSession. The connected, rejected, aborted, closed,
 * disconnected and authentication callbacks remove that entry, so a disconnect that arrives while
 * the entry is still present shows a "does not respond" toast. The Client is resolved lazily from
 * the session token and cached until closeSession. Notifications open a chat screen or pass
 * battery updates to the client's battery listeners.
 */
package com.zalmetix.decatur.object;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.manager.control.fragments.ChatFragment;
import com.zalmetix.manager.control.dialogs.UsernamePasswordDialog;
import com.zalmetix.manager.control.notification.ChatNotificationManager;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.receiver.BroadcastToOrderedBroadcast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSession extends Session {

	/**
	 * Cached by getClient and cleared by closeSession, so a lookup after closing resolves the node
	 * again from mToken.
	 */
	private Client mClient;
	/**
	 * Guarded by synchronizing on itself. Being an ArrayList, it keeps duplicates, so two
	 * createSession calls for one client add its token twice and one removal leaves one copy.
	 */
	private static final List<Integer> sConnectingClients = new ArrayList<Integer>();
	/**
	 * Created only in onConnected once the connection is accepted, and closed in
	 * onConnectionFailed.
	 */
	private ClientThumbnail mThumbnail;

	public ClientSession (CoreInterfaceable core, int token) {
		super(core, token);
	}
	
	protected ClientSession (Client client) {
		super(client);
	}
	
	private void addClientToConnectingClients() {
		synchronized (sConnectingClients) {
			try {
				Client client = getClient();
				if (client != null)
					sConnectingClients.add(client.getToken());
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
	}
	
	/**
	 * Names the chat with the localized "chat" string and seeds it with a line holding the current
	 * date and time in the default locale's format.
	 */
	private Chat createChat(final int sessionToken) throws CoreMissingException {
		Chat chat = ChatContainer.createChat(NativeService.getCore(), NativeService.getContext().getResources().getString(R.string.chat), sessionToken);
		chat.addChatElement(ChatElement.getChatStartedAtElement(
				String.format(NativeService.getContext().getResources().getString(R.string.chatStartedAtS), DateFormat.getDateTimeInstance().format(new Date()))));
		return chat;
	}
	
	private void deattachClient() { mClient = null; }

	private void displayChatToast () {
		try {
			String toast = NativeService.getContext().getResources().getString(R.string.sStartedAChatSession, getClient().getName());
			ToastUtils.showToast(NativeService.getContext(), toast, Toast.LENGTH_LONG);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}
	
	/**
	 * Unlike the instance getClient, this builds a new Client on every call and caches nothing.
	 */
	public static Client getClient(int sessionToken) throws CoreMissingException {
		return new Client (NativeService.getCore().getNodeForSession(sessionToken));
	}
	
	/**
	 * With no session token (-1) it returns a fresh empty list, so removeListener then has nothing
	 * extra to remove from.
	 */
	private List<ConnectStatusListenable> getExtraListeners() {
		try {
			if (mToken != -1)
				return getClient().getListeners();
		} catch (CoreMissingException e) {
			Log.e(e);
		}
		return new ArrayList<ConnectStatusListenable>();
	}
	
	private void removeClientFromConnectingClients() {
		synchronized (sConnectingClients) {
			try {
				Client client = getClient();
				if (client != null)
					sConnectingClients.remove((Integer)client.getToken());
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
	}
	
	/**
	 * Saves the password both as the last-used config value and as a tagged string on this
	 * session's token.
	 */
	private void setPassword(String password) throws CoreMissingException {
		getCoreMod().setConfigString("Security", "LastPassword", password);
		getCoreMod().setTaggedString(mToken, 20, password);
	}

	private void setUsername(String username) throws CoreMissingException {
		getCoreMod().setConfigString("Security", "LastUsername", username);
		getCoreMod().setTaggedString(mToken, 19, username);
	}

	/**
	 * Returns false and disconnects with a rejection message when the client needs an update and
	 * is not isNSM11OrLater; it also returns false when the core is missing.
	 */
	private boolean shouldFireConnected() {
		try {
			if (getClient().isUpdateRequired() && !getClient().isNSM11OrLater()) {
				onRejected(this, NativeService.getContext().getResources().getString(R.string.theClientSoftwareAtTheRemoteComputerIsNotCompatibleWithThisApplicationPleaseContactYourAccountManagerToUpgradeYourSoftware));
				disconnect();
				return false;
			} else
				return true;
		} catch (CoreMissingException e) {
			Log.e(e);
		}
		
		return false;
		
	}

	/**
	 * The toast appears only while the token is still in the connecting list, meaning no earlier
	 * callback has ended the attempt; the second placeholder is filled with an empty string.
	 */
	private void showClientDoesNotRespondMessage() {
		synchronized (sConnectingClients) {
			try {
				Client client = getClient();
				if (client != null && sConnectingClients.contains(client.getToken())) {
					String message = NativeService.getContext().getResources().getString(R.string.clientSDoesNotRespondS, client.getName(), "");
					ToastUtils.showToast(NativeService.getContext(), message, Toast.LENGTH_LONG);
				}
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
	}
	
	/**
	 * The action travels inside the extras as ChatFragment's name, together with the chat token
	 * and a new-chat flag.
	 */
	private void startChatActivity (int chatToken) {
		Intent i = new Intent(NativeService.getContext(), BroadcastToOrderedBroadcast.class);
		Bundle extras = ArgumentBundles.createActionBundle(ChatFragment.class.getCanonicalName());
		ArgumentBundles.putChatToken(extras, chatToken);
		ArgumentBundles.putNewChatFlag(extras, true);
		i.putExtras(extras);
		
		// Action is included in the extras
		NativeService.getContext().sendOrderedBroadcast(i, null);
	}
	
	@Override
	public void closeSession() {
		// The cached client is dropped before the base close runs.
		deattachClient();
		super.closeSession();
	}

	/**
	 * Keys are added only when meaningful: for token -1, an empty address, hostname "pc1" and
	 * awaitAcknowledgement true, the data is {"Hostname":"pc1"}.
	 */
	public void createSession(Client client, boolean awaitAcknowledgement) throws CoreMissingException {

		String hostname = client.getHostname();
		String address = client.getAddress();

		JSONObject parameters = new JSONObject();

		try {
			if (client.getToken() != -1)
				parameters.put("node", client.mToken);
			if (!address.equals(""))
				parameters.put("Address", address);
			if (!hostname.equals(""))
				parameters.put("Hostname", hostname);
			if (!awaitAcknowledgement)
				parameters.put("AwaitUserAcknowledgement", false);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String data = parameters.toString();

		// mToken must be set before addClientToConnectingClients, because getClient resolves the
		// node from mToken when nothing is cached; -1 marks a failed creation.
		mToken = client.getCoreMod().createSession(client.getUserId(), 1, data, this);
		addClientToConnectingClients();
		if (mToken == -1)
			callOnDisconnected(-1);
	}

	@Override
	public void destroy() {
			closeSession();
	}

	/**
	 * Asks the core for the node behind mToken on first use and reuses that Client afterwards.
	 */
	public Client getClient() throws CoreMissingException {
			if (mClient == null)
				mClient = new Client(NativeService.getCore().getNodeForSession(mToken));
			return mClient;
		}

	@Override
	protected List<ConnectionStateInterface> getListeners() {
		if (mToken == -1) {
			return super.getListeners();
		} else {
			List<ConnectionStateInterface> list = new ArrayList<ConnectionStateInterface>();
			List<ConnectionStateInterface> connect = super.getListeners();
			for (ConnectionStateInterface csi : connect)
				list.add(csi);
			try {
				Client client = getClient();
				if (client != null)
					for (ConnectStatusListenable listener : client.getListeners())
						list.add(listener);
			} catch (CoreMissingException e) {
				Log.e(e);
				return connect;
			}
			return list;
		}
	}

	@Override
	public String getRejectString (int rejectReason) {
		Resources resources = NativeService.getContext().getResources();
		String reason = "";
		String name = getSessionName();
		String extraInfo = getSessionRejectString();
		if (rejectReason == 0)
			reason = String.format(resources.getString(R.string.clientSDoesNotRespondS), name, extraInfo);
		else if (rejectReason == 1)
			reason = String.format(resources.getString(R.string.clientSAlreadyConnectedToControlS), name, extraInfo);
		else if (rejectReason == 2)
			reason = String.format(resources.getString(R.string.clientSRejectedTheLink), name);
		else if (rejectReason == 3) {
			// No message for this reason
		} else if (rejectReason == 4)
			reason = String.format(resources.getString(R.string.clientSUnavailableInGraphicsModeOrLoggedOff), name);
		else if (rejectReason == 5) {
			reason = resources.getString(R.string.wrongUsernameOrPassword);
		} else if (rejectReason == 8) {
			reason = resources.getString(R.string.theClientDoesNotSupportTheSelectedEncryptionModePleaseUpgradeThisClientOrSelectALowerEncryptionModeIeDESTheControlWillNowDisconnectFromThisClient);
		} else if (rejectReason == 10) {
			reason = String.format(resources.getString(R.string.clientSFailedToAcknowledgeConnectionBeforeTimeout), name);
		}
		else if (rejectReason == 11)
			reason = String.format(resources.getString(R.string.clientSRejectedTheLink), name);
		else if (rejectReason == 12)
			reason = String.format(resources.getString(R.string.clientSIsNotCompatibleWithThisProduct), name);
		else if (rejectReason == 15) {
			reason = String.format(resources.getString(R.string.clientSHasADifferentSecurityKey), name);
		} else if (rejectReason == 16)
			reason = String.format(resources.getString(R.string.clientSHasNoMoreConnectionsAvailable), name);
		else if (rejectReason == 22)
			reason = resources.getString(R.string.theSmartCardIsNotSupportedByTheRemoteComputerPleaseCheckTheAppropriateMiddlewareCSPIsInstalledOnTheRemoteComputer);
		else if (rejectReason == 23)
			reason = "";
		else
			reason = String.format(resources.getString(R.string.clientSRejectedTheLink), name);
		return reason;
	}

	@Override
	public void onAborted(Session session, int reason) {
		super.onRejected(session, reason);
		removeClientFromConnectingClients();
	}

	@Override
	public void onAuthenticationRequired(Session session, int sessionToken) {
		super.onAuthenticationRequired(session, sessionToken);
		// The dialog gets this session so the entered credentials can reach
		// setUsernameAndPassword.
		UsernamePasswordDialog.requestLogin(this);
		removeClientFromConnectingClients();
	}

	@Override
	public void onClosed(Session session, int sessionToken) {
		super.onClosed(session, sessionToken);
		removeClientFromConnectingClients();
	}

	@Override
	public void onConnected(Session session, int sessionToken) {
		// A failed thumbnail creation is only logged, and the base connected callback still fires;
		// the connecting entry is removed whether or not the connection was accepted.
		if (shouldFireConnected()) {
			try {
				mThumbnail = new ClientThumbnail((ClientSession)session);
			} catch (CoreMissingException e) {
				Log.e(e);
			}
			super.onConnected(session, sessionToken);
		}

		removeClientFromConnectingClients();
	}

	@Override
	public void onConnectionFailed(Session session, int reason) {
		super.onConnectionFailed(session, reason);
		try {
			if(mThumbnail != null)
				mThumbnail.close();
			// A token of -1 means no core session exists, so there is nothing to mark or close.
			if (session.getToken() != -1) {
				ChatContainer.setSessionNotInChat(session.getToken());
				session.closeSession();
			}
		} catch (CoreMissingException e) {
			Log.e("Client", "closeSession()", e.getStackTrace());
		}
	}

	@Override
	public void onDisconnected(Session session, int reason) {
		super.onDisconnected(session, reason);
		// Must run before the removal below, because the toast depends on the token still being in
		// the connecting list.
		showClientDoesNotRespondMessage();
		removeClientFromConnectingClients();
		closeSession();
	}

	@Override
	public void onNotification(int notifyToken, int sessionToken, int tag, int value) {
		super.onNotification(notifyToken, sessionToken, tag, value);
		// Reuses the chat already bound to this session or creates one, then shows the
		// notification and toast and opens the chat screen.
		if (notifyToken == 0x14) {
			Chat chat = ChatContainer.getChatForSession(mToken);
			boolean open = chat == null;
			try {
				if (open)
					chat = createChat(mToken);
			} catch (CoreMissingException e) {
				Log.e(e);
			}

			ChatNotificationManager.show(NativeService.getContext().getApplicationContext(), chat, mToken);

			displayChatToast();

			startChatActivity(chat.getToken());
		} else if(notifyToken == 0x44) {
			try {
				Client client = getClient();
				if (client != null) {
					for (BatteryInfoListenable listener : client.getBatteryListeners())
						listener.onBatteryInfoUpdated(client);
				}
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
	}

	@Override
	public void onRejected(Session session, int reason) {
		super.onRejected(session, reason);
		removeClientFromConnectingClients();
	}

	@Override
	public void onRejected(Session session, String reason) {
		super.onRejected(session, reason);
		ToastUtils.showToast(NativeService.getContext(), reason, Toast.LENGTH_LONG);
	}
	
	@Override
	public void removeListener (ConnectStatusListenable listener) {
		super.removeListener(listener);
		// Also removes the listener from the client's listener list when a session token exists.
		getExtraListeners().remove(listener);
	}

	public void setClient(Client client) {
		mClient = client;
	}
	
	/**
	 * Empty strings leave the stored value unchanged; a null argument throws NullPointerException
	 * from equals.
	 */
	public void setUsernameAndPassword (String username, String password) throws CoreMissingException {
		if (!username.equals(""))
			setUsername(username);
		if (!password.equals(""))
			setPassword(password);
	}
	
	public static interface BatteryInfoListenable {
		void onBatteryInfoUpdated(Client client);
	}
	
	/**
	 * A listener marked permanent that connects a client, then acts once the connection is up. If
	 * the client is already connected, connect calls onConnected(null, 0) directly. If it is
	 * already connecting, nothing happens and no callback follows. Otherwise it registers itself
	 * on the client and starts the connection, logging any exception.
	 */
	public static abstract class ConnectAndThenUtils extends ConnectStatusListenable {

		public ConnectAndThenUtils() {
			permanent = true;
		}
		
		public void connect (Client client) {
			if (client.isSessionConnected()) {
				onConnected(null, 0);
			} else if (!client.isSessionConnecting()) {
				try {
					client.addListener(this);
					client.connect();
				} catch (Exception ex) {
					Log.e("ClientActionMenuView", "Exception when connecting to Client", ex);	
				}
			}
		}
		
		@Override
		public void onConnected (Session session, int sessionToken) {
			// Session is null when connect invoked this directly, and nothing was registered in
			// that case.
			if (session != null)
				session.removeListener(this);
		}
		@Override
		public void onConnectionFailed (Session session, int reason) {
			if (session != null)
				session.removeListener(this);
		}
		
	}
}
