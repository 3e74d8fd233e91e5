package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.dao.ForumDao;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a forum (with its icon and first members), changes its name, description or icon,
 * deletes it, or lists the signed-in user's forums; the forums as the server answers are kept in
 * ForumDao. A local icon file is uploaded to the file server first.
 */
public class ForumProtocol extends AbstractProtocol {
    private String method;
    private String name;
    private String desc;
    private String filePath;
    private JSONObject members;
    /** The forum's id; set by the server's answer when creating. */
    public String forumId;
    /** The forums of getForums' answer, in its order. */
    public List<String> forumIds = new ArrayList<String>();

    public static ForumProtocol getForums() {
        ForumProtocol p = new ForumProtocol();
        p.method = "GET";
        return p;
    }

    public static ForumProtocol createForum(String name, String desc, String filePath, JSONObject members) {
        ForumProtocol p = new ForumProtocol();
        p.method = "POST";
        p.name = name;
        p.desc = desc;
        p.filePath = filePath;
        p.members = members;
        return p;
    }

    public static ForumProtocol setForumProfile(String forumId, String name, String desc, String filePath) {
        ForumProtocol p = createForum(name, desc, filePath, null);
        p.method = "PUT";
        p.forumId = forumId;
        return p;
    }

    public static ForumProtocol deleteForum(String forumId) {
        ForumProtocol p = new ForumProtocol();
        p.method = "DELETE";
        p.forumId = forumId;
        return p;
    }

    @Override
    public void execute() throws HztException, JSONException {
        if (method.equals("GET")) {
            JSONArray forums = request(method, "1/forums", null).getJSONArray("forums");
            for (int i = 0; i < forums.length(); i++) {
                ForumDao.insert(forums.getJSONObject(i));
                forumIds.add(forums.getJSONObject(i).getString("id"));
            }
            return;
        }
        if (method.equals("DELETE")) {
            request(method, "1/forums/" + forumId, null);
            ForumDao.delete(forumId);
            return;
        }
        JSONObject body = new JSONObject().put("name", name).put("desc", desc).put("members", members);
        if (filePath != null) {
            ImageProtocol upload = ImageProtocol.upload(filePath);
            upload.execute();
            body.put("icon", upload.getResultUrl());
        }
        JSONObject forum = request(method, forumId == null ? "1/forums" : "1/forums/" + forumId, body)
                .getJSONObject("forum");
        ForumDao.insert(forum);
        forumId = forum.getString("id");
    }
}
