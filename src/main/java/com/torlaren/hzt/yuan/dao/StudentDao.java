/*
 * Stores children by class in the students table and lists the children of a class. The parents'
 * user ids are kept as one comma-joined column and split again by getStudentByClassIdSorted. Rows
 * are keyed by id, so insert overwrites an existing child, while deleteByClassId removes a whole
 * class at once.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.Student;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StudentDao {

    public static void insert(JSONObject json) {
        // A missing parents array is stored as an empty string.
        JSONArray parents = json.optJSONArray("parents");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; parents != null && i < parents.length(); i++) {
            ids.add(parents.optString(i));
        }
        ContentValues v = new ContentValues();
        v.put("id", json.optString("id"));
        v.put("name", json.optString("name"));
        // The letter is stored as sent; getStudentByClassIdSorted orders by it first.
        v.put("letter", json.optString("letter"));
        v.put("class_id", json.optString("classId"));
        v.put("parents", TextUtils.join(",", ids));
        HztApp.database.replace("students", null, v);
    }

    public static void deleteByClassId(String classId) {
        // Removes every child whose class_id matches.
        HztApp.database.delete("students", "class_id = ?", new String[]{classId});
    }

    /**
     * The children of a class, by the first letter of their names, then by name.
     */
    public static List<Student> getStudentByClassIdSorted(String classId) {
        List<Student> list = new ArrayList<Student>();
        Cursor c = HztApp.database.query("students", null, "class_id = ?", new String[]{classId},
                null, null, "letter, name");
        try {
            while (c.moveToNext()) {
                Student s = new Student();
                s.id = c.getString(c.getColumnIndexOrThrow("id"));
                s.name = c.getString(c.getColumnIndexOrThrow("name"));
                s.letter = c.getString(c.getColumnIndexOrThrow("letter"));
                String parents = c.getString(c.getColumnIndexOrThrow("parents"));
                // A null or empty column gives an empty parent list instead of one empty id.
                if (!TextUtils.isEmpty(parents)) {
                    s.parentIds.addAll(Arrays.asList(parents.split(",")));
                }
                list.add(s);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
