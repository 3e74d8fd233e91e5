package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.dao.ForumDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Adds members to a forum, or fetches the forum with its members into ForumDao and UserDao.
 * Members are sent as the selection map: a class user id or "allStaff" to the user ids chosen
 * there, an empty list meaning all of them.
 */
public class ForumMembersProtocol extends AbstractProtocol {
    private String forumId;
    private String members;
    private int resultCount;

    /**
     * The selection map as the JSON the server takes, or null for a null map.
     */
    public static JSONObject buildDataParamsFromMap(Map<String, List<String>> map) {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            try {
                json.put(e.getKey(), new JSONArray(e.getValue()));
            } catch (JSONException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return json;
    }

    public static ForumMembersProtocol getAddMemberProtocol(String forumId, String json) {
        ForumMembersProtocol p = new ForumMembersProtocol();
        p.forumId = forumId;
        p.members = json;
        return p;
    }

    public static ForumMembersProtocol getFetchMembersProtocol(String forumId) {
        return getAddMemberProtocol(forumId, null);
    }

    /**
     * How many members the server added.
     */
    public int getResultCount() {
        return resultCount;
    }

    @Override
    public void execute() throws HztException, JSONException {
        JSONObject answer;
        if (members != null) {
            answer = request("POST", "1/forums/" + forumId + "/members",
                    new JSONObject().put("members", new JSONObject(members)));
            resultCount = answer.getInt("count");
        } else {
            answer = request("GET", "1/forums/" + forumId, null);
            JSONArray users = answer.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                UserDao.insert(users.getJSONObject(i));
            }
        }
        ForumDao.insert(answer.getJSONObject("forum"));
    }
}
