/*
 * Maps chats between server JSON, the chats table and Chat objects. The member id list is
 * flattened into one comma-joined text column by values and split again in getChatByID, so member
 * ids must not contain commas. insert and update both build their columns through values, so the
 * two write paths store the same fields; insert replaces the row by id, while update only changes
 * a row that already exists.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.Chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Chats the signed-in user takes part in.
 */
public class ChatDao {

    public static void insert(JSONObject json) {
        Chat chat = new Chat();
        chat.id = json.optString("id");
        chat.type = json.optInt("type");
        // A missing name, owner or category is stored as null rather than an empty string; a
        // missing type or showName becomes 0.
        chat.name = json.optString("name", null);
        chat.ownerId = json.optString("ownerId", null);
        chat.showName = json.optInt("showName");
        chat.category = json.optString("category", null);
        JSONArray members = json.optJSONArray("members");
        // The null check in the loop condition lets a chat with no members array store an empty
        // member string.
        for (int i = 0; members != null && i < members.length(); i++) {
            chat.memberIds.add(members.optString(i));
        }
        // Overwrites the whole row of a chat with the same id.
        HztApp.database.replace("chats", null, values(chat));
    }

    public static Chat getChatByID(String id) {
        Cursor c = HztApp.database.query("chats", null, "id = ?", new String[]{id}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Chat chat = new Chat();
            chat.id = c.getString(c.getColumnIndexOrThrow("id"));
            chat.type = c.getInt(c.getColumnIndexOrThrow("type"));
            chat.name = c.getString(c.getColumnIndexOrThrow("name"));
            chat.ownerId = c.getString(c.getColumnIndexOrThrow("owner_id"));
            chat.showName = c.getInt(c.getColumnIndexOrThrow("show_name"));
            chat.category = c.getString(c.getColumnIndexOrThrow("category"));
            String members = c.getString(c.getColumnIndexOrThrow("members"));
            // An empty column means no members; splitting it would give one empty id. For example,
            // "u1,u2" gives [u1, u2].
            if (members.length() > 0) {
                chat.memberIds.addAll(Arrays.asList(members.split(",")));
            }
            return chat;
        } finally {
            c.close();
        }
    }

    public static void update(Chat chat) {
        // Writes every column, including the rejoined member list; a chat id with no row changes
        // nothing.
        HztApp.database.update("chats", values(chat), "id = ?", new String[]{chat.id});
    }

    public static void deleteChatById(String id) {
        HztApp.database.delete("chats", "id = ?", new String[]{id});
    }

    private static ContentValues values(Chat chat) {
        ContentValues v = new ContentValues();
        v.put("id", chat.id);
        v.put("type", chat.type);
        v.put("name", chat.name);
        v.put("owner_id", chat.ownerId);
        v.put("show_name", chat.showName);
        v.put("category", chat.category);
        // For example, members [a, b, c] are stored as "a,b,c", and an empty list as an empty
        // string.
        v.put("members", TextUtils.join(",", chat.memberIds));
        return v;
    }
}
