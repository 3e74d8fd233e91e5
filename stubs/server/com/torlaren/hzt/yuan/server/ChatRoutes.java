// Stand-in for the app's server: chats, their members and entries. Class and staff chats take
// their members from the class (teachers and parents) and from the school's staff.
package com.torlaren.hzt.yuan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ChatRoutes {

    static void register(final StubServer s) {
        s.route("/1/chats", true, call -> {
            String me = call.user.getString("id");
            String[] parts = call.path.replaceFirst("^/", "").split("/");
            if (parts[0].isEmpty() && call.method.equals("POST")) {
                return create(s, me, call.body.optJSONArray("members"));
            }
            if (parts[0].isEmpty() && call.method.equals("GET")) {
                return list(s, me);
            }
            JSONObject chat = s.get("chats", "id", parts[0]);
            List<String> members = members(s, chat);
            if (!members.contains(me)) {
                throw new StubServer.Failure(403, "您已不在该聊天中");
            }
            boolean system = chat.has("category");
            String what = call.method + " " + (parts.length > 1 ? parts[1] : "");
            if (what.equals("GET ") || what.equals("GET members")) {
                JSONObject answer = answer(s, chat, me);
                if (what.equals("GET ")) {
                    JSONArray entries = new JSONArray();
                    long cleared = chat.optJSONObject("cleared") == null ? 0 : chat.getJSONObject("cleared").optLong(me);
                    for (JSONObject e : SchoolRoutes.all(s, "entries")) {
                        if (e.getString("chatId").equals(chat.getString("id")) && e.getLong("createAt") > cleared) {
                            entries.put(e);
                        }
                    }
                    answer.put("entries", entries);
                }
                return answer;
            }
            if (what.equals("POST clean")) {
                long before = call.body.optLong("before", -1);
                if (before < 0) {
                    throw new StubServer.Failure(400, "缺少清除时间");
                }
                JSONObject cleared = chat.optJSONObject("cleared");
                if (cleared == null) {
                    chat.put("cleared", cleared = new JSONObject());
                }
                cleared.put(me, Math.max(before, cleared.optLong(me)));
                return new JSONObject();
            }
            if (what.equals("PUT showname")) {
                if (!call.body.has("show")) {
                    throw new StubServer.Failure(400, "缺少显示设置");
                }
                JSONObject shows = chat.optJSONObject("showNames");
                if (shows == null) {
                    chat.put("showNames", shows = new JSONObject());
                }
                shows.put(me, call.body.getBoolean("show"));
                return answer(s, chat, me);
            }
            if (system) {
                throw new StubServer.Failure(403, "该聊天的成员由学校设定");
            }
            JSONArray ids = chat.getJSONArray("members");
            if (what.equals("DELETE ")) {
                ids.remove(members.indexOf(me));
                if (ids.length() == 0) {
                    s.list("chats").remove(SchoolRoutes.all(s, "chats").indexOf(chat));
                } else if (me.equals(chat.optString("ownerId"))) {
                    chat.put("ownerId", ids.getString(0));
                }
                return new JSONObject();
            }
            if (what.equals("PUT name")) {
                if (chat.getInt("type") != 1 || !call.body.has("name")) {
                    throw new StubServer.Failure(400, "名称不能为空");
                }
                chat.put("name", call.body.getString("name"));
                return answer(s, chat, me);
            }
            if (what.equals("POST members")) {
                JSONArray add = call.body.optJSONArray("ids");
                if (chat.getInt("type") != 1 || add == null || add.length() == 0) {
                    throw new StubServer.Failure(400, "没有要添加的成员");
                }
                for (int i = 0; i < add.length(); i++) {
                    s.get("users", "id", add.getString(i));
                    if (!members.contains(add.getString(i))) {
                        ids.put(add.getString(i));
                    }
                }
                return answer(s, chat, me);
            }
            if (what.equals("DELETE members") && parts.length == 3) {
                if (!me.equals(chat.optString("ownerId"))) {
                    throw new StubServer.Failure(403, "只有群主可以移除成员");
                }
                if (!members.contains(parts[2]) || parts[2].equals(me)) {
                    throw new StubServer.Failure(parts[2].equals(me) ? 400 : 404, "该用户不是成员");
                }
                ids.remove(members.indexOf(parts[2]));
                return answer(s, chat, me);
            }
            throw new StubServer.Failure(404, "没有这个接口");
        });
    }

    /** A group chat owned by me with the given users. */
    private static JSONObject create(StubServer s, String me, JSONArray users) throws JSONException, StubServer.Failure {
        if (users == null || users.length() == 0) {
            throw new StubServer.Failure(400, "缺少成员");
        }
        JSONArray ids = new JSONArray().put(me);
        for (int i = 0; i < users.length(); i++) {
            s.get("users", "id", users.getString(i));
            ids.put(users.getString(i));
        }
        JSONObject chat = new JSONObject().put("id", "chat" + System.nanoTime())
                .put("type", 1).put("name", "").put("ownerId", me).put("members", ids);
        s.list("chats").put(chat);
        return answer(s, chat, me);
    }

    /** The chats I am a member of, as I see them, with their members' users. */
    private static JSONObject list(StubServer s, String me) throws JSONException, StubServer.Failure {
        JSONArray chats = new JSONArray();
        JSONArray users = new JSONArray();
        for (JSONObject chat : SchoolRoutes.all(s, "chats")) {
            if (members(s, chat).contains(me)) {
                JSONObject one = answer(s, chat, me);
                chats.put(one.getJSONObject("chat"));
                JSONArray u = one.getJSONArray("users");
                for (int i = 0; i < u.length(); i++) {
                    users.put(u.get(i));
                }
            }
        }
        return new JSONObject().put("chats", chats).put("users", users);
    }

    /** The members: a class's teachers and parents, the school's staff, or those stored. */
    static List<String> members(StubServer s, JSONObject chat) throws JSONException, StubServer.Failure {
        List<String> ids = new ArrayList<String>();
        if ("class".equals(chat.optString("category"))) {
            JSONObject cls = s.get("classes", "id", chat.getString("classId"));
            JSONArray teachers = cls.getJSONArray("teachers");
            for (int i = 0; i < teachers.length(); i++) {
                ids.add(teachers.getString(i));
            }
            for (JSONObject st : SchoolRoutes.children(s, cls.getString("id"), null)) {
                JSONArray parents = st.getJSONArray("parents");
                for (int i = 0; i < parents.length(); i++) {
                    if (!ids.contains(parents.getString(i))) {
                        ids.add(parents.getString(i));
                    }
                }
            }
        } else if ("staff".equals(chat.optString("category"))) {
            for (JSONObject u : SchoolRoutes.staff(s, chat.getString("schoolId"))) {
                ids.add(u.getString("id"));
            }
        } else {
            JSONArray stored = chat.getJSONArray("members");
            for (int i = 0; i < stored.length(); i++) {
                ids.add(stored.getString(i));
            }
        }
        return ids;
    }

    /** The chat as this user sees it, with its members' users. */
    private static JSONObject answer(StubServer s, JSONObject chat, String me) throws JSONException, StubServer.Failure {
        List<String> ids = members(s, chat);
        JSONArray users = new JSONArray();
        for (String id : ids) {
            users.put(s.get("users", "id", id));
        }
        JSONObject shows = chat.optJSONObject("showNames");
        JSONObject view = new JSONObject().put("id", chat.getString("id")).put("type", chat.getInt("type"))
                .put("name", chat.optString("name")).put("ownerId", chat.opt("ownerId"))
                .put("category", chat.opt("category")).put("members", new JSONArray(ids))
                .put("showName", shows != null && shows.optBoolean(me) ? 1 : 0);
        return new JSONObject().put("chat", view).put("users", users);
    }
}
