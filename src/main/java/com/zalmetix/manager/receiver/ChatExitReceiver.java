/*
 * Handles a notification action that ends a chat: it looks up the chat from the integer
 * "chat_token" extra and ejects each member session. If the core is missing, the chat notification
 * is refreshed and the error logged.
 */
package com.zalmetix.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.manager.control.notification.ChatNotificationManager;

public class ChatExitReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        int chatToken = intent.getIntExtra("chat_token", -1);
        Chat chat;

        // A missing extra defaults to -1, and only positive tokens are looked up, so zero and
        // negative values are ignored.
        if(chatToken > 0)
        {
            chat = ChatContainer.getChatFromToken(chatToken);

            if(chat != null)
            {
                try
                {
                    for (int member : chat.getMembers())
                    {
                        // Member entries of -1 are skipped. A CoreMissingException on any ejection
                        // ends the loop, so later members are not ejected.
                        if(member != -1)
                        {
                            chat.ejectSession(member);
                        }
                    }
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
