/*
 * Application subclass that sets up process-wide state at startup and exposes it to the rest of
 * the app through static fields and helpers. Every process runs the first part of onCreate (push,
 * TCAgent, optional StrictMode, import/export and the crash handler), then returns unless it is
 * the main app process. The main process then opens preferences and the database, records version
 * changes, moves a legacy account into the database and starts background initialization. The
 * static helpers use the shared context, preferences and database, so they assume onCreate has
 * run; onCreate assigns preferences and database only in the main process. The crash handler
 * counts crashes in preferences and wipes the database after repeated ones, while onTrimMemory
 * clears the count.
 */
package com.torlaren.hzt.yuan;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.db.DatabaseHelper;
import com.torlaren.hzt.yuan.entity.Account;
import com.torlaren.hzt.yuan.services.PublishService;
import com.torlaren.hzt.yuan.system.Initializer;
import com.torlaren.hzt.yuan.ui.emotion.EmotionManager;
import com.torlaren.hzt.yuan.util.AlarmUtil;
import com.torlaren.hzt.yuan.util.AppLocationManager;
import com.torlaren.hzt.yuan.util.ImageUtil;
import com.torlaren.hzt.yuan.util.ImportExportHelper;
import com.torlaren.hzt.yuan.util.LogUtils;
import com.torlaren.hzt.yuan.util.SystemUtil;
import com.torlaren.hzt.yuan.util.VoiceUtil;
import com.torlaren.hzt.yuan.util.push.AbstractPushManager;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class HztApp extends Application {
    public static final String REQUEST_HEADER_APPNAME = "yuan";
    /**
     * Four positional placeholders followed by a fixed "1.1" suffix, meant for String.format.
     */
    public static final String REQUEST_HEADER_FORMAT = "%1$s;%2$s;%3$s;%4$s;1.1";
    private static final String PREF_KEY_UNHANDLED_CRASH_COUNT_KEY = "com.torlaren.hzt.unhandled_crash_count";
    private static final int MAX_FC_COUNT_TO_RESET_DATABASE = 3;
    public static final String PREF_KEY_EXIT_SCHOOL = "com.torlaren.hzt.exit_accountid";
    public static final String PREF_KEY_CACHE_CLEAN_TIME_STAMP = "com.torlaren.minhangdev.cache_clean_timestamp";
    public static final String PREF_KEY_CACHE_CLEAN_MANUAL_TIME = "com.torlaren.minhangdev.cache_clean_manual_time";
    /**
     * 7 days in ms.
     */
    public static final long AUTO_CACHE_CLEAN_INTERVAL = 1000 * 60 * 60 * 24 * 7l;
    /**
     * 2 days in ms.
     */
    public static final long MANUAL_CACHE_CLEAN_INTERVAL = 1000 * 60 * 60 * 24 * 2l;
    public static final String PREF_KEY_GOOGLE_SERVICE_AVAILABLE = "com.torlaren.hzt.google_service";
    public static final String PREF_KEY_GOOGLE_SERVICE_STATUS_UPDATE_TIME = "com.torlaren.hzt.google_service.time";
    public static final String PREF_KEY_INIT_PASSWD = "com.torlaren.hzt.init_password";
    public static final String PREF_KEY_AREA_INITIALIZE_TIMESTAMP = "com.torlaren.hzt.area_data.initial.timestamp";
    private static final String PREF_KEY_INSTALLED_VERSION_NAME = "com.torlaren.hzt.installed_version.name";
    private static final String PREF_KEY_INSTALLED_VERSION_CODE = "com.torlaren.hzt.installed_version.code";
    private static final String PREF_KEY_FILE_SERVER = "com.torlaren.hzt.file_server";
    public static final String PREF_KEY_SHOW_INTRO = "com.torlaren.hzt.show_intro";
    /**
     * Filled from manifest meta-data by getSystemHost during onCreate; until then it is the empty
     * string.
     */
    public static String SYSTEM_HOST = "";
    public static String FIND_BACK_PWD_URL = "http://203.0.113.10:7777/1/web/manage-passwd-page";
    public static String PRIVACY_POLICY_URL = "http://www" + ".kids-app.example/protect.html";
    /**
     * Assigned in onCreate only after the main-process check, so code that may run in another
     * process or before setup must check for null, as the crash handler and onTrimMemory do.
     */
    public static SharedPreferences preferences;
    public static SQLiteDatabase database;

    public static Context context;
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String ACCOUNT_SHARED_PREFERENCES = "account.preferences";
    private static final String ACCOUNT_USER_ID = "account.preferences.userid";
    private static final String ACCOUNT_USER_TOKEN = "account.preferences.token";

    public static final int UPLOAD_PICTURE_HIGH = 1600;
    public static final int UPLOAD_PICTURE_LOW = 400;

    public static final String PUBLISH_DRAFT = "com.torlaren.hzt.draft";
    public static final String PUBLISH_DRAFT_ENTRY = "com.torlaren.hzt.draft_entry";

    public static String UPDATE_ONLINE = "upgrade_mode";
    public static String UPDATE_DEV = "upgrade_mode_dev";
    /**
     * Defaults to the online mode; UPDATE_DEV is the other value defined here.
     */
    public static String UPDATE_MODEL = UPDATE_ONLINE;

    public static boolean isRunningForeground = false;

    public static boolean offlineModePrompted = false;

    public static boolean isGoogleServiceOnline = true;

    public static final long FREQUENTLY_CLICK_TIME =  20 * 1000;

    /**
     * Created during class initialization with no explicit Looper, so it posts to the Looper of
     * the thread that first initializes this class.
     */
    public static Handler handler = new Handler();
    public static boolean isTesting = false;
    public static final boolean VIDEO_PICKER_ENABLED = false;

    /**
     * One shared instance for the whole process, created when the class is initialized.
     */
    public static VoiceUtil voiceUtil = new VoiceUtil();

    public static String getSystemHost() {
        try {
            // Reads the "SYSTEM_HOST" key from the application's manifest meta-data and also
            // stores it in the static field; needs context, so it only works after onCreate has
            // set it.
            SYSTEM_HOST = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(SystemUtil.getPackageName(),
                            PackageManager.GET_META_DATA).metaData
                    .getString("SYSTEM_HOST");
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the field keeps its previous value, which is then returned.
            e.printStackTrace();
        }
        return SYSTEM_HOST;
    }

    public static boolean isDevServer(){
        // True only when the system_online string resource is exactly "1".
        return context.getString(R.string.system_online)
                .equals("1");
    }

    @Override
    @TargetApi(9)
    public void onCreate() {
        super.onCreate();
        // Set first because every later step, including the static helpers, goes through this
        // context.
        context = getApplicationContext();
        // Push setup runs before the process check, so it happens in every process of the app.
        AbstractPushManager.init();
        AbstractPushManager.start();

        TCAgent.init(this);

        // Beta builds only: disk and network access on this thread and leaked SQLite objects are
        // logged, not fatal, because penaltyLog is the only penalty.
        if (SystemUtil.isBeta() && SystemUtil.getAPILevel() >= 9) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().penaltyLog().build());
        }

         // Export and import are checked independently, so both can run in one start; each calls
         // init first.
         if (ImportExportHelper.isExportEnabled()) {
         ImportExportHelper.init(context);
         ImportExportHelper.export();
         }

        if(ImportExportHelper.isImportEnabled()){
            ImportExportHelper.init(context);
            ImportExportHelper.importFromDefault();
        }


        // Wraps the current default handler so the platform's own crash handling still runs after
        // the crash count is updated.
        Thread.setDefaultUncaughtExceptionHandler(new HZTUncaughtExceptionHandler(Thread
                .getDefaultUncaughtExceptionHandler()));


        SYSTEM_HOST = getSystemHost();

        // check if this is the main process
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> raps = am.getRunningAppProcesses();
            if (raps != null) {

                // Finds this process by pid; if no entry matches, or the manager or list is null,
                // the loop falls through and full main-process setup runs.
                for (ActivityManager.RunningAppProcessInfo rapi : raps) {
                    if (rapi.pid == android.os.Process.myPid()) {
                        if (!(context.getPackageName().equalsIgnoreCase(rapi.processName))) {
                            // Not the main process, so nothing is initialized here.
                            LogUtils.d("Process name is different from package name, returned!");
                            return;
                        } else {
                            break;
                        }
                    }
                }
            }
        }


        MobclickAgent.setDebugMode(false);
        // Preferences must be set before appUpgrade, which reads and writes them.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        database = DatabaseHelper.getInstance().getWritableDatabase();
        appUpgrade();

        // migrate a legacy account from the old preferences into the database
        List<Account> accounts = AccountDao.getAccounts();
        if (accounts == null || accounts.size() == 0) {
            SharedPreferences prefAccount = context.getSharedPreferences(
                    ACCOUNT_SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);
            if (prefAccount != null) {
                String userid = prefAccount.getString(ACCOUNT_USER_ID, "");
                String token = prefAccount.getString(ACCOUNT_USER_TOKEN, "");
                if (userid.length() > 0 && token.length() > 0) {
                    LogUtils.d("userid" + userid);
                    Account account = new Account();
                    account.userid = userid;
                    account.token = token;
                    account.status = Account.STATUS_SIGNED_IN;
                    AccountDao.insert(account);

                    // commit writes synchronously, so the old keys are gone before setup
                    // continues.
                    prefAccount.edit().remove(ACCOUNT_USER_ID).remove(ACCOUNT_USER_TOKEN).commit();
                }
            }
        }
        // Tests skip background initialization and emotion loading; image setup always runs in the
        // main process.
        if(!isTesting) {
            new Initializer().start();
            EmotionManager.initial();
        }
        ImageUtil.initialize();
    }

    @Override
    public void onTerminate() {
        // Stops the alarm, then the publish service, then location providers, before the platform
        // teardown.
        stopPushAlarm();
        stopPublishService();
        AppLocationManager.getInstance().stopProviders();
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN resets the counter; other trim levels leave it unchanged.
        super.onTrimMemory(level);
        // Every screen was left without a crash: the crashes before it were not in a row.
        if (level == TRIM_MEMORY_UI_HIDDEN && preferences != null) {
            preferences.edit().remove(PREF_KEY_UNHANDLED_CRASH_COUNT_KEY).apply();
        }
    }

    public static void setForeground() {
        isRunningForeground = true;
    }

    public static void setBackground() {
        isRunningForeground = false;
        // Going to the background also marks the offline prompt as already shown.
        offlineModePrompted = true;
    }

    /**
     * Each called helper also checks isTesting on its own, so calling them directly is equally
     * guarded.
     */
    public static void startAllBackgroundServices() {
        if (isTesting) {
            LogUtils.d("----Service not started because Testing ----");
        } else {
            startPushAlarm();
            startPublishService();
        }
    }


    public static void startPushAlarm() {
        if (isTesting) {
            LogUtils.d("----Push Service not started because Testing ----");
        } else {
            // Schedules the push service through an alarm instead of starting it here.
            AlarmUtil.setPushServiceAlarm();
        }
    }

    public static void stopPushAlarm() {
        if (isTesting) {
            LogUtils.d("----Push Service not stopped because Testing ----");
        } else {
            AlarmUtil.cancelPushServiceAlarm();
        }
    }

    public static void startPublishService() {
        if (isTesting) {
            LogUtils.d("----Push Service not started because Testing ----");
        } else {
            // Uses the application context, so the service is not tied to any activity.
            Intent intent = new Intent(context, PublishService.class);
            context.startService(intent);
            LogUtils.d("----Publish service started----");
        }
    }

    public static void stopPublishService() {
        if (isTesting) {
            LogUtils.d("----Publish Service not stopped because Testing ----");
        } else {
            Intent intent = new Intent(context, PublishService.class);
            context.stopService(intent);
            LogUtils.d("----Publish service stopped----");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (!isTesting) {
            // Closes the shared helper's database when this object is finalized, except in tests.
            DatabaseHelper.getInstance().close();
        }
        super.finalize();
    }

    /**
     * Inner class so it can read the outer preferences and database fields at crash time.
     */
    private class HZTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mDefault;

        public HZTUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
            mDefault = handler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();

            // Other processes, and the main one before its setup, have no preferences to count in.
            if (!SystemUtil.isDev() && preferences != null) {
                // count crashes on non-dev builds; reset the database after repeated crashes
                int crashCount = preferences.getInt(PREF_KEY_UNHANDLED_CRASH_COUNT_KEY, 0) + 1;
                // On the third counted crash in a row (0 → 1 → 2 → 3), all database data is wiped
                // and the counter starts again from 0. Dev builds never count. A run whose screens
                // were all left without a crash starts the count again (onTrimMemory).
                if (crashCount >= MAX_FC_COUNT_TO_RESET_DATABASE) {
                    DatabaseHelper.cleanAllDatabase(database);
                    crashCount = 0;
                }
                // commit rather than apply, because the process is about to die and an
                // asynchronous write could be lost.
                preferences.edit().putInt(PREF_KEY_UNHANDLED_CRASH_COUNT_KEY, crashCount).commit();
            }

            // The previous handler may be null; when present it receives the same thread and
            // exception.
            if (mDefault != null){
                mDefault.uncaughtException(thread, ex);
            }
        }
    }

    private static void appUpgrade() {
        String current = SystemUtil.getCurrentVersionName();
        int currentCode = SystemUtil.getCurrentVersionCode();

        // Used as the installed version when no name is stored. On a first launch of 2.7.0 the
        // stored name is written but installed stays "1.0.0", so "2.7.0" differs from it and the
        // file-server data is cleared as well.
        String installed = "1.0.0";
        if (!preferences.contains(PREF_KEY_INSTALLED_VERSION_NAME)) {
            // first launch. set current installed version to default.
            preferences.edit().putString(PREF_KEY_INSTALLED_VERSION_NAME, current).putInt
                    (PREF_KEY_INSTALLED_VERSION_CODE, currentCode).commit();

        } else {
            installed = preferences.getString(PREF_KEY_INSTALLED_VERSION_NAME, "1.0.0");
        }

        // Plain string comparison, so any change of version name, upgrade or downgrade, counts;
        // the stored version code is written but never compared.
        if (!current.equals(installed)) {
            // clear file server data when the new version is 2.7.0
            if (current.equals("2.7.0")) {
                cleanFileServerData();
            }


            // Records the new version so the 2.7.0 cleanup runs only once per change to that name.
            preferences.edit().putString(PREF_KEY_INSTALLED_VERSION_NAME, current).putInt
                    (PREF_KEY_INSTALLED_VERSION_CODE, currentCode).commit();
        }
    }


    //FILE SERVER
    public static String getFileServerHost() {
        // Kept in a separate preferences file named by PREF_KEY_FILE_SERVER, not in the default
        // preferences.
        SharedPreferences prefFileServer = context.getSharedPreferences(PREF_KEY_FILE_SERVER,
                Context.MODE_PRIVATE);
        // Null when no host has been stored; after setFileServerData with a missing "host" key
        // this returns "" instead.
        return prefFileServer != null ? prefFileServer.getString("host", null) : null;
    }

    public static String getFileServerNameSpace() {
        SharedPreferences prefFileServer = context.getSharedPreferences(PREF_KEY_FILE_SERVER,
                Context.MODE_PRIVATE);
        return prefFileServer != null ? prefFileServer.getString("namespace", null) : null;
    }

    public static void setFileServerData(JSONObject fileServer) {
        SharedPreferences prefFileServer = context.getSharedPreferences(PREF_KEY_FILE_SERVER,
                Context.MODE_PRIVATE);
        // optString stores "" for a missing key, so absent fields are saved as empty strings
        // rather than removed.
        prefFileServer.edit().putString("host", fileServer.optString("host"))
                .putString("namespace", fileServer.optString("namespace")).commit();
    }

    public static void cleanFileServerData() {
        SharedPreferences prefFileServer = context.getSharedPreferences(PREF_KEY_FILE_SERVER,
                Context.MODE_PRIVATE);
        if (prefFileServer != null) {
            // Clears the whole file-server file, both host and namespace, synchronously.
            prefFileServer.edit().clear().commit();
        }
    }

    public static void clickEReport(String clickLabel){
        // Sends the same event id and label to both analytics SDKs, so each click is counted once
        // in each.
        TCAgent.onEvent(context,"btn_onClick",clickLabel);
        MobclickAgent.onEvent(context,"btn_onClick",clickLabel);
    }
}
