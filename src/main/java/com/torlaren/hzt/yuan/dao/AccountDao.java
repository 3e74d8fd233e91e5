/*
 * Reads and writes the account table, where each row is keyed by userid, and picks the signed-in
 * account from it. getCurrent scans rows newest first and returns the first with status 1 or the
 * demo status, so the most recently written signed-in row wins. getCurrentUserId builds on
 * getCurrent, and getCurrentSchoolId goes on through the stored profile.
 */
package com.torlaren.hzt.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.entity.Account;
import com.torlaren.hzt.yuan.entity.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts stored on this device; the current one is the signed-in account.
 */
public class AccountDao {
    public static String secretaryId;

    public static List<Account> getAccounts() {
        List<Account> accounts = new ArrayList<Account>();
        // Ordering by rowid DESC lists the most recently written rows first; because replace
        // deletes and re-inserts a row on a userid conflict, a re-inserted account moves to the
        // front.
        Cursor c = HztApp.database.query("account", null, null, null, null, null, "rowid DESC");
        try {
            while (c.moveToNext()) {
                Account a = new Account();
                a.userid = c.getString(c.getColumnIndexOrThrow("userid"));
                a.token = c.getString(c.getColumnIndexOrThrow("token"));
                a.status = c.getInt(c.getColumnIndexOrThrow("status"));
                a.accountString = c.getString(c.getColumnIndexOrThrow("account_string"));
                accounts.add(a);
            }
        } finally {
            c.close();
        }
        return accounts;
    }

    public static void insert(Account account) {
        ContentValues v = new ContentValues();
        v.put("userid", account.userid);
        v.put("token", account.token);
        v.put("status", account.status);
        v.put("account_string", account.accountString);
        // replace inserts a new row, or overwrites the row with the same userid, so inserting an
        // existing account updates its token and status.
        HztApp.database.replace("account", null, v);
    }

    /**
     * The newest account that is signed in (status 1 or demo), or null.
     */
    public static Account getCurrent() {
        for (Account a : getAccounts()) {
            // The first match wins: with an older status 1 row and a newer demo row, the demo row
            // is returned.
            if (a.status == Account.STATUS_SIGNED_IN || a.isDemo()) {
                return a;
            }
        }
        return null;
    }

    public static String getCurrentUserId() {
        Account a = getCurrent();
        return a == null ? null : a.userid;
    }

    public static String getCurrentSchoolId() {
        // Comes from the signed-in user's profile, so it is null when no account is signed in or
        // its profile is missing or unreadable.
        Profile p = ProfileDao.getCurrent();
        return p == null ? null : p.getCurrentSchoolId();
    }
}
