/*
 * Shows or clears a notification that tells the user the current connect PIN. show checks
 * NativeService and the pin generator shared by ConnectByPinFragment. When every check holds, it
 * creates the pin channel, formats the PIN into the message and posts it under a fixed id;
 * otherwise it cancels that id. Calling show after the PIN changes replaces the text, and tapping
 * broadcasts an action bundle naming ConnectByPinFragment.
 */
package com.zalmetix.manager.control.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zalmetix.library.common.ui.NotificationChannels;
import com.zalmetix.manager.control.fragments.ConnectByPinFragment;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.receiver.BroadcastToOrderedBroadcast;

public class PinNotification
{
    private static String pinChannelId = "com.zalmetix.manager.pin";
    
    /**
     * The fixed request code -1 means every call yields the same PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private PendingIntent createPinIntent(Context context)
    {
        Intent pinIntent = new Intent(context, BroadcastToOrderedBroadcast.class);
        Bundle arguments = ArgumentBundles
                .createActionBundle(ConnectByPinFragment.class.getCanonicalName());
        pinIntent.putExtras(arguments);
        return PendingIntent.getBroadcast(context,
                -1,
                pinIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void show(Context context)
    {
        // All four conditions must hold. If any fails, for example the service stopped or no PIN
        // exists yet, any earlier notification is removed instead.
        if (NativeService.getContext() != null
                && NativeService.isServiceRunning()
                && ConnectByPinFragment.pinGenerator != null
                && ConnectByPinFragment.pinGenerator.getPin() != null)
        {
            String channelName = context.getString(R.string.pin);
            NotificationChannels.createNotificationChannel(context, pinChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            String message = context.getResources().getString(R.string.computersCanUseThePinSToConnectToTheControl,
                    ConnectByPinFragment.pinGenerator.getPin());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, pinChannelId);
            // Priority matches the default channel importance on devices that have no channels.
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_EVENT);
            builder.setSmallIcon(R.drawable.ic_notification_pin);
            builder.setContentTitle(context.getResources().getString(R.string.waitingForClientToConnect));
            builder.setContentText(message);
            builder.setContentIntent(createPinIntent(context));
            // Auto-cancel removes the notification once tapped; a later show call posts it again
            // while a PIN still exists.
            builder.setAutoCancel(true);

            Notification notification = builder.build();

            // The fixed id lets the else branch cancel this same notification and lets repeated
            // posts replace it.
            ChatNotificationManager.getNotificationManager(context).notify(1338, notification);
        } else
        {
            ChatNotificationManager.getNotificationManager(context).cancel(1338);
        }
    }

}
