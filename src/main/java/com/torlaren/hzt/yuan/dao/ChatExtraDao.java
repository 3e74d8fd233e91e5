package com.torlaren.hzt.yuan.dao;

import com.torlaren.hzt.yuan.HztApp;

/**
 * What the device keeps beside a chat, by kind (1 unread count, 2 draft).
 */
public class ChatExtraDao {

    public static void removeByChatId(String chatId, int type) {
        HztApp.database.delete("chat_extras", "chat_id = ? AND type = ?",
                new String[]{chatId, String.valueOf(type)});
    }
}
