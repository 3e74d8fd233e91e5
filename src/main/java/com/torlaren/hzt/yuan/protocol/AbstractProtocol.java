package com.torlaren.hzt.yuan.protocol;

import android.os.Build;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.entity.Account;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.exception.HztNetworkException;
import com.torlaren.hzt.yuan.task.AbstractTask;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.util.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the protocols: one JSON call to the app's server at HztApp.SYSTEM_HOST.
 */
public abstract class AbstractProtocol extends AbstractTask {
    public static final String HEADER_CLIENT = "X-Hzt-Client";
    public static final String HEADER_TOKEN = "X-Hzt-Token";

    /**
     * Sends the request and returns the server's JSON answer. No connection gives a
     * HztNetworkException; an HTTP or server error gives a HztException with that code and the
     * server's message.
     */
    protected JSONObject request(String method, String path, JSONObject body) throws HztException {
        byte[] answer;
        try {
            answer = exchange(method, HztApp.SYSTEM_HOST + path,
                    body == null ? null : body.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        } catch (IOException e) {
            throw new HztNetworkException(e);
        }
        try {
            return answer.length == 0 ? new JSONObject() : new JSONObject(new String(answer, "UTF-8"));
        } catch (JSONException | IOException e) {
            throw new HztException(TaskUtil.CODE_UNEXPECTED, null);
        }
    }

    /**
     * Sends body (when not null) to url and returns the answer's bytes. An HTTP error gives a
     * HztException with the code and message of the server's JSON answer, or the HTTP status.
     */
    protected static byte[] exchange(String method, String url, byte[] body, String type) throws IOException, HztException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        conn.setRequestProperty(HEADER_CLIENT, String.format(HztApp.REQUEST_HEADER_FORMAT,
                HztApp.REQUEST_HEADER_APPNAME, SystemUtil.getCurrentVersionName(), "android",
                Build.VERSION.SDK_INT));
        Account account = AccountDao.getCurrent();
        if (account != null && account.token != null) {
            conn.setRequestProperty(HEADER_TOKEN, account.token);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int status = conn.getResponseCode();
        byte[] answer = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
        if (status >= 400) {
            JSONObject error;
            try {
                error = new JSONObject(new String(answer, "UTF-8"));
            } catch (JSONException e) {
                error = new JSONObject();
            }
            throw new HztException(error.optInt("code", status), error.optString("message", null));
        }
        return answer;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] chunk = new byte[8192];
                for (int n; (n = input.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
            }
        }
        return buffer.toByteArray();
    }
}
