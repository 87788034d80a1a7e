package com.zalmetix.library.common.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {
	
	@TargetApi(Build.VERSION_CODES.O)
	public static void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
		// Channels only exist from Android O; older versions do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			// Private visibility hides notification contents on a secure lock screen.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

}
