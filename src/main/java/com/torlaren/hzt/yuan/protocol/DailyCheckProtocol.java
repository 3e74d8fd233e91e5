/*
 * Reads a class's check-ins or health checks for the day, or submits health checks, through one
 * execute. The factory methods only set the path and, for submission, the list. execute posts when
 * a list was given and gets otherwise, then reads whichever of "userIds" and "healthChecks" the
 * answer holds into the fields the two getters return. Before execute, or when the answer lacks a
 * key, the matching getter returns null.
 */
package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.entity.HealthCheck;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A class's daily checks: the children checked in today, and their health checks, fetched or
 * submitted.
 */
public class DailyCheckProtocol extends AbstractProtocol {
    private String path;
    /**
     * A non-null list selects POST; an empty list still posts an empty "checks" array.
     */
    private List<HealthCheck> submitted;
    /**
     * This is only replaced when an answer holds "userIds", so it keeps the result of an earlier
     * run otherwise.
     */
    private List<String> userIds;
    private List<HealthCheck> healthChecks;

    private static DailyCheckProtocol create(String path, List<HealthCheck> submitted) {
        DailyCheckProtocol p = new DailyCheckProtocol();
        p.path = path;
        p.submitted = submitted;
        return p;
    }

    public static DailyCheckProtocol getCheckInStatusProtocol(String classId) {
        return create("1/daily_check/" + classId + "/checkins", null);
    }

    public static DailyCheckProtocol getHealthCheckProtocol(String classId) {
        return create("1/daily_check/" + classId + "/health", null);
    }

    public static DailyCheckProtocol submitHealthCheckProtocol(String classId, List<HealthCheck> checks) {
        return create("1/daily_check/" + classId + "/health", checks);
    }

    @Override
    public void execute() throws HztException, JSONException {
        JSONObject body = null;
        if (submitted != null) {
            JSONArray checks = new JSONArray();
            for (HealthCheck hc : submitted) {
                checks.put(new JSONObject().put("userId", hc.userId).put("type", hc.type).put("detail", hc.detail));
            }
            body = new JSONObject().put("checks", checks);
        }
        // The method follows from body, which is non-null only for submitHealthCheckProtocol.
        JSONObject answer = request(body == null ? "GET" : "POST", path, body);
        JSONArray ids = answer.optJSONArray("userIds");
        if (ids != null) {
            userIds = new ArrayList<String>();
            for (int i = 0; i < ids.length(); i++) {
                userIds.add(ids.getString(i));
            }
        }
        JSONArray checks = answer.optJSONArray("healthChecks");
        if (checks != null) {
            healthChecks = new ArrayList<HealthCheck>();
            for (int i = 0; i < checks.length(); i++) {
                JSONObject json = checks.getJSONObject(i);
                HealthCheck hc = new HealthCheck();
                hc.userId = json.getString("userId");
                hc.type = json.getInt("type");
                // A missing detail becomes an empty string, while missing userId or type throws
                // JSONException.
                hc.detail = json.optString("detail");
                healthChecks.add(hc);
            }
        }
    }

    /** The ids of the children checked in today. */
    public List<String> getUserIdResult() {
        return userIds;
    }

    /**
     * This returns the held list itself, so changes by the caller show in later calls; it is null
     * unless the answer had "healthChecks".
     */
    public List<HealthCheck> getHealthCheckResult() {
        return healthChecks;
    }
}
