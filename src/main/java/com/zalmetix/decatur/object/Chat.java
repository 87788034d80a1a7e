package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A core chat, reached by mToken, with its member sessions and its history. The chat ends when its
 * last member has left.
 */
public class Chat extends CoreInterfaceObject {

	/**
	 * Every callback is an empty default, so listeners override only the events they need.
	 */
	public static class ChatListenable {
		public void addChatElement(Chat chat, ChatElement element) {
		}

		public void onDisconnected(Chat chat) {
		}
	}

	/**
	 * getHistory returns this list itself, not a copy, so it keeps growing after the call.
	 */
	private final ArrayList<ChatElement> mHistory = new ArrayList<ChatElement>();
	/**
	 * Member session token to the name shown when it joined.
	 */
	private final Map<Integer, String> mMembers = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
	private final List<ChatListenable> mListeners = Collections.synchronizedList(new ArrayList<ChatListenable>());

	/**
	 * 21: a line from a member, read from the chat's indexed tag 0; 22: a member left.
	 */
	private Notifiable mNotifiable = new Notifiable() {
		@Override
		public void onNotification(int code, int chatToken, int sessionToken, int index) {
			Log.logNotification("Chat", code, chatToken, sessionToken, index);
			try {
				// A missing core drops only this one event, after logging it.
				if (code == 21)
					addChatElement((ChatElement) ChatElement.createFromJson(getCoreMod().getTaggedStringAt(chatToken, index, 0, "")));
				else if (code == 22)
					memberLeft(sessionToken);
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
	};

	/**
	 * The first session is joined before its name is read. The chat therefore starts with one
	 * member and a join line.
	 */
	Chat(CoreInterfaceable core, String title, int sessionToken) throws CoreMissingException {
		super(core);
		JSONObject parameters = new JSONObject();
		try {
			// A failed put is only logged, and the chat is created without a title.
			parameters.put("Title", title);
		} catch (JSONException e) {
			Log.e(e);
		}
		mToken = getCoreMod().createChat(getUserId(), parameters.toString(), mNotifiable);
		getCoreMod().joinChat(mToken, sessionToken);
		// A Session on the same token, made only to read the member's name.
		String name = new Session(this, sessionToken).getSessionName();
		mMembers.put(sessionToken, name);
		addChatElement(ChatElement.getJoinElement(name));
	}

	/**
	 * Sessions that are unknown or already removed are ignored, so a second leave for the same
	 * session adds no second line.
	 */
	private void memberLeft(int sessionToken) {
		String name = mMembers.remove(sessionToken);
		if (name == null)
			return;
		addChatElement(ChatElement.getLeaveElement(name));
		// When the last member leaves, the core chat is closed, the chat is dropped from
		// ChatContainer, and then listeners are told. After that, getChatFromToken no longer finds
		// it.
		if (mMembers.isEmpty()) {
			destroy();
			ChatContainer.removeChat(this);
			// Loops over a copy so a listener may remove itself during the call.
			for (ChatListenable listener : new ArrayList<ChatListenable>(mListeners))
				listener.onDisconnected(this);
		}
	}

	/**
	 * The element goes into the history before listeners run, so a listener reading getHistory
	 * sees it.
	 */
	public void addChatElement(ChatElement element) {
		mHistory.add(element);
		for (ChatListenable listener : new ArrayList<ChatListenable>(mListeners))
			listener.addChatElement(this, element);
	}

	public void addListener(ChatListenable listener) {
		mListeners.add(listener);
	}

	@Override
	public void destroy() {
		try {
			if (mToken != -1)
				getCoreMod().closeChat(mToken);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * The leave is recorded locally at once, without waiting for the core.
	 */
	public void ejectSession(int sessionToken) throws CoreMissingException {
		getCoreMod().ejectChat(mToken, sessionToken);
		memberLeft(sessionToken);
	}

	public ArrayList<ChatElement> getHistory() {
		return mHistory;
	}

	/**
	 * Tokens in join order, copied under the map's lock.
	 */
	public int[] getMembers() {
		synchronized (mMembers) {
			int[] members = new int[mMembers.size()];
			int i = 0;
			for (int member : mMembers.keySet())
				members[i++] = member;
			return members;
		}
	}

	public void removeListener(ChatListenable listener) {
		mListeners.remove(listener);
	}

	/**
	 * Sent lines are added as your own, under the configured control name.
	 */
	public void sendMessage(String text) throws CoreMissingException {
		// The own line is added locally right after sending.
		getCoreMod().sendChat(mToken, text);
		addChatElement(new ChatElement(getCoreMod().getConfigString("General", "DeviceName", ""), text, true));
	}
}
