/*
 * Tests BaseActivity through a minimal subclass that is built fresh before each test. It covers
 * how onException turns codes into toasts or dialogs, and the prompt to sign in again after an
 * expired token. It covers the three progress dialogs and their back-key behaviour, the one-time
 * offline prompt, push delivery, exiting through RootActivity, input checks and storage handling.
 * Helpers read the latest toast, the latest alert dialog's message and dialogs by id from
 * Robolectric's shadows.
 */
package com.torlaren.hzt.yuan.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.entity.Account;
import com.torlaren.hzt.yuan.entity.PushNotification;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.NotificationProtocol;
import com.torlaren.hzt.yuan.protocol.AccountProtocol;
import com.torlaren.hzt.yuan.system.XThread;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.activity.SignInActivity;
import com.torlaren.hzt.yuan.util.push.AbstractPushManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class BaseActivityTest extends AppTestBase {

    /** A screen that takes the push notifications it is handed. */
    public static class Screen extends BaseActivity {
        /**
         * Set by onNotificationReceived; tests poll it to see a push arrive.
         */
        PushNotification got;

        @Override
        protected boolean onNotificationReceived(PushNotification n) {
            got = n;
            return true;
        }
    }

    private Screen a;

    @Before
    public void open() {
        // The flag is static on HztApp, so it is reset here; otherwise an earlier test's prompt
        // would suppress this one's.
        HztApp.offlineModePrompted = false;
        a = Robolectric.buildActivity(Screen.class).setup().get();
    }

    private String toast(int code, HztException e, int message) {
        // The message id is passed through: 0 lets the code or exception decide, and a non-zero id
        // is shown as given.
        a.onException(code, e, message);
        return ShadowToast.getTextOfLatestToast();
    }

    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The dialog the screen keeps under this id (closing a progress dialog removes it). */
    private Dialog shown(int id) {
        // Ids used in these tests: 1 for the spinner, 2 for the horizontal bar, 13 for the round
        // dialog.
        return shadowOf(a).getDialogById(id);
    }

    private void back(Dialog d) {
        // Only the key-down event is sent, which is enough for the dialog to react to back.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void exceptionsShowByCode() {
        MobclickAgent.errors.clear();
        // A code with no exception still gets its own message.
        assertEquals(a.getString(R.string.err_save_file_failed), toast(90001, null, 0));
        String generic = a.getString(R.string.err_generic_error_message);
        assertEquals(generic, toast(10001, new HztException(10001, "a"), 0));
        assertEquals(generic, toast(30000, new HztException(30000, null), 0));
        // Both generic cases were reported to analytics as code:message, with a null message
        // printed as null.
        assertEquals("[10001:a, 30000:null]", MobclickAgent.errors.toString());
        ShadowToast.reset();
        a.onException(TaskUtil.CODE_INTERRUPTED, null, 0);
        // An interrupted task shows nothing.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.app_ok), toast(403, new HztException(403, "无权"), R.string.app_ok));
        // Without a message id, a 403 shows the server's message text.
        assertEquals("无权", toast(403, new HztException(403, "无权"), 0));
        // Port 1 has no listener, so the request fails to connect and the resulting code maps to
        // the network message.
        HztApp.SYSTEM_HOST = "http://127.0.0.1:1/"; // nothing listens: no connection
        try {
            new NotificationProtocol().execute();
            fail();
        } catch (HztException e) {
            assertEquals(a.getString(R.string.err_generic_network_exception), toast(e.getCode(), e, 0));
        }
        assertEquals(generic, toast(404, new HztException(404, null), 0));
    }

    @Test
    public void unauthorizedTaskAsksToSignInAgainWithTheAccount() throws Exception {
        signInAs("t1");
        // The server now rejects the stored token, so fetching the profile fails as unauthorized.
        server.get("accounts", "userid", "t1").put("token", "expired");
        TaskUtil.executeProtocol(AccountProtocol.fetchProfile(), (code, e) -> a.onException(code, e, 0));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.alert_unauthorized_message), dialog());
        // Confirming the alert opens the sign-in screen, prefilled with the account string from
        // the seed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("13800000001", i.getStringExtra(BaseActivity.EXTRA_STRING));
    }

    @Test
    public void progressDialogs() {
        XThread t = new XThread();
        a.startProgressBar(R.string.sign_in_progress, t, false);
        ProgressDialog spinner = a.progressDialog;
        assertEquals(ProgressDialog.STYLE_SPINNER, shadowOf(spinner).getProgressStyle());
        back(spinner);
        // The spinner was started not cancelable: back leaves it showing and the thread running.
        assertSame(spinner, shown(1));
        assertFalse(t.isCancelled());
        a.closeProgressBar();
        // Closing removes the dialog from the screen's store, not just hides it.
        assertNull(shown(1));
        a.startHorizontalProgressBar(R.string.sign_in_progress, t);
        ProgressDialog bar = a.progressDialog;
        assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(bar).getProgressStyle());
        a.setProgressBarProgress(150);
        // Progress is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        assertEquals(100, bar.getProgress());
        a.setProgressBarProgress(-5);
        assertEquals(0, bar.getProgress());
        back(bar);
        // Back dismisses the bar and cancels the thread it was given.
        assertNull(shown(2));
        assertTrue(t.isCancelled());
        XThread t2 = new XThread();
        a.startRoundProgressBar(R.string.sign_in_progress, t2);
        Dialog round = shown(13);
        // The round dialog shows the message in its own layout, and back on it cancels the second
        // thread.
        assertEquals(a.getString(R.string.sign_in_progress),
                ((TextView) round.findViewById(R.id.video_message)).getText().toString());
        back(round);
        assertNull(shown(13));
        assertTrue(t2.isCancelled());
    }

    @Test
    public void offlinePromptShowsOnceForANonDemoAccount() throws Exception {
        // No active network makes the screen treat itself as offline.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Account demo = new Account();
        demo.userid = "demo";
        demo.status = Account.STATUS_DEMO;
        AccountDao.insert(demo);
        HztApp.setBackground();
        Robolectric.buildActivity(Screen.class).setup();
        // A demo account gets no offline prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        signInAs("t1");
        Robolectric.buildActivity(Screen.class).setup();
        // A signed-in account gets the prompt on the next screen.
        assertEquals(a.getString(R.string.alert_offline_message), dialog());
        Robolectric.buildActivity(Screen.class).setup();
        // A further screen adds no prompt, so exactly one dialog was shown in all.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pushedNotificationReachesTheResumedScreen() throws Exception {
        signInAs("t1");
        // A queued notification for t1 that the push manager picks up and hands to the resumed
        // screen.
        server.list("notifications").put(new JSONObject().put("userid", "t1").put("chatId", "ch1"));
        AbstractPushManager.start();
        await(() -> a.got != null);
        assertEquals("ch1", a.got.chatId);
        // Delivery removes it from the server's queue.
        assertEquals(0, server.list("notifications").length());
    }

    @Test
    public void exitAppBringsRootForwardAndEnds() {
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
        // ExitApp finishes this screen and starts RootActivity.
        a.ExitApp();
        assertTrue(a.isFinishing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(root.get().isFinishing());
        root.newIntent(i);
        // The root only finishes once it receives that intent.
        assertTrue(root.get().isFinishing());
    }

    @Test
    public void inputChecks() {
        EditText e = new EditText(a), code = new EditText(a);
        e.setText("1380000000");
        assertFalse(a.isValidMobile(e, 0));
        // Ten digits fail on length.
        assertEquals(a.getString(R.string.security_bind_mobile_invalid_length), dialog());
        e.setText("23800000000");
        assertTrue(a.isValidMobile(e, 0));
        // With type 0 and no code required, this number is rejected as invalid. With a code
        // required and none typed, the code prompt shows instead. Once a code is typed, the same
        // number passes.
        assertFalse(a.isValid(e, 0, false, code));
        assertEquals(a.getString(R.string.security_bind_mobile_invalid_number), dialog());
        assertFalse(a.isValid(e, 0, true, code));
        assertEquals(a.getString(R.string.security_bind_input_code), dialog());
        code.setText("1234");
        assertTrue(a.isValid(e, 0, true, code));
        e.setText("a@b");
        assertFalse(a.isValid(e, BaseActivity.TYPE_EMAIL, false, code));
        assertEquals(a.getString(R.string.common_email_invalid), dialog());
        e.setText("a@b.com");
        assertTrue(a.isValid(e, BaseActivity.TYPE_EMAIL, false, code));
        e.setText("");
        assertFalse(a.isValid(e, BaseActivity.TYPE_EMAIL, false, code));
        assertEquals(a.getString(R.string.security_bind_editor_hint_email), dialog());
        // The field is put on screen and focused before inserting. With the cursor at 1 in "ab",
        // the newline goes between the letters and the cursor ends after it at 2.
        a.setContentView(e);
        e.setText("ab");
        e.requestFocus();
        e.setSelection(1);
        a.insertEndOfLine(e);
        assertEquals("a\nb", e.getText().toString());
        assertEquals(2, e.getSelectionStart());
    }

    @Test
    public void cacheCleansWeeklyAndFullStorageNotifies() throws Exception {
        // Registers 100 blocks with 10 free and 10 available for the files directory, which the
        // checks below see as low space.
        ShadowStatFs.registerStats(a.getFilesDir(), 100, 10, 10);
        // The first check answers false and starts a cleaning, which stores its time stamp when
        // done.
        assertFalse(a.checkStorageSpace());
        await(() -> HztApp.preferences.getLong(HztApp.PREF_KEY_CACHE_CLEAN_TIME_STAMP, 0) > 0);
        // Right after a cleaning has run, cleanCache answers false.
        assertFalse(a.cleanCache());
        assertTrue(a.checkStorageSpace());
        // The second check answers true and posts one notification.
        assertEquals(1, shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
