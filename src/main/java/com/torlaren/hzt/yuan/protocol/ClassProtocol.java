/*
 * Fetches the classes of one school, or the signed-in user's own classes, choosing the path by
 * whether schoolId was set. It then stores the school and staff when the answer has them, then
 * each class with a flag for whether the current user teaches it, then the user of each class. For
 * the user's own list, the stored own classes are cleared first, so classes gone from the answer
 * disappear locally.
 */
package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ClassDao;
import com.torlaren.hzt.yuan.dao.SchoolDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the classes of a school with its staff, or the signed-in user's own classes, with the
 * users that stand for them and the school.
 */
public class ClassProtocol extends AbstractProtocol {
    private String schoolId;

    public static ClassProtocol getFetchClassBySchoolProtocol(String schoolId) {
        ClassProtocol p = new ClassProtocol();
        p.schoolId = schoolId;
        return p;
    }

    public static ClassProtocol getFetchMyClassProtocol() {
        return new ClassProtocol();
    }

    @Override
    public void execute() throws HztException, JSONException {
        // getFetchClassBySchoolProtocol(null) therefore acts as the own-classes fetch.
        boolean mine = schoolId == null;
        JSONObject answer = request("GET", mine ? "1/classes/mine" : "1/schools/" + schoolId + "/classes", null);
        if (answer.has("school")) {
            SchoolDao.insert(answer.getJSONObject("school"));
        }
        JSONArray staff = answer.optJSONArray("staff");
        for (int i = 0; staff != null && i < staff.length(); i++) {
            UserDao.insert(staff.getJSONObject(i));
        }
        if (mine) {
            // Clearing follows the request, so a failed request keeps the old list.
            ClassDao.clearMine();
        }
        String me = AccountDao.getCurrentUserId();
        JSONArray classes = answer.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject cls = classes.getJSONObject(i);
            JSONArray teachers = cls.getJSONArray("teachers");
            // For the own list, teaches starts true and the loop can't change it. For a school's
            // list, with teachers ["a","b"] and current id "b", the loop makes it true.
            boolean teaches = mine;
            for (int j = 0; j < teachers.length(); j++) {
                teaches |= teachers.getString(j).equals(me);
            }
            ClassDao.insert(cls, teaches);
            UserDao.insert(cls.getJSONObject("user"));
        }
    }
}
