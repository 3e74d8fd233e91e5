// Stand-in for the app's file server: keeps uploaded files in memory and serves them by url.
package com.torlaren.hzt.yuan.server;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class FileRoutes {

    static void register(final StubServer s) {
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        s.route("/files/", false, call -> {
            if (call.method.equals("POST")) {
                if (call.raw.length == 0) {
                    throw new StubServer.Failure(400, "文件为空");
                }
                String path = call.path + "/" + files.size();
                files.put(path, call.raw);
                return new JSONObject().put("url", s.host() + "files/" + path);
            }
            byte[] file = files.get(call.path);
            if (file == null) {
                throw new StubServer.Failure(404, "文件不存在");
            }
            return file;
        });
    }
}
