/*
 * Holds the action, extra key and priority used for the in-app push broadcast, and builds the
 * IntentFilter that receivers register with. showStorageRunningLowNotification posts a system
 * notification under a fixed id, creating the app's notification channel first.
 */
package com.torlaren.hzt.yuan.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;

/**
 * The push broadcast's names and the app's system notifications.
 */
public class NotificationUtil {
    /**
     * Priority for the on-screen receiver of the ordered push broadcast.
     */
    public static final int RECEIVER_PRIORITY_UI = 100;
    public static final String INTENT_ACTION_NOTIFICATION_RECEIVED = "com.torlaren.hzt.yuan.NOTIFICATION_RECEIVED";
    public static final String EXTRA_ACTION_NOTIFICATION_RECEIVED = "com.torlaren.hzt.yuan.notification";
    public static final int NOTIFICATION_ID_STORAGE_LOW = 1;
    private static final String CHANNEL_ID = "hzt";

    public static IntentFilter getIntentFilter(int priority) {
        IntentFilter filter = new IntentFilter(INTENT_ACTION_NOTIFICATION_RECEIVED);
        // Ordered broadcasts reach receivers in descending priority, so a filter built with
        // RECEIVER_PRIORITY_UI gets the push before receivers registered with a lower priority.
        filter.setPriority(priority);
        return filter;
    }

    public static void showStorageRunningLowNotification() {
        NotificationManager nm = (NotificationManager) HztApp.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // on every call is harmless. The builder below needs the channel to exist.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                HztApp.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Notification n = new Notification.Builder(HztApp.context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(HztApp.context.getString(R.string.storage_nearly_full_title))
                .setContentText(HztApp.context.getString(R.string.storage_nearly_full_desc))
                .build();
        // The fixed id means a second call replaces the earlier notification instead of adding
        // another.
        nm.notify(NOTIFICATION_ID_STORAGE_LOW, n);
    }
}
