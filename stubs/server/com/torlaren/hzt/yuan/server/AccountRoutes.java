// Stand-in for the app's server: signing in and the signed-in user's profile.
package com.torlaren.hzt.yuan.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

class AccountRoutes {

    static void register(final StubServer s) {
        s.route("/1/signin", false, call -> {
            JSONObject account = s.find("accounts", "account", call.body.optString("account"));
            if (account == null || !account.optString("password").equals(call.body.optString("password"))) {
                throw new StubServer.Failure(403, "账号或密码错误");
            }
            account.put("token", UUID.randomUUID().toString());
            return userData(s, s.get("users", "id", account.getString("userid")))
                    .put("userid", account.getString("userid"))
                    .put("token", account.getString("token"))
                    .put("status", account.optInt("status", 1));
        });
        s.route("/1/profile", true, call -> userData(s, call.user));
    }

    /** The signed-in user's data: the profile, the secretary's user id and the file server. */
    private static JSONObject userData(StubServer s, JSONObject user) throws JSONException {
        return new JSONObject().put("profile", user)
                .put("secretaryId", s.state.getString("secretaryId"))
                .put("fileServer", s.state.getJSONObject("fileServer"));
    }
}
