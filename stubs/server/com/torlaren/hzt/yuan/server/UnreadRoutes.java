// Stand-in for the app's server: the signed-in user's unread counts (service notes, school posts,
// chats, forum topics), kept per user under "unread"; none kept means nothing unread.
package com.torlaren.hzt.yuan.server;

import org.json.JSONObject;

class UnreadRoutes {

    static void register(final StubServer s) {
        s.route("/1/unread", true, call -> {
            JSONObject counts = s.find("unread", "userid", call.user.getString("id"));
            return counts == null ? new JSONObject() : counts;
        });
    }
}
