// Stand-in for the app's server: the school's classes, staff, children and users.
package com.torlaren.hzt.yuan.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SchoolRoutes {

    static void register(final StubServer s) {
        // /1/schools/{id}/classes and /1/schools/{id}/staff
        s.route("/1/schools/", true, call -> {
            String[] parts = call.path.split("/");
            JSONObject school = s.get("schools", "id", parts[0]);
            if (!school.getString("id").equals(call.user.optString("schoolId"))) {
                throw new StubServer.Failure(403, "不是本校的");
            }
            if (parts.length == 2 && parts[1].equals("classes")) {
                JSONArray classes = new JSONArray();
                for (JSONObject c : all(s, "classes")) {
                    if (c.getString("schoolId").equals(school.getString("id"))) {
                        classes.put(withUser(s, c));
                    }
                }
                return new JSONObject().put("school", school).put("classes", classes).put("staff", new JSONArray(staff(s, school.getString("id"))));
            }
            if (parts.length == 2 && parts[1].equals("staff")) {
                return new JSONObject().put("users", new JSONArray(staff(s, school.getString("id"))));
            }
            throw new StubServer.Failure(404, "没有这个接口");
        });
        // /1/classes/mine and /1/classes/{id}/students
        s.route("/1/classes/", true, call -> {
            String me = call.user.getString("id");
            if (call.path.equals("mine")) {
                JSONArray classes = new JSONArray();
                for (JSONObject c : all(s, "classes")) {
                    if (has(c.getJSONArray("teachers"), me) || !children(s, c.getString("id"), me).isEmpty()) {
                        classes.put(withUser(s, c));
                    }
                }
                return new JSONObject().put("classes", classes)
                        .put("school", s.find("schools", "id", call.user.optString("schoolId")));
            }
            String[] parts = call.path.split("/");
            JSONObject cls = s.get("classes", "id", parts[0]);
            if (parts.length != 2 || !parts[1].equals("students")) {
                throw new StubServer.Failure(404, "没有这个接口");
            }
            if (!cls.getString("schoolId").equals(call.user.optString("schoolId"))) {
                throw new StubServer.Failure(403, "不是本校的");
            }
            JSONArray students = new JSONArray();
            JSONArray parents = new JSONArray();
            for (JSONObject st : children(s, cls.getString("id"), null)) {
                students.put(st);
                JSONArray ids = st.getJSONArray("parents");
                for (int i = 0; i < ids.length(); i++) {
                    parents.put(s.get("users", "id", ids.getString(i)));
                }
            }
            return new JSONObject().put("students", students).put("parents", parents);
        });
        s.route("/1/users", true, call -> {
            JSONArray ids = call.body.optJSONArray("ids");
            if (ids == null) {
                throw new StubServer.Failure(400, "缺少用户");
            }
            JSONArray users = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                users.put(s.get("users", "id", ids.getString(i)));
            }
            return new JSONObject().put("users", users);
        });
    }

    /** The teachers, masters and admins of the school. */
    static List<JSONObject> staff(StubServer s, String schoolId) throws JSONException {
        List<JSONObject> staff = new ArrayList<JSONObject>();
        for (JSONObject u : all(s, "users")) {
            if (schoolId.equals(u.optString("schoolId")) && u.optString("role").matches("teacher|master|admin")) {
                staff.add(u);
            }
        }
        return staff;
    }

    /** The objects of the list under key. */
    static List<JSONObject> all(StubServer s, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray a = s.list(key);
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getJSONObject(i));
        }
        return list;
    }

    static boolean has(JSONArray ids, String id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The children of a class; with a parent given, only that parent's. */
    static List<JSONObject> children(StubServer s, String classId, String parent) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject st : all(s, "students")) {
            if (st.getString("classId").equals(classId) && (parent == null || has(st.getJSONArray("parents"), parent))) {
                list.add(st);
            }
        }
        return list;
    }

    private static JSONObject withUser(StubServer s, JSONObject cls) throws JSONException, StubServer.Failure {
        return new JSONObject(cls.toString()).put("user", s.get("users", "id", cls.getString("userId")));
    }
}
