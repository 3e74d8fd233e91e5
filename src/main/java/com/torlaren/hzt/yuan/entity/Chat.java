package com.torlaren.hzt.yuan.entity;

import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.UserDao;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat: private (type 0, two users) or group (type 1); a group chat of a class or of the
 * school's staff has its members set by the server.
 */
public class Chat {
    public static final String CATEGORY_CLASS = "class";
    public static final String CATEGORY_STAFF = "staff";

    public String id;
    public int type;
    public String name;
    public String ownerId;
    public int showName;
    public String category;
    public List<String> memberIds = new ArrayList<String>();

    /**
     * The members stored locally, in the chat's order.
     */
    public List<User> getMembers() {
        List<User> users = new ArrayList<User>();
        for (String memberId : memberIds) {
            User user = UserDao.getUserByID(memberId);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * The member who is not the signed-in user, or null when not stored.
     */
    public User getOther() {
        String me = AccountDao.getCurrentUserId();
        for (String memberId : memberIds) {
            if (!memberId.equals(me)) {
                return UserDao.getUserByID(memberId);
            }
        }
        return null;
    }

    public boolean isClassChat() {
        return CATEGORY_CLASS.equals(category);
    }

    public boolean isStaffChat() {
        return CATEGORY_STAFF.equals(category);
    }
}
