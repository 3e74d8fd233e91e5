/*
 * Stores a school's id with its user id and reads that user id back by school id; a missing row
 * gives null.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.School;

import org.json.JSONObject;

public class SchoolDao {

    public static void insert(JSONObject json) {
        ContentValues v = new ContentValues();
        v.put("id", json.optString("id"));
        v.put("user_id", json.optString("userId"));
        // replace overwrites an existing school with the same id.
        HztApp.database.replace("schools", null, v);
    }

    public static School getSchoolByID(String id) {
        Cursor c = HztApp.database.query("schools", null, "id = ?", new String[]{id}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Only user_id is copied into the School.
            School s = new School();
            s.userId = c.getString(c.getColumnIndexOrThrow("user_id"));
            return s;
        } finally {
            c.close();
        }
    }
}
