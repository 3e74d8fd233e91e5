/*
 * Gets the pending notifications, turning each entry into a PushNotification with its chat and
 * topic ids, and appends it to the list getNotifications returns. A missing array leaves the list
 * unchanged. A second execute on the same object appends again.
 */
package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.entity.PushNotification;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the notifications waiting on the server for the signed-in user.
 */
public class NotificationProtocol extends AbstractProtocol {
    private final List<PushNotification> notifications = new ArrayList<PushNotification>();

    @Override
    public void execute() throws HztException {
        JSONArray list = request("GET", "1/notifications", null).optJSONArray("notifications");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            PushNotification n = new PushNotification();
            // A null default gives null rather than an empty string when the key is absent.
            n.chatId = json.optString("chatId", null);
            n.topicId = json.optString("topicId", null);
            notifications.add(n);
        }
    }

    public List<PushNotification> getNotifications() {
        return notifications;
    }
}
