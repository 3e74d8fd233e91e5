package com.torlaren.hzt.yuan.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ProfileDao;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInActivityTest extends AppTestBase {

    @Test
    public void launcherSendsNewUserToSignInWhichStoresAccountAndProfile() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        final SignInActivity a = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        ((EditText) a.findViewById(R.id.sign_in_account)).setText("13800000001");
        ((EditText) a.findViewById(R.id.sign_in_password)).setText("123456");
        a.findViewById(R.id.sign_in_button).performClick();
        await(a::isFinishing);
        assertEquals("王老师", ProfileDao.getCurrent().getFullName());
    }
}
