/*
 * Fetches new notifications through a NotificationProtocol run by TaskUtil and, on success, sends
 * each one as an ordered broadcast limited to this app's package. startPush returns at once until
 * a database and a current account both exist, so a check fired before sign-in does nothing.
 */
package com.torlaren.hzt.yuan.util.push;

import android.content.Intent;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.entity.PushNotification;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.NotificationProtocol;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.util.NotificationUtil;

/**
 * Asks the server for the signed-in user's new notifications and sends each as the ordered
 * broadcast that the visible screen receives.
 */
public class ServerPushManager extends AbstractPushManager {

    @Override
    protected void startPush() {
        if (HztApp.database == null || AccountDao.getCurrent() == null) {
            return;
        }
        final NotificationProtocol protocol = new NotificationProtocol();
        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException e) {
                // Any non-zero code means failure, and then nothing is broadcast.
                if (code != 0) {
                    return;
                }
                for (PushNotification n : protocol.getNotifications()) {
                    Intent intent = new Intent(NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED);
                    // Setting the package limits delivery to this app's own receivers.
                    intent.setPackage(HztApp.context.getPackageName());
                    intent.putExtra(NotificationUtil.EXTRA_ACTION_NOTIFICATION_RECEIVED, n);
                    // Ordered, so receivers get it one at a time in the priority order set on
                    // their IntentFilter, as built by NotificationUtil.getIntentFilter.
                    HztApp.context.sendOrderedBroadcast(intent, null);
                }
            }
        });
    }
}
