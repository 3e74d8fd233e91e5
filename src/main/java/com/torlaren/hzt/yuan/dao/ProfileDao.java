/*
 * Keeps each profile as the whole server JSON text, keyed by user id, and parses the signed-in
 * user's row back into a Profile on every call to getCurrent. The current user comes from
 * AccountDao, so with no signed-in account there is no profile.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profiles as the server sends them, one row per user.
 */
public class ProfileDao {

    public static void insert(JSONObject profile) {
        ContentValues v = new ContentValues();
        v.put("id", profile.optString("id"));
        // The full JSON is kept, so a field that Profile reads later needs no new column.
        v.put("json", profile.toString());
        HztApp.database.replace("profile", null, v);
    }

    /**
     * The signed-in user's profile, or null.
     */
    public static Profile getCurrent() {
        String userId = AccountDao.getCurrentUserId();
        if (userId == null) {
            return null;
        }
        Cursor c = HztApp.database.query("profile", new String[]{"json"}, "id = ?",
                new String[]{userId}, null, null, null);
        try {
            // A missing row and JSON that fails to parse both give null.
            return c.moveToFirst() ? Profile.fromJson(new JSONObject(c.getString(0))) : null;
        } catch (JSONException e) {
            return null;
        } finally {
            c.close();
        }
    }
}
