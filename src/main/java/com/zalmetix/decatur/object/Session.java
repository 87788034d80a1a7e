package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A core session, reached by mToken. Listeners are kept in a static map keyed by that token, so
 * every Session object made for one session shares them; core status changes (notification 3)
 * become the on* callbacks.
 */
public class Session extends CoreInterfaceObject implements Notifiable {

	/**
	 * Static and keyed by session token, so listeners outlive any one Session object. closeSession
	 * drops the token's list.
	 */
	private static Map<Integer, List<ConnectStatusListenable>> sListeners = Collections.synchronizedMap(new HashMap<Integer, List<ConnectStatusListenable>>());
	/**
	 * Set only in onNotification, so other Session objects on the same token keep 0.
	 */
	private int mLastStatus = 0;

	/**
	 * Wraps an existing token and asks the core for nothing.
	 */
	public Session(CoreInterfaceable core, int token) {
		super(core);
		mToken = token;
	}

	protected Session(CoreInterfaceObject obj) {
		super(obj);
	}

	public void addListener(ConnectStatusListenable listener) {
		synchronized (sListeners) {
			// A listener is added at most once per token.
			if (!sListeners.containsKey(mToken))
				sListeners.put(mToken, new ArrayList<ConnectStatusListenable>());
			if (!sListeners.get(mToken).contains(listener))
				sListeners.get(mToken).add(listener);
		}
	}

	public void removeListener(ConnectStatusListenable listener) {
		synchronized (sListeners) {
			if (sListeners.get(mToken) != null)
				sListeners.get(mToken).remove(listener);
		}
	}

	/**
	 * A copy, so a listener may remove itself while it is being called.
	 */
	protected List<ConnectionStateInterface> getListeners() {
		synchronized (sListeners) {
			List<ConnectionStateInterface> list = new ArrayList<ConnectionStateInterface>();
			if (sListeners.get(mToken) != null)
				list.addAll(sListeners.get(mToken));
			return list;
		}
	}

	public void callOnConnected(int status) {
		onConnected(this, status);
	}

	public void callOnDisconnected(int status) {
		onDisconnected(this, status);
	}

	/**
	 * Listeners are dropped even when the core is missing, for every Session object on this token.
	 */
	public void closeSession() {
		try {
			if (mToken != -1)
				getCoreMod().closeSession(mToken);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
		// After this, addListener on the same token starts a fresh list.
		sListeners.remove(mToken);
	}

	@Override
	public void destroy() {
		closeSession();
	}

	/**
	 * Unlike closeSession, this keeps the listeners, so they can still hear the disconnect.
	 */
	public void disconnect() {
		try {
			if (mToken != -1)
				getCoreMod().disconnectSession(mToken);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * Empty here. Its result is the text that onRejected(Session, int) passes on.
	 */
	public String getRejectString(int rejectReason) {
		return "";
	}

	public String getSessionName() {
		try {
			return getCoreMod().getTaggedString(getCoreMod().getNodeForSession(mToken), 13, "");
		} catch (CoreMissingException e) {
			Log.e(e);
		}
		return "";
	}

	public String getSessionRejectString() {
		return "";
	}

	/**
	 * -1 without a core, which counts as neither connected nor connecting.
	 */
	public int getSessionStatus() {
		try {
			return getCoreMod().getSessionStatus(mToken);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
		return -1;
	}

	public boolean isSessionConnected() {
		return getSessionStatus() == 2;
	}

	public boolean isSessionConnecting() {
		int status = getSessionStatus();
		return status == 1 || status == 7;
	}

	/**
	 * The caption is the configured message caption.
	 */
	public void sendMessage(String text, int timeout) {
		JSONObject message = new JSONObject();
		try {
			message.put("Text", text);
			message.put("Timeout", timeout);
			message.put("Caption", getCoreMod().getConfigString("General", "MessageCaption", ""));
			getCoreMod().sendMessage(mToken, message.toString());
		} catch (JSONException | CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * Code 3 carries the new status and a reason: 2 connected, 4 disconnected (a failed attempt,
	 * such as a cancelled login, when it never reached 2), 5 rejected, 6 authentication required,
	 * 8 authentication failed, 11 closed. A failed attempt or a refused login ends the session as a
	 * rejection does: its listeners hear it closed, then that the connection failed.
	 */
	@Override
	public void onNotification(int notifyToken, int sessionToken, int status, int reason) {
		Log.logNotification("Session", notifyToken, sessionToken, status, reason);
		// Other codes are ignored. Other statuses, such as 1 or 7, only update mLastStatus.
		if (notifyToken == 3) {
			// The old status is kept before it is overwritten, so a 4 can be told apart: a drop
			// from connected or a failed attempt.
			int lastStatus = mLastStatus;
			mLastStatus = status;
			if (status == 2)
				onConnected(this, sessionToken);
			else if (status == 4 && lastStatus == 2)
				onDisconnected(this, reason);
			else if (status == 4 || status == 8) {
				// Listeners hear the failed authentication first, then the close, then the
				// connection failure.
				if (status == 8)
					onAuthenticationFailed(this, sessionToken);
				onClosed(this, sessionToken);
				onConnectionFailed(this, reason);
			} else if (status == 5) {
				// The rejection, as code and as text, comes before the connection failure with the
				// same reason.
				onRejected(this, reason);
				onConnectionFailed(this, reason);
			} else if (status == 6)
				onAuthenticationRequired(this, sessionToken);
			else if (status == 11)
				onClosed(this, sessionToken);
		}
	}

	/**
	 * No status in onNotification leads here.
	 */
	public void onAborted(Session session, int reason) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onAborted(session, reason);
	}

	public void onAuthenticationFailed(Session session, int sessionToken) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onAuthenticationFailed(session, sessionToken);
	}

	public void onAuthenticationRequired(Session session, int sessionToken) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onAuthenticationRequired(session, sessionToken);
	}

	public void onClosed(Session session, int sessionToken) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onClosed(session, sessionToken);
	}

	public void onConnected(Session session, int sessionToken) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onConnected(session, sessionToken);
	}

	public void onConnectionFailed(Session session, int reason) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onConnectionFailed(session, reason);
	}

	public void onDisconnected(Session session, int reason) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onDisconnected(session, reason);
	}

	/**
	 * The listeners get the code, then the text from getRejectString.
	 */
	public void onRejected(Session session, int reason) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onRejected(session, reason);
		onRejected(session, getRejectString(reason));
	}

	public void onRejected(Session session, String reason) {
		for (ConnectionStateInterface listener : getListeners())
			listener.onRejected(session, reason);
	}

	/**
	 * Each on method of Session forwards one of these events to every listener of the token.
	 */
	public interface ConnectionStateInterface {
		void onAborted(Session session, int reason);
		void onAuthenticationFailed(Session session, int sessionToken);
		void onAuthenticationRequired(Session session, int sessionToken);
		void onClosed(Session session, int sessionToken);
		void onConnected(Session session, int sessionToken);
		void onConnectionFailed(Session session, int reason);
		void onDisconnected(Session session, int reason);
		void onRejected(Session session, int reason);
		void onRejected(Session session, String reason);
	}

	/**
	 * Every callback is an empty default, so listeners override only the events they need.
	 */
	public static abstract class ConnectStatusListenable implements ConnectionStateInterface {
		protected boolean permanent = false;

		public void onAborted(Session session, int reason) {
		}

		public void onAuthenticationFailed(Session session, int sessionToken) {
		}

		public void onAuthenticationRequired(Session session, int sessionToken) {
		}

		public void onClosed(Session session, int sessionToken) {
		}

		public void onConnected(Session session, int sessionToken) {
		}

		public void onConnectionFailed(Session session, int reason) {
		}

		public void onDisconnected(Session session, int reason) {
		}

		public void onRejected(Session session, int reason) {
		}

		public void onRejected(Session session, String reason) {
		}
	}
}
