/*
 * Chooses the first screen: when either the current account or profile is missing it opens sign-in
 * with EXTRA_FLAG true. Otherwise it starts the background services and opens the menu.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.ui.BaseActivity;

/**
 * The launcher: opens the menu when signed in, else sends a new user to sign in.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountDao.getCurrent() == null || ProfileDao.getCurrent() == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.putExtra(EXTRA_FLAG, true);
            startActivity(intent);
        } else {
            HztApp.startAllBackgroundServices();
            startActivity(new Intent(this, MainMenuActivity.class));
        }
        // Finishing in both branches keeps the launcher out of the back stack.
        finish();
    }
}
