/*
 * Signs in with an account string and password, or refreshes the signed-in user's profile, and
 * stores what the server answers. signIn sets accountString, so execute posts the credentials,
 * builds an Account from the answer and inserts it through AccountDao; fetchProfile leaves it
 * null, so execute only gets the profile. Both paths then store the profile, set
 * AccountDao.secretaryId and may replace the file-server data kept by HztApp.
 */
package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.entity.Account;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signing in, and fetching the signed-in user's profile.
 */
public class AccountProtocol extends AbstractProtocol {
    /**
     * A null value selects the profile fetch in execute, so signIn with a null account string
     * behaves like fetchProfile.
     */
    private String accountString;
    private String password;

    public static AccountProtocol signIn(String accountString, String password) {
        AccountProtocol p = new AccountProtocol();
        p.accountString = accountString;
        p.password = password;
        return p;
    }

    public static AccountProtocol fetchProfile() {
        return new AccountProtocol();
    }

    @Override
    public void execute() throws HztException, JSONException {
        JSONObject answer;
        if (accountString == null) {
            answer = request("GET", "1/profile", null);
        } else {
            JSONObject body = new JSONObject().put("account", accountString).put("password", password);
            answer = request("POST", "1/signin", body);
            Account account = new Account();
            account.userid = answer.getString("userid");
            account.token = answer.getString("token");
            // An answer without "status" gives Account.STATUS_SIGNED_IN.
            account.status = answer.optInt("status", Account.STATUS_SIGNED_IN);
            account.accountString = accountString;
            AccountDao.insert(account);
        }
        ProfileDao.insert(answer.getJSONObject("profile"));
        // This is set on every run, so an answer without "secretaryId" resets it to null.
        AccountDao.secretaryId = answer.optString("secretaryId", null);
        // a refresh keeps the stored file-server data; the start on reaching 2.7.0 clears it
        if (accountString != null || HztApp.getFileServerHost() == null) {
            HztApp.setFileServerData(answer.getJSONObject("fileServer"));
        }
    }
}
