/*
 * Tests HztApp's start-up bookkeeping by calling onCreate again on the same application object. It
 * covers the stored installed version and how moving to an older version clears file server data.
 * It covers the one-time move of a legacy account out of old shared preferences. It also covers
 * the crash counter that wipes the account on the third uncaught exception in a row.
 */
package com.torlaren.hzt.yuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;

import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.system.Initializer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class HztAppTest extends AppTestBase {
    private final HztApp app = (HztApp) RuntimeEnvironment.getApplication();

    /** Starts the app again, as a new process would, still pointed at the stand-in server. */
    private void restart() {
        app.onCreate();
        // The host is set again after onCreate so later requests still reach this test's server.
        HztApp.SYSTEM_HOST = server.host();
    }

    private void version(String name) {
        // Changes the versionName the package manager reports, which the next restart reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }

    @Test
    public void startRecordsVersionAndUpgradeTo270DropsFileServerData() throws Exception {
        String key = "com.torlaren.hzt.installed_version.name";
        // The first start of this test build records 2.7.1.
        assertEquals("2.7.1", HztApp.preferences.getString(key, null));
        HztApp.setFileServerData(new JSONObject("{\"host\":\"http://f/\",\"namespace\":\"hzt\"}"));
        assertEquals("http://f/", HztApp.getFileServerHost());
        assertEquals("hzt", HztApp.getFileServerNameSpace());
        version("2.8.0");
        // Moving up to 2.8.0 records the new version and keeps the file server data.
        restart();
        assertEquals("2.8.0", HztApp.preferences.getString(key, null));
        assertEquals("http://f/", HztApp.getFileServerHost());
        version("2.7.0");
        // Moving to 2.7.0 drops both the file server host and the namespace.
        restart();
        assertEquals("2.7.0", HztApp.preferences.getString(key, null));
        assertNull(HztApp.getFileServerHost());
        assertNull(HztApp.getFileServerNameSpace());
    }

    @Test
    public void legacyAccountMovesOnceThenGetsItsProfile() throws Exception {
        SharedPreferences old = app.getSharedPreferences(HztApp.ACCOUNT_SHARED_PREFERENCES, 0);
        old.edit().putString("account.preferences.userid", "t1").commit();
        // A userid without a token is not moved: no account appears and the old key stays.
        restart();
        assertNull(AccountDao.getCurrent());
        assertTrue(old.contains("account.preferences.userid"));
        old.edit().putString("account.preferences.token", "token-t1").commit();
        restart();
        // Restarting twice checks the move happens only once: one account, and the old preferences
        // file emptied.
        restart();
        assertEquals(1, AccountDao.getAccounts().size());
        assertEquals("token-t1", AccountDao.getCurrent().token);
        assertTrue(old.getAll().isEmpty());
        // Run synchronously on this thread, the Initializer fetches the profile of the moved
        // account from the server.
        new Initializer().run();
        assertEquals("王老师", ProfileDao.getCurrent().getFullName());
    }

    @Test
    public void thirdCrashInARowWipesTheDatabase() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        // Collects what gets passed on; the handler fetched after restart hands each crash on to
        // this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        restart();
        signInAs("t1");
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        h.uncaughtException(Thread.currentThread(), new RuntimeException("1"));
        h.uncaughtException(Thread.currentThread(), new RuntimeException("2"));
        // a run whose screens were all left normally ends the row
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The trim callback ended the row, so this crash counts as the first again and the account
        // stays.
        h.uncaughtException(Thread.currentThread(), new RuntimeException("1 again"));
        assertNotNull(AccountDao.getCurrent());
        // a process without preferences still hands the crash on
        SharedPreferences preferences = HztApp.preferences;
        // With no preferences the crash is not counted but is still passed on, making four handed
        // so far.
        HztApp.preferences = null;
        h.uncaughtException(Thread.currentThread(), new RuntimeException("other process"));
        HztApp.preferences = preferences;
        assertEquals(4, handed.size());
        h.uncaughtException(Thread.currentThread(), new RuntimeException("2 again"));
        assertNotNull(AccountDao.getCurrent());
        // Second and third in the new row: the third removes the current account and resets the
        // stored count to 0.
        h.uncaughtException(Thread.currentThread(), new RuntimeException("3 again"));
        assertNull(AccountDao.getCurrent());
        assertEquals(0, HztApp.preferences.getInt("com.torlaren.hzt.unhandled_crash_count", -1));
    }
}
