package com.torlaren.hzt.yuan.util.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by AlarmUtil's alarm: starts a push check.
 */
public class PushAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AbstractPushManager.start();
    }
}
