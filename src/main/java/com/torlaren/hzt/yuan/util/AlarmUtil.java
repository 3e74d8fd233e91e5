/*
 * Sets and cancels a repeating alarm that broadcasts to PushAlarmReceiver every PUSH_INTERVAL,
 * timed from device boot. Both methods build the same PendingIntent, which is what lets cancel
 * match the alarm set earlier.
 */
package com.torlaren.hzt.yuan.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.util.push.PushAlarmReceiver;

/**
 * Schedules the push manager's regular check for notifications.
 */
public class AlarmUtil {
    /**
     * One minute in milliseconds: 60 * 1000 = 60000.
     */
    public static final long PUSH_INTERVAL = 60 * 1000;

    public static void setPushServiceAlarm() {
        // Inexact, so the system may shift each delivery. ELAPSED_REALTIME does not wake the
        // device, and the first alarm comes one interval from now.
        getAlarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + PUSH_INTERVAL, PUSH_INTERVAL, getPushIntent());
    }

    public static void cancelPushServiceAlarm() {
        getAlarmManager().cancel(getPushIntent());
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) HztApp.context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent getPushIntent() {
        return PendingIntent.getBroadcast(HztApp.context, 0,
                new Intent(HztApp.context, PushAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }
}
