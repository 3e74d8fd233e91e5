// Stand-in for the app's server (not part of this project): a small HTTP server on 127.0.0.1
// that keeps its state in memory, loaded from a JSON seed file, and serves the protocols' calls.
package com.torlaren.hzt.yuan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    public static final String SEED = "stubs/server/seed.json";

    /** The server's whole state: the seed as loaded, changed by the calls. */
    public final JSONObject state;
    private final HttpServer http;

    /** One call: its method, path below the route, query, JSON body and the signed-in user. */
    public static class Call {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<String, String>();
        public JSONObject body;
        public byte[] raw;
        public JSONObject user;
    }

    /** An error answer: the HTTP status, and the code and message in the body. */
    public static class Failure extends Exception {
        final int status;
        final int code;

        public Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public Failure(int status, String message) {
            this(status, status, message);
        }
    }

    public interface Handler {
        /** Answers a call with a JSON object, or with raw bytes as a byte[]. */
        Object serve(Call call) throws Failure, JSONException;
    }

    private StubServer(JSONObject state, int port) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AccountRoutes.register(this);
        NotificationRoutes.register(this);
        SchoolRoutes.register(this);
        ChatRoutes.register(this);
        FileRoutes.register(this);
        UnreadRoutes.register(this);
        FeedbackRoutes.register(this);
        CheckRoutes.register(this);
        ForumRoutes.register(this);
        http.start();
    }

    /**
     * Starts on the port given (0: any free one) with the state from the seed file, pointing the
     * file server's host at itself.
     */
    public static StubServer start(String seedPath, int port) throws IOException, JSONException {
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        StubServer server = new StubServer(new JSONObject(seed), port);
        server.state.getJSONObject("fileServer").put("host", server.host() + "files/");
        return server;
    }

    /** The base address the app's SYSTEM_HOST names for this server. */
    public String host() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Serves every path under prefix; a signed-in route answers 401 to a missing or wrong token. */
    public void route(final String prefix, final boolean signedIn, final Handler handler) {
        http.createContext(prefix, exchange -> {
            try {
                answer(exchange, 200, serveCall(exchange, prefix, signedIn, handler));
            } catch (Failure f) {
                answer(exchange, f.status, error(f.code, f.getMessage()));
            } catch (Exception e) {
                answer(exchange, 500, error(500, String.valueOf(e)));
            }
        });
    }

    private synchronized Object serveCall(HttpExchange exchange, String prefix, boolean signedIn,
                                          Handler handler) throws Exception {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getPath().substring(prefix.length());
        String q = exchange.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            String[] kv = pair.split("=", 2);
            call.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        call.raw = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (call.raw.length > 0 && type != null && type.startsWith("application/json")) {
            try {
                call.body = new JSONObject(new String(call.raw, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Failure(400, "请求格式错误");
            }
        }
        if (call.body == null) {
            call.body = new JSONObject();
        }
        JSONObject account = find("accounts", "token", exchange.getRequestHeaders().getFirst("X-Hzt-Token"));
        call.user = account == null ? null : find("users", "id", account.getString("userid"));
        if (signedIn && call.user == null) {
            throw new Failure(401, "登录已失效");
        }
        return handler.serve(call);
    }

    private static String error(int code, String message) {
        return "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}";
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[]
                ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The list under key in the state, made empty when missing. */
    public JSONArray list(String key) {
        JSONArray a = state.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            try {
                state.put(key, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    /** The first object in the list under key whose field equals value, or null. */
    public JSONObject find(String key, String field, String value) {
        JSONArray a = list(key);
        for (int i = 0; value != null && i < a.length(); i++) {
            if (value.equals(a.optJSONObject(i).optString(field, null))) {
                return a.optJSONObject(i);
            }
        }
        return null;
    }

    /** Like find, but answers 404 when there is none. */
    public JSONObject get(String key, String field, String value) throws Failure {
        JSONObject o = find(key, field, value);
        if (o == null) {
            throw new Failure(404, "找不到" + value);
        }
        return o;
    }
}
