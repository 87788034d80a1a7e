/*
 * Receives a reply typed into a chat notification and sends the text as a message to the chat
 * found by its "chat_token" extra. If the core is missing, it refreshes the chat notification and
 * logs the error.
 */
package com.zalmetix.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.manager.control.notification.ChatNotificationManager;

public class ChatReplyReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Null when the intent carries no RemoteInput results, in which case the receiver does
        // nothing.
        Bundle resultsFromIntent = RemoteInput.getResultsFromIntent(intent);

        int chatToken = intent.getIntExtra("chat_token", -1);

        Chat chat;
        CharSequence replyString;

        // Both a reply bundle and a positive token are needed before any lookup; a missing token
        // defaults to -1.
        if(resultsFromIntent != null && chatToken > 0)
        {
            replyString = resultsFromIntent.getCharSequence("reply_text");
            chat = ChatContainer.getChatFromToken(chatToken);

            // A null reply text, as when the results hold no "reply_text" entry, means nothing is
            // sent.
            if(chat != null && replyString != null)
            {
                try
                {
                    chat.sendMessage(replyString.toString());
                }
                catch (CoreMissingException e)
                {
                    ChatNotificationManager.update(chat);
                    Log.e(e);
                }
            }
        }
    }
}
