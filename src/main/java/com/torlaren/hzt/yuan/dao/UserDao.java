/*
 * Stores users from server JSON and reads them back through read, which both lookups share. role
 * and school_id are written to the table but only used as filters by getSchoolStaff; they are not
 * copied into User.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.User;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Users known to this device.
 */
public class UserDao {

    public static void insert(JSONObject json) {
        ContentValues v = new ContentValues();
        v.put("id", json.optString("id"));
        v.put("name", json.optString("name"));
        v.put("icon", json.optString("icon", null));
        // A missing gender is stored as 0, and a missing icon or school as null.
        v.put("gender", json.optInt("gender"));
        v.put("role", json.optString("role"));
        v.put("school_id", json.optString("schoolId", null));
        HztApp.database.replace("users", null, v);
    }

    public static User getUserByID(String id) {
        Cursor c = HztApp.database.query("users", null, "id = ?", new String[]{id}, null, null, null);
        try {
            // Null when no user has this id.
            return c.moveToFirst() ? read(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The teachers, masters and admins of a school, by name.
     */
    public static List<User> getSchoolStaff(String schoolId) {
        List<User> users = new ArrayList<User>();
        // The three roles are bound as arguments, so a staff user is one whose role is exactly
        // teacher, master or admin in the given school.
        Cursor c = HztApp.database.query("users", null, "school_id = ? AND role IN (?, ?, ?)",
                new String[]{schoolId, "teacher", "master", "admin"}, null, null, "name");
        try {
            while (c.moveToNext()) {
                users.add(read(c));
            }
        } finally {
            c.close();
        }
        return users;
    }

    /**
     * Expects a cursor on a users row. getColumnIndexOrThrow throws if a column is missing, so any
     * cursor with a projection must include id, name, icon and gender.
     */
    static User read(Cursor c) {
        User u = new User();
        u.id = c.getString(c.getColumnIndexOrThrow("id"));
        u.name = c.getString(c.getColumnIndexOrThrow("name"));
        u.icon = c.getString(c.getColumnIndexOrThrow("icon"));
        u.gender = c.getInt(c.getColumnIndexOrThrow("gender"));
        return u;
    }
}
