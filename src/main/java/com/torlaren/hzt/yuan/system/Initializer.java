package com.torlaren.hzt.yuan.system;

import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.protocol.AccountProtocol;
import com.torlaren.hzt.yuan.util.LogUtils;

/**
 * Background start-up work: refreshes the signed-in account's profile, the secretary's id and,
 * when missing, the file-server data from the server.
 */
public class Initializer extends Thread {
    @Override
    public void run() {
        if (AccountDao.getCurrent() == null) {
            return;
        }
        try {
            AccountProtocol.fetchProfile().execute();
        } catch (Exception e) {
            LogUtils.e("Initializer", "profile not refreshed", e);
        }
    }
}
