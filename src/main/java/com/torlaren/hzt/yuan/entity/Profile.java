package com.torlaren.hzt.yuan.entity;

import com.torlaren.hzt.yuan.dao.ForumDao;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's profile as the server sends it. role is "master" (head of school),
 * "admin", "teacher" or "parent"; chargeOf holds the class user ids the user is form master of.
 */
public class Profile {
    public String id;
    public String name;
    public String doudouNo;
    public String icon;
    public int gender;
    public int questionsEnabled;
    public String schoolId;
    public String role;
    public List<String> chargeOf = new ArrayList<String>();

    public static Profile fromJson(JSONObject json) {
        Profile p = new Profile();
        p.id = json.optString("id");
        p.name = json.optString("name");
        p.doudouNo = json.optString("doudouNo");
        p.icon = json.optString("icon", null);
        p.gender = json.optInt("gender");
        p.questionsEnabled = json.optInt("questionsEnabled");
        p.schoolId = json.optString("schoolId", null);
        p.role = json.optString("role");
        JSONArray charge = json.optJSONArray("chargeOf");
        for (int i = 0; charge != null && i < charge.length(); i++) {
            p.chargeOf.add(charge.optString(i));
        }
        return p;
    }

    public String getFullName() {
        return name;
    }

    public boolean isMaster() {
        return "master".equals(role);
    }

    public boolean isAdmin() {
        return "admin".equals(role);
    }

    public boolean isFormMaster() {
        return hasChargeOf();
    }

    public boolean hasChargeOf() {
        return chargeOf != null && !chargeOf.isEmpty();
    }

    public String getCurrentSchoolId() {
        return schoolId;
    }

    public boolean isManagingSchool() {
        return isMaster() || isAdmin();
    }

    /**
     * The school's heads may manage every forum, others only the forums they own.
     */
    public boolean canManageForum(String forumId) {
        Forum forum = ForumDao.getObject(forumId);
        return isManagingSchool() || (forum != null && forum.ownerId.equals(id));
    }
}
