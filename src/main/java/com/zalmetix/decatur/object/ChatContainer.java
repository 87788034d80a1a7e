package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The open chats by chat token. A session is in at most one chat: creating a chat for a session
 * that already has one returns that chat.
 */
public class ChatContainer {

	/**
	 * Insertion order, so getChatForSession checks the oldest chat first.
	 */
	private static final Map<Integer, Chat> sChats = Collections.synchronizedMap(new LinkedHashMap<Integer, Chat>());

	public static Chat createChat(CoreInterfaceable core, String title, int sessionToken) throws CoreMissingException {
		// A session already in a chat gets that chat back, and title is then ignored.
		Chat chat = getChatForSession(sessionToken);
		if (chat == null) {
			chat = new Chat(core, title, sessionToken);
			sChats.put(chat.getToken(), chat);
		}
		return chat;
	}

	/**
	 * Scans every member of every chat under the map's lock. Returns null when the session is in
	 * no chat.
	 */
	public static Chat getChatForSession(int sessionToken) {
		synchronized (sChats) {
			for (Chat chat : sChats.values())
				for (int member : chat.getMembers())
					if (member == sessionToken)
						return chat;
		}
		return null;
	}

	public static Chat getChatFromToken(int chatToken) {
		return sChats.get(chatToken);
	}

	/**
	 * Chat calls this when its last member leaves.
	 */
	static void removeChat(Chat chat) {
		sChats.remove(chat.getToken());
	}

	public static void setSessionNotInChat(int sessionToken) throws CoreMissingException {
		Chat chat = getChatForSession(sessionToken);
		if (chat != null)
			chat.ejectSession(sessionToken);
	}
}
