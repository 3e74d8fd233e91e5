/*
 * Stores forums from server JSON and reads one back as a Forum. The members array is kept as one
 * comma-joined text column and split again in getObject, which then sets memberCount from the
 * split list, so the count matches the stored ids. The server's desc key is stored under the
 * description column.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.Forum;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Forums as the server sends them, with their member ids.
 */
public class ForumDao {

    public static void insert(JSONObject json) {
        JSONArray members = json.optJSONArray("members");
        List<String> ids = new ArrayList<String>();
        // A missing members array leaves ids empty, which is stored as an empty string.
        for (int i = 0; members != null && i < members.length(); i++) {
            ids.add(members.optString(i));
        }
        ContentValues v = new ContentValues();
        v.put("id", json.optString("id"));
        v.put("name", json.optString("name"));
        // A missing icon or desc is stored as null.
        v.put("icon", json.optString("icon", null));
        v.put("description", json.optString("desc", null));
        v.put("owner_id", json.optString("ownerId"));
        v.put("members", TextUtils.join(",", ids));
        // Overwrites the forum with the same id.
        HztApp.database.replace("forums", null, v);
    }

    public static void delete(String id) {
        HztApp.database.delete("forums", "id = ?", new String[]{id});
    }

    /**
     * The forum of this id, or null.
     */
    public static Forum getObject(String id) {
        Cursor c = HztApp.database.query("forums", null, "id = ?", new String[]{id}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Forum f = new Forum();
            f.name = c.getString(c.getColumnIndexOrThrow("name"));
            f.icon = c.getString(c.getColumnIndexOrThrow("icon"));
            f.desc = c.getString(c.getColumnIndexOrThrow("description"));
            f.ownerId = c.getString(c.getColumnIndexOrThrow("owner_id"));
            String members = c.getString(c.getColumnIndexOrThrow("members"));
            // isEmpty covers both null and an empty string, so a forum without members gets an
            // empty list and count 0 instead of one empty id.
            if (!TextUtils.isEmpty(members)) {
                f.members.addAll(Arrays.asList(members.split(",")));
            }
            // For example, a stored "u1,u2,u3" gives three members and memberCount 3.
            f.memberCount = f.members.size();
            return f;
        } finally {
            c.close();
        }
    }
}
