package com.torlaren.hzt.yuan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.db.DatabaseHelper;
import com.torlaren.hzt.yuan.entity.Account;
import com.torlaren.hzt.yuan.server.StubServer;
import com.torlaren.hzt.yuan.system.Initializer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server on a free port for each test, points the app at it and empties the
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Every test's app, kept reachable: a collected HztApp's finalize closes the shared database. */
    private static final List<Object> apps = new ArrayList<Object>();
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        apps.add(RuntimeEnvironment.getApplication());
        // the app start's Initializer may still be working on the previous test's account
        joinInitializers();
        // DatabaseHelper's instance outlives each test's application: start from empty tables.
        DatabaseHelper.cleanAllDatabase(HztApp.database);
        AccountDao.secretaryId = null; // kept in memory only, as a new process starts
        server = StubServer.start(StubServer.SEED, 0);
        HztApp.SYSTEM_HOST = server.host();
    }

    /**
     * Also after each test: Robolectric's reset drops queued preference writes, so an Initializer
     * still committing then would wait forever.
     */
    @After
    public void stopServer() throws Exception {
        joinInitializers();
        server.stop();
    }

    private static void joinInitializers() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof Initializer) {
                t.join();
            }
        }
    }

    /** Stores the seed's account and profile of this user, as signing in does. */
    protected void signInAs(String userId) throws Exception {
        JSONObject seed = server.get("accounts", "userid", userId);
        Account account = new Account();
        account.userid = userId;
        account.token = seed.getString("token");
        account.accountString = seed.getString("account");
        account.status = Account.STATUS_SIGNED_IN;
        AccountDao.insert(account);
        ProfileDao.insert(server.get("users", "id", userId));
        HztApp.setFileServerData(server.state.getJSONObject("fileServer"));
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
