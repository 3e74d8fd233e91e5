/*
 * Tests the sign-in screen with fixture account 13800000001: signIn() builds the screen from the
 * given intent, types the account and password, and clicks the sign-in button.
 */
package com.torlaren.hzt.yuan.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInActivityTest extends AppTestBase {

    /**
     * The intent may come from the splash screen or be empty; the tests do not depend on its
     * extras.
     */
    private SignInActivity signIn(Intent intent, String password) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.sign_in_account)).setText("13800000001");
        ((EditText) a.findViewById(R.id.sign_in_password)).setText(password);
        a.findViewById(R.id.sign_in_button).performClick();
        return a;
    }

    @Test
    public void launcherSendsNewUserToSignInWhichStoresAccountAndProfile() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The correct password finishes with RESULT_OK, stores the profile, and sets the
        // file-server namespace.
        final SignInActivity a = signIn(next, "123456");
        await(a::isFinishing);
        assertEquals(SignInActivity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("王老师", ProfileDao.getCurrent().getFullName());
        assertEquals("hzt", HztApp.getFileServerNameSpace());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        SignInActivity a = signIn(new Intent(), "654321");
        // The server's answer arrives asynchronously, so it polls for the error toast.
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // A refused sign-in stores no account.
        assertNull(AccountDao.getCurrent());
    }
}
