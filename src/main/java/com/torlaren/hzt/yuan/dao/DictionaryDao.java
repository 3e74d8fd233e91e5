/*
 * Keeps integer counters in the dictionary table, one row per name. Each public setter and getter
 * works through put and get with one of four fixed names, so a value set under a name is read back
 * under the same name. A name that was never set reads as 0.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlaren.hzt.yuan.HztApp;

/**
 * Small values kept by name: the unread counts that the menu shows on its items.
 */
public class DictionaryDao {
    /**
     * These names are the keys of the dictionary rows; renaming one loses the value stored under
     * the old name.
     */
    private static final String SERVICE_NOTE_COUNT = "service_note_count";
    private static final String POST_UNREAD_COUNT = "post_unread_count";
    private static final String CHAT_UNREAD_COUNT = "chat_unread_count";
    private static final String TOPIC_UNREAD_COUNT = "topic_unread_count";

    public static void setServiceNoteCount(int count) {
        put(SERVICE_NOTE_COUNT, count);
    }

    public static int getServiceNoteCount() {
        return get(SERVICE_NOTE_COUNT);
    }

    public static void setPostUnreadCount(int count) {
        put(POST_UNREAD_COUNT, count);
    }

    public static int getPostUnreadCount() {
        return get(POST_UNREAD_COUNT);
    }

    public static void setChatUnreadCount(int count) {
        put(CHAT_UNREAD_COUNT, count);
    }

    public static int getChatUnreadCount() {
        return get(CHAT_UNREAD_COUNT);
    }

    public static void setTopicUnreadCount(int count) {
        put(TOPIC_UNREAD_COUNT, count);
    }

    public static int getTopicUnreadCount() {
        return get(TOPIC_UNREAD_COUNT);
    }

    private static void put(String name, int value) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("value", value);
        // replace overwrites the row with this name, so each counter keeps one row.
        HztApp.database.replace("dictionary", null, v);
    }

    private static int get(String name) {
        Cursor c = HztApp.database.query("dictionary", new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null);
        try {
            // Column 0 is value, the only column requested; no row gives 0, the same result as a
            // counter set to 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
