package com.torlaren.hzt.yuan.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service that HztApp keeps running while the app is in use.
 */
public class PublishService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
