// Stand-in for the app's server: the school's forums and their members.
package com.torlaren.hzt.yuan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

class ForumRoutes {

    static void register(final StubServer s) {
        // /1/forums, /1/forums/{id} and /1/forums/{id}/members
        s.route("/1/forums", true, call -> {
            String[] parts = call.path.replaceFirst("^/", "").split("/");
            String school = call.user.optString("schoolId");
            if (parts[0].isEmpty() && call.method.equals("GET")) {
                JSONArray forums = new JSONArray();
                for (JSONObject forum : SchoolRoutes.all(s, "forums")) {
                    if (SchoolRoutes.has(forum.getJSONArray("members"), call.user.getString("id"))) {
                        forums.put(forum);
                    }
                }
                return new JSONObject().put("forums", forums);
            }
            if (parts[0].isEmpty() && call.method.equals("POST")) {
                if (call.user.optString("role").equals("parent")) {
                    throw new StubServer.Failure(403, "家长不能创建版块");
                }
                JSONObject forum = new JSONObject().put("id", newId(s)).put("schoolId", school)
                        .put("ownerId", call.user.getString("id"))
                        .put("members", new JSONArray().put(call.user.getString("id")));
                profile(s, forum, call.body);
                if (call.body.optJSONObject("members") != null && call.body.getJSONObject("members").length() > 0) {
                    addMembers(s, forum, call.body.opt("members"));
                }
                s.list("forums").put(forum);
                return new JSONObject().put("forum", forum);
            }
            JSONObject forum = s.get("forums", "id", parts[0]);
            if (!forum.getString("schoolId").equals(school)) {
                throw new StubServer.Failure(403, "不是本校的");
            }
            if (parts.length == 1 && call.method.equals("GET")) {
                JSONArray users = new JSONArray();
                JSONArray members = forum.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    users.put(s.get("users", "id", members.getString(i)));
                }
                return new JSONObject().put("forum", forum).put("users", users);
            }
            boolean manager = forum.getString("ownerId").equals(call.user.getString("id"))
                    || call.user.optString("role").matches("master|admin");
            if (!manager) {
                throw new StubServer.Failure(403, "您不能管理该版块");
            }
            if (parts.length == 1 && call.method.equals("PUT")) {
                profile(s, forum, call.body);
                return new JSONObject().put("forum", forum);
            }
            if (parts.length == 1 && call.method.equals("DELETE")) {
                JSONArray forums = s.list("forums");
                for (int i = 0; i < forums.length(); i++) {
                    if (forums.getJSONObject(i) == forum) {
                        forums.remove(i);
                    }
                }
                return new JSONObject();
            }
            if (parts.length == 2 && parts[1].equals("members") && call.method.equals("POST")) {
                int count = addMembers(s, forum, call.body.opt("members"));
                return new JSONObject().put("count", count).put("forum", forum);
            }
            throw new StubServer.Failure(404, "没有这个接口");
        });
    }

    private static String newId(StubServer s) {
        int n = s.list("forums").length() + 1;
        while (s.find("forums", "id", "f" + n) != null) {
            n++;
        }
        return "f" + n;
    }

    /** Sets the name (not blank, not another forum's of the school), description and icon given. */
    private static void profile(StubServer s, JSONObject forum, JSONObject body) throws JSONException, StubServer.Failure {
        String name = body.optString("name").trim();
        if (name.isEmpty()) {
            throw new StubServer.Failure(400, "版块名称不能为空");
        }
        for (JSONObject other : SchoolRoutes.all(s, "forums")) {
            if (other != forum && other.getString("schoolId").equals(forum.getString("schoolId"))
                    && other.getString("name").equals(name)) {
                throw new StubServer.Failure(409, 20029, "版块名称已存在");
            }
        }
        forum.put("name", name);
        if (body.has("desc")) {
            forum.put("desc", body.getString("desc"));
        }
        if (body.has("icon")) {
            forum.put("icon", body.getString("icon"));
        }
    }

    /**
     * Adds the members of a selection: a class user id or "allStaff" to the user ids chosen there,
     * an empty list meaning all of them (a class: its children's parents and the school's staff).
     * Answers how many were not members yet; an empty or wrong selection is a bad parameter.
     */
    private static int addMembers(StubServer s, JSONObject forum, Object selection) throws JSONException, StubServer.Failure {
        if (!(selection instanceof JSONObject) || ((JSONObject) selection).length() == 0) {
            throw new StubServer.Failure(400, "没有选择成员");
        }
        JSONObject map = (JSONObject) selection;
        String school = forum.getString("schoolId");
        Set<String> staff = new LinkedHashSet<String>();
        for (JSONObject u : SchoolRoutes.staff(s, school)) {
            staff.add(u.getString("id"));
        }
        Set<String> added = new LinkedHashSet<String>();
        for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Set<String> scope = new LinkedHashSet<String>(staff);
            if (!key.equals("allStaff")) {
                JSONObject cls = s.find("classes", "userId", key);
                if (cls == null || !cls.getString("schoolId").equals(school)) {
                    throw new StubServer.Failure(400, "没有班级：" + key);
                }
                for (JSONObject st : SchoolRoutes.children(s, cls.getString("id"), null)) {
                    JSONArray parents = st.getJSONArray("parents");
                    for (int i = 0; i < parents.length(); i++) {
                        scope.add(parents.getString(i));
                    }
                }
            }
            JSONArray ids = map.optJSONArray(key);
            if (ids == null) {
                throw new StubServer.Failure(400, "格式错误：" + key);
            }
            for (int i = 0; i < ids.length(); i++) {
                if (!scope.contains(ids.getString(i))) {
                    throw new StubServer.Failure(400, "不在" + key + ": " + ids.getString(i));
                }
            }
            if (ids.length() > 0) {
                scope.clear();
                for (int i = 0; i < ids.length(); i++) {
                    scope.add(ids.getString(i));
                }
            }
            added.addAll(scope);
        }
        JSONArray members = forum.getJSONArray("members");
        int count = 0;
        for (String id : added) {
            if (!SchoolRoutes.has(members, id)) {
                members.put(id);
                count++;
            }
        }
        return count;
    }
}
