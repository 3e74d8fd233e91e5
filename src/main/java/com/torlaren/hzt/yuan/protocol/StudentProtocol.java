/*
 * Replaces the stored children of one class with the server's list, and stores their parents as
 * users. getFetchAllProtocol sets the class, and execute makes the single request.
 */
package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.dao.StudentDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the children of a class and their parents.
 */
public class StudentProtocol extends AbstractProtocol {
    private String classId;

    public static StudentProtocol getFetchAllProtocol(String classId) {
        StudentProtocol p = new StudentProtocol();
        p.classId = classId;
        return p;
    }

    @Override
    public void execute() throws HztException, JSONException {
        JSONObject answer = request("GET", "1/classes/" + classId + "/students", null);
        // Deletion comes after the request, so a failed request keeps the old children. It comes
        // before the inserts, so children no longer in the answer are dropped.
        StudentDao.deleteByClassId(classId);
        JSONArray students = answer.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            StudentDao.insert(students.getJSONObject(i));
        }
        JSONArray parents = answer.getJSONArray("parents");
        for (int i = 0; i < parents.length(); i++) {
            UserDao.insert(parents.getJSONObject(i));
        }
    }
}
