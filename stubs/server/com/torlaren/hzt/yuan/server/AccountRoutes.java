// Stand-in for the app's server: signing in and the signed-in user's profile.
package com.torlaren.hzt.yuan.server;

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
            return new JSONObject().put("userid", account.getString("userid"))
                    .put("token", account.getString("token"))
                    .put("status", account.optInt("status", 1))
                    .put("profile", s.get("users", "id", account.getString("userid")))
                    .put("fileServer", s.state.getJSONObject("fileServer"));
        });
        s.route("/1/profile", true, call -> new JSONObject().put("profile", call.user));
    }
}
