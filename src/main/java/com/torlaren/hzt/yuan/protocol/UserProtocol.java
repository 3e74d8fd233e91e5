/*
 * Stores users from two requests: execute gets the staff of the current user's school, and
 * fetchUsers posts a list of ids. Both pass the answer to store, which inserts every element of
 * its "users" array through UserDao.
 */
package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Fetches users into UserDao: given ones, or the staff of the signed-in user's school.
 */
public class UserProtocol extends AbstractProtocol {

    public static UserProtocol getSchoolStaffProtocol() {
        return new UserProtocol();
    }

    @Override
    public void execute() throws HztException, JSONException {
        store(request("GET", "1/schools/" + AccountDao.getCurrentSchoolId() + "/staff", null));
    }

    /**
     * Fetches the given users; unless force is set, only those not stored yet.
     */
    public static void fetchUsers(Set<String> userIds, boolean force) throws HztException, JSONException {
        JSONArray ids = new JSONArray();
        for (String id : userIds) {
            // With ids {a, b}, a already stored and force false, only b is sent.
            if (force || UserDao.getUserByID(id) == null) {
                ids.put(id);
            }
        }
        // When nothing is left to fetch, no request is made.
        if (ids.length() > 0) {
            // A fresh instance is made only to use request.
            store(new UserProtocol().request("POST", "1/users", new JSONObject().put("ids", ids)));
        }
    }

    private static void store(JSONObject answer) throws JSONException {
        JSONArray users = answer.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            UserDao.insert(users.getJSONObject(i));
        }
    }
}
