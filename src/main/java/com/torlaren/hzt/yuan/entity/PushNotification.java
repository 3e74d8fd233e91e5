package com.torlaren.hzt.yuan.entity;

import java.io.Serializable;

/**
 * A notification the server pushes to the app.
 */
public class PushNotification implements Serializable {
    public String chatId;
    public String topicId;
}
