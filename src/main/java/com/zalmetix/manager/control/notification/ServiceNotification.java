/*
 * Builds, without posting, an ongoing low-priority notification that reports the app as active;
 * tapping it opens SplashActivity as a launcher entry. build creates the channel before building,
 * then returns the Notification and leaves posting to the caller.
 */
package com.zalmetix.manager.control.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.zalmetix.library.common.ui.NotificationChannels;
import com.zalmetix.manager.control.activity.SplashActivity;
import com.zalmetix.manager.oem.avitice.R;

public class ServiceNotification
{

    private static String channelId = "com.zalmetix.manager.app";

    /**
     * The MAIN action and LAUNCHER category make this intent match a launcher start. Request code
     * 0 with flags 0 reuses any existing matching PendingIntent unchanged.
     */
    private PendingIntent createContentIntent(Context context)
    {
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(context,
                0,
                notificationIntent,
                0);
    }

    public Notification build(Context context)
    {
        String channelName = context.getString(R.string.productName);
        // Low importance keeps this status notification quiet.
        NotificationChannels.createNotificationChannel(context, channelId, channelName, NotificationManager.IMPORTANCE_LOW);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setSmallIcon(R.drawable.ic_notification_pin);
        builder.setContentTitle(context.getString(R.string.productName));
        builder.setContentText(context.getString(R.string.active));
        builder.setContentIntent(createContentIntent(context));
        builder.setColor(ContextCompat.getColor(context, R.color.SecondaryColor));
        // Ongoing, so the user cannot swipe it away.
        builder.setOngoing(true);

        return builder.build();
    }

}
