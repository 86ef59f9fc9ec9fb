// Stand-in for the Salesforce Marketing Cloud SDK (a push and inbox service that can't be had here).
// A push message that a test hands it is shown as the app's customization options say: on the
// channel the app names, with the app's launch intent as what a tap on it sends.
package com.salesforce.marketingcloud.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationManager {
    public static final String DEFAULT_CHANNEL_ID = "com.salesforce.marketingcloud.DEFAULT_CHANNEL";
    private NotificationCustomizationOptions options;
    private int lastId;

    public interface NotificationLaunchIntentProvider {
        PendingIntent getNotificationPendingIntent(Context context, NotificationMessage message);
    }

    public interface NotificationChannelIdProvider {
        String getNotificationChannelId(Context context, NotificationMessage message);
    }

    public static String createDefaultNotificationChannel(Context context) {
        context.getSystemService(android.app.NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing", android.app.NotificationManager.IMPORTANCE_DEFAULT));
        return DEFAULT_CHANNEL_ID;
    }

    /** Set when the SDK is configured. */
    public void setCustomizationOptions(NotificationCustomizationOptions options) {
        this.options = options;
    }

    /** For a test: a push message arrives and is shown; the notification's contentIntent is its tap. */
    public Notification showNotification(Context context, NotificationMessage message) {
        String channel = options.channelIdProvider.getNotificationChannelId(context, message);
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(options.smallIconResId)
                .setContentIntent(options.launchIntentProvider.getNotificationPendingIntent(context, message))
                .setAutoCancel(true)
                .build();
        context.getSystemService(android.app.NotificationManager.class).notify(++lastId, notification);
        return notification;
    }
}
