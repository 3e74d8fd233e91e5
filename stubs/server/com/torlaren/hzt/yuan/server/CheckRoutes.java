// Stand-in for the app's server: the children checked in today and their health checks, per class.
package com.torlaren.hzt.yuan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CheckRoutes {

    static void register(final StubServer s) {
        // /1/daily_check/{classId}/checkins (GET) and /1/daily_check/{classId}/health (GET, POST)
        s.route("/1/daily_check/", true, call -> {
            String[] parts = call.path.split("/");
            JSONObject cls = s.get("classes", "id", parts[0]);
            if (parts.length != 2 || !parts[1].matches("checkins|health")) {
                throw new StubServer.Failure(404, "没有这个接口");
            }
            boolean head = call.user.optString("role").matches("master|admin")
                    && cls.getString("schoolId").equals(call.user.optString("schoolId"));
            if (!head && !SchoolRoutes.has(call.user.getJSONArray("chargeOf"), cls.getString("userId"))
                    && !SchoolRoutes.has(cls.getJSONArray("teachers"), call.user.getString("id"))) {
                throw new StubServer.Failure(403, "您不负责该班级");
            }
            JSONArray checkedIn = new JSONArray();
            for (JSONObject c : SchoolRoutes.all(s, "checkins")) {
                if (c.getString("classId").equals(cls.getString("id"))) {
                    checkedIn.put(c.getString("userId"));
                }
            }
            if (parts[1].equals("checkins")) {
                return new JSONObject().put("userIds", checkedIn);
            }
            if (call.method.equals("POST")) {
                store(s, cls.getString("id"), checkedIn, call.body.optJSONArray("checks"));
            }
            JSONArray checks = new JSONArray();
            for (JSONObject hc : SchoolRoutes.all(s, "healthChecks")) {
                if (hc.getString("classId").equals(cls.getString("id"))) {
                    checks.put(hc);
                }
            }
            return new JSONObject().put("healthChecks", checks);
        });
    }

    /** Keeps each check of a child checked in today, in place of that child's earlier one. */
    private static void store(StubServer s, String classId, JSONArray checkedIn, JSONArray checks)
            throws StubServer.Failure, JSONException {
        if (checks == null) {
            throw new StubServer.Failure(400, "缺少健康检查");
        }
        for (int i = 0; i < checks.length(); i++) {
            JSONObject hc = checks.getJSONObject(i);
            if (!SchoolRoutes.has(checkedIn, hc.optString("userId"))) {
                throw new StubServer.Failure(400, "今天未入园：" + hc.optString("userId"));
            }
            int type = hc.optInt("type", -1);
            if (type < 0 || type > 2) {
                throw new StubServer.Failure(400, "未选择健康状况：" + hc.getString("userId"));
            }
        }
        JSONArray stored = s.list("healthChecks");
        for (int i = 0; i < checks.length(); i++) {
            JSONObject hc = checks.getJSONObject(i);
            for (int j = stored.length() - 1; j >= 0; j--) {
                if (stored.getJSONObject(j).getString("userId").equals(hc.getString("userId"))) {
                    stored.remove(j);
                }
            }
            stored.put(new JSONObject().put("classId", classId).put("userId", hc.getString("userId"))
                    .put("type", hc.getInt("type")).put("detail", hc.optString("detail")));
        }
    }
}
