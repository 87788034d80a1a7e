/*
 * Tracks chat notifications per chat token in a static concurrent map and ties their life to chat
 * and session events. show creates and posts a notification, then registers two listeners. The
 * chat listener re-renders on each new element and dismisses when the chat disconnects. The
 * session listener dismisses when the session disconnects. update and dismiss look a chat up by
 * token and do nothing when no notification is tracked for it.
 */
package com.zalmetix.manager.control.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.manager.control.service.NativeService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatNotificationManager
{

    /**
     * Keyed by chat token with one entry per chat; a later show for the same token replaces the
     * entry.
     */
    private static Map<Integer, ChatNotification> notifications = new ConcurrentHashMap<>();

    static NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void show(Context context, Chat chat, int sessionToken)
    {
        // Below Android N nothing is posted or tracked, so later update and dismiss calls find no
        // entry and do nothing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return;
        }

        ChatNotification notification = new ChatNotification(context, chat);
        // The entry is stored before listeners attach, so an element arriving right after
        // registration finds it.
        notifications.put(chat.getToken(), notification);
        notification.show();
        chat.addListener(new ChatListener());

        try
        {
            // If the core is missing, only the session listener is skipped; the notification then
            // stays until the chat itself disconnects.
            ClientSession clientSession = new ClientSession(NativeService.getCore(), sessionToken);
            clientSession.addListener(new SessionDisconnectListener());
        } catch (CoreMissingException e)
        {
            Log.e(e);
        }
    }

    public static void update(Chat chat)
    {
        ChatNotification notification = notifications.get(chat.getToken());
        if(notification != null)
        {
            notification.show();
        }
    }

    private static void dismiss(Chat chat)
    {
        ChatNotification notification = notifications.get(chat.getToken());
        if(notification != null)
        {
            notification.cancel();
            // The entry is removed after cancelling, so a later update for this chat no longer
            // reposts it.
            notifications.remove(chat.getToken());
        }
    }

    private static class SessionDisconnectListener extends Session.ConnectStatusListenable
    {
        @Override
        public void onDisconnected(Session object,
                                   int status)
        {
            try
            {
                // The chat is found from the session token. Any failure, such as a lookup that
                // yields nothing, is logged and otherwise ignored.
                ChatNotificationManager.dismiss(ChatContainer.getChatForSession(object.getToken()));
            } catch (Exception e)
            {
                Log.e(e);
            }
        }
    }

    private static class ChatListener extends Chat.ChatListenable
    {
        @Override
        public void addChatElement(Chat chat,
                                   ChatElement chatElement)
        {
            ChatNotificationManager.update(chat);
        }

        @Override
        public void onDisconnected(Chat chat)
        {
            ChatNotificationManager.dismiss(chat);
        }
    }

}
