/*
 * Keeps the classes table, where each class row also carries a mine flag. insert sets the flag for
 * one row, clearMine resets it on all rows, and getMyClasses reads back the rows still flagged.
 * Refreshing the user's own classes therefore needs clearMine first, or classes no longer taught
 * keep their flag. All reads go through query, which maps rows to ClassEntity and can sort them by
 * name.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.ClassEntity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Classes of the school; "mine" marks those the signed-in user teaches.
 */
public class ClassDao {

    public static void insert(JSONObject json, boolean mine) {
        ContentValues v = new ContentValues();
        v.put("id", json.optString("id"));
        v.put("name", json.optString("name"));
        v.put("user_id", json.optString("userId"));
        v.put("school_id", json.optString("schoolId"));
        // Stored as 1 or 0 because SQLite has no boolean type; getMyClasses matches mine = 1.
        v.put("mine", mine ? 1 : 0);
        HztApp.database.replace("classes", null, v);
    }

    public static void clearMine() {
        ContentValues v = new ContentValues();
        v.put("mine", 0);
        // With no where clause, every row gets mine 0; the rows themselves stay.
        HztApp.database.update("classes", v, null, null);
    }

    public static ClassEntity getClassById(String id) {
        List<ClassEntity> list = query("id = ?", new String[]{id}, false);
        // The first row or null; id is the primary key, so at most one row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    public static ClassEntity getClassByUserId(String userId) {
        // Several classes may share a user id; only the first row returned is used.
        List<ClassEntity> list = query("user_id = ?", new String[]{userId}, false);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The classes of the signed-in user's school, by name when sorted.
     */
    public static List<ClassEntity> getSchoolClasses(boolean sorted) {
        String schoolId = AccountDao.getCurrentSchoolId();
        // With no school, the query gets a non-null empty argument and then finds only classes
        // stored with an empty school id.
        return query("school_id = ?", new String[]{schoolId == null ? "" : schoolId}, sorted);
    }

    /**
     * The classes the signed-in user teaches, by name when sorted.
     */
    public static List<ClassEntity> getMyClasses(boolean sorted) {
        return query("mine = 1", null, sorted);
    }

    private static List<ClassEntity> query(String where, String[] args, boolean sorted) {
        List<ClassEntity> list = new ArrayList<ClassEntity>();
        // Sorting uses SQLite's default comparison on name; with null, rows come in table order.
        Cursor c = HztApp.database.query("classes", null, where, args, null, null, sorted ? "name" : null);
        try {
            while (c.moveToNext()) {
                ClassEntity e = new ClassEntity();
                e.id = c.getString(c.getColumnIndexOrThrow("id"));
                e.name = c.getString(c.getColumnIndexOrThrow("name"));
                e.userId = c.getString(c.getColumnIndexOrThrow("user_id"));
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
