// Stand-in for the app's server: stores the feedback users send.
package com.torlaren.hzt.yuan.server;

import org.json.JSONObject;

class FeedbackRoutes {

    static void register(final StubServer s) {
        s.route("/1/feedback", true, call -> {
            String content = call.body.optString("content");
            if (content.isEmpty()) {
                throw new StubServer.Failure(400, "反馈内容不能为空");
            }
            s.list("feedback").put(new JSONObject().put("userid", call.user.getString("id"))
                    .put("content", content).put("email", call.body.optString("email"))
                    .put("phone", call.body.optString("phone")));
            return new JSONObject();
        });
    }
}
