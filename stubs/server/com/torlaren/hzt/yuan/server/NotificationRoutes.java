// Stand-in for the app's server: hands out, once, the notifications waiting for the user.
package com.torlaren.hzt.yuan.server;

import org.json.JSONArray;
import org.json.JSONObject;

class NotificationRoutes {

    static void register(final StubServer s) {
        s.route("/1/notifications", true, call -> {
            JSONArray waiting = s.list("notifications");
            JSONArray mine = new JSONArray();
            JSONArray rest = new JSONArray();
            for (int i = 0; i < waiting.length(); i++) {
                JSONObject n = waiting.getJSONObject(i);
                (call.user.getString("id").equals(n.optString("userid")) ? mine : rest).put(n);
            }
            s.state.put("notifications", rest);
            return new JSONObject().put("notifications", mine);
        });
    }
}
