/*
 * Stores chat entries and finds the newest entry of a chat. Entries arrive from server JSON
 * through insert or are made locally by insertKickedChatEntry. getLatestChatEntry orders by
 * create_at and reads it back as epoch milliseconds, the unit insertKickedChatEntry writes.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.ChatEntry;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * The entries of the chats, newest by creation time.
 */
public class ChatEntryDao {

    public static void insert(JSONObject json) {
        ContentValues v = new ContentValues();
        v.put("id", json.optString("id"));
        v.put("chat_id", json.optString("chatId"));
        v.put("user_id", json.optString("userId"));
        // An entry without a type is taken as a message (0).
        v.put("type", json.optInt("type", ChatEntry.TYPE_MESSAGE));
        v.put("create_at", json.optLong("createAt"));
        HztApp.database.replace("chat_entries", null, v);
    }

    /**
     * Records that the owner removed the signed-in user from the chat.
     */
    public static void insertKickedChatEntry(String chatId, String ownerId) {
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        // The id joins the chat id and the current time, so chat c7 at 1000 ms gives
        // kicked-c7-1000, and each removal makes its own row.
        v.put("id", "kicked-" + chatId + "-" + now);
        v.put("chat_id", chatId);
        v.put("user_id", ownerId);
        v.put("type", ChatEntry.TYPE_KICKED);
        v.put("create_at", now);
        HztApp.database.insert("chat_entries", null, v);
    }

    public static ChatEntry getLatestChatEntry(String chatId) {
        // Only one row is fetched: the entry of this chat with the highest create_at.
        Cursor c = HztApp.database.query("chat_entries", null, "chat_id = ?", new String[]{chatId},
                null, null, "create_at DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ChatEntry entry = new ChatEntry();
            entry.type = c.getInt(c.getColumnIndexOrThrow("type"));
            entry.userId = c.getString(c.getColumnIndexOrThrow("user_id"));
            // create_at is read as epoch milliseconds.
            entry.createAt = Calendar.getInstance();
            entry.createAt.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("create_at")));
            return entry;
        } finally {
            c.close();
        }
    }

    public static void deleteChatEntryByChatId(String chatId) {
        // Removes every entry of the chat, including the removal notes.
        HztApp.database.delete("chat_entries", "chat_id = ?", new String[]{chatId});
    }
}
