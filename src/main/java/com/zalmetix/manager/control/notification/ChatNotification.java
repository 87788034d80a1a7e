/*
 * Keeps one ongoing, low-priority messaging notification per chat, using the chat token as both
 * notification id and PendingIntent request code. The constructor creates the channel and a
 * reusable builder with tap, leave and reply actions. show rebuilds a MessagingStyle from the last
 * three history entries and reposts it under the same id, and cancel removes it. joinedMember is
 * shared state: collectRecentElements writes it and show reads it for the title, so collection
 * must come first.
 */
package com.zalmetix.manager.control.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.Person;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;

import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.library.common.ui.NotificationChannels;
import com.zalmetix.manager.control.fragments.ChatFragment;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.receiver.BroadcastToOrderedBroadcast;
import com.zalmetix.manager.receiver.ChatExitReceiver;
import com.zalmetix.manager.receiver.ChatReplyReceiver;

import java.util.ArrayList;
import java.util.List;

public class ChatNotification
{

    /**
     * Every chat notification shares this channel id; the channel is requested again on each
     * construction.
     */
    private static String chatChannelId = "com.zalmetix.manager.chat";

    private Chat chat;

    private Context context;

    private NotificationCompat.Builder builder;

    /**
     * Holds the member name from the latest join message seen. It persists across show calls, so
     * an older name stays until a newer join appears among the last three entries.
     */
    private String joinedMember;

    /**
     * Package-private, so instances come from ChatNotificationManager, which keeps one per token.
     */
    ChatNotification(Context context, Chat chat)
    {
        this.context = context;
        this.chat = chat;
        initialize();
    }

    /**
     * Broadcasts to the given receiver with chat_token as an extra. Using the token as request
     * code keeps different chats' intents apart. Leave and reply share that code but target
     * different classes, so they stay separate PendingIntents.
     */
    private PendingIntent createActionIntent(Class clazz)
    {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("chat_token", chat.getToken());
        return PendingIntent.getBroadcast(context,
                chat.getToken(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


    }

    private void initialize()
    {
        String channelName = context.getString(R.string.chat);
        NotificationChannels.createNotificationChannel(context, chatChannelId, channelName, NotificationManager.IMPORTANCE_LOW);

        builder = new NotificationCompat.Builder(context, chatChannelId);

        // Priority mirrors the low channel importance on devices that have no channels.
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setSmallIcon(R.drawable.ic_notification_chat);
        // Ongoing and not auto-cancelled, so the user cannot swipe it away; cancel removes it.
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(false);
        builder.setContentIntent(createReplyIntent());
        builder.setColor(ContextCompat.getColor(context, R.color.SecondaryColor));
        builder.setOngoing(true);

        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_launcher,
                context.getString(R.string.leaveChat),
                createActionIntent(ChatExitReceiver.class)).build());

        final String replyLabel = context.getString(R.string.reply);

        // The typed reply arrives under the key reply_text in the RemoteInput results of the
        // ChatReplyReceiver broadcast.
        RemoteInput remoteInput = new RemoteInput.Builder("reply_text")
                .setLabel(replyLabel).build();

        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_launcher,
                replyLabel, createActionIntent(ChatReplyReceiver.class))
                .addRemoteInput(remoteInput).build();

        builder.addAction(replyAction);

    }

    // Only the last three history entries are shown; a join message gives the other member's name
    private List<ChatElement> collectRecentElements()
    {
        List<ChatElement> out = new ArrayList<>();

        if (chat != null)
        {
            ArrayList<ChatElement> history = chat.getHistory();
            if (history != null && !history.isEmpty())
            {
                // With 5 entries, start is 2 and end is 5, giving entries 2 to 4; with 2 entries,
                // start clamps to 0 and both are kept.
                int start = Math.max(history.size() - 3, 0);
                int end = history.size();

                // Iteration runs over a copy rather than a view backed by the chat's history list.
                List<ChatElement> recentHistory = new ArrayList<>(history.subList(start, end));

                for(ChatElement element : recentHistory)
                {
                    // System messages are never shown as messages. Join messages update state;
                    // other system messages are dropped.
                    if(element.isSystemMessage())
                    {
                        if(element.isJoinMessage())
                        {
                            // Side effect: the most recent join message seen sets the name shown
                            // in the title.
                            joinedMember = element.getMember();
                        }
                    }
                    else
                    {
                        out.add(element);
                    }
                }
            }
        }

        return out;
    }

    /**
     * Tapping the notification broadcasts an action bundle naming ChatFragment, with this chat's
     * token and the new-chat flag set.
     */
    private PendingIntent createReplyIntent()
    {
        Intent intent = new Intent(context, BroadcastToOrderedBroadcast.class);

        Bundle arguments = ArgumentBundles
                .createActionBundle(ChatFragment.class.getCanonicalName());
        ArgumentBundles.putChatToken(arguments, chat.getToken());
        ArgumentBundles.putNewChatFlag(arguments, true);
        intent.putExtras(arguments);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return PendingIntent.getBroadcast(context,
                chat.getToken(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void show()
    {
        // The local user appears under the control string as sender name.
        String meUser = context.getString(R.string.control);
        Person me = new Person.Builder()
                .setName(meUser)
                .build();

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
        // Recent elements are collected first, so the title uses a join message among them.
        List<ChatElement> recent = collectRecentElements();
        String contentTitle = (joinedMember != null && !joinedMember.isEmpty())
                ? context.getString(R.string.chattingToS, joinedMember)
                : context.getString(R.string.chat);

        style.setConversationTitle(contentTitle);

        for (ChatElement element : recent)
        {
            Person sender = null;
            // Messages from the local user reuse the style's own Person; others get a Person named
            // after the member.
            if (element.isYou())
            {
                sender = me;
            } else
            {
                sender = new Person.Builder()
                        .setName(element.getMember())
                        .build();
            }
            // Each timestamp is the time of this show call, not a value taken from the element.
            style.addMessage(element.getText(), System.currentTimeMillis(), sender);
        }

        builder.setStyle(style);

        // Posting with the chat token as id replaces this chat's earlier notification instead of
        // adding a new one.
        ChatNotificationManager.getNotificationManager(context).notify(chat.getToken(),
                builder.build());
    }

    void cancel()
    {
        ChatNotificationManager.getNotificationManager(context).cancel(chat.getToken());
    }

}
