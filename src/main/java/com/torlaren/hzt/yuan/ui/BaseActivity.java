/*
 * Serves as the common base for the app's screens. It holds shared intent-extra keys, request
 * codes and dialog ids, and gives every subclass lifecycle logging, analytics, push handling,
 * cancelling of task threads, progress dialogs and error toasts. onCreate reads the caller's title
 * extras and builds the toast helper and a BaseActivityDelegate. Each onResume registers
 * PushReceiver and each onPause unregisters it and interrupts the registered TaskThreads, with
 * RootActivity skipped for the receiver. Background work reports back through a CallBack or
 * onException, which turn error codes into dialogs and toasts. The progress-dialog methods share
 * the message, thread, cancel flag and dialogId fields under the activity's lock.
 */
package com.torlaren.hzt.yuan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.entity.Account;
import com.torlaren.hzt.yuan.entity.PushNotification;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.system.ImageLoader;
import com.torlaren.hzt.yuan.system.XThread;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.activity.CameraActivity;
import com.torlaren.hzt.yuan.ui.activity.HomeTimelineActivity;
import com.torlaren.hzt.yuan.ui.activity.SignInActivity;
import com.torlaren.hzt.yuan.ui.activity.SplashActivity;
import com.torlaren.hzt.yuan.ui.activity.bases.BaseActivityDelegate;
import com.torlaren.hzt.yuan.ui.activity.bases.BaseFeature;
import com.torlaren.hzt.yuan.ui.widget.AppDialog;
import com.torlaren.hzt.yuan.ui.widget.KAlertDialog;
import com.torlaren.hzt.yuan.ui.widget.RoundProgressBar;
import com.torlaren.hzt.yuan.util.ConnectivityUtil;
import com.torlaren.hzt.yuan.util.LogUtils;
import com.torlaren.hzt.yuan.util.NotificationUtil;
import com.torlaren.hzt.yuan.util.StorageCleanHelper;
import com.torlaren.hzt.yuan.util.StorageUtil;
import com.torlaren.hzt.yuan.util.UiUtils;
import com.torlaren.hzt.yuan.util.UmengAnalyticsUtil;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract so that each screen subclasses it; the BaseFeature calls for progress and loading
 * layers are forwarded to the BaseActivityDelegate created in onCreate, and are ignored once the
 * activity is destroyed.
 */
public abstract class BaseActivity extends FragmentActivity implements  BaseFeature{

    /**
     * Bundle keys used to pass crop and upload image data between screens; nothing in this class
     * reads or writes them.
     */
    public static final String BUNDLE_CROP_IMG_PATH = "croped_image_path";
    public static final String BUNDLE_IMAGE_ICON = "image-icon";
    public static final String BUNDLE_IMAGE_COVER = "image-cover";
    public static final String BUNDLE_IMAGE_UPLOADING_TYPE = "image-uploading-type";

    /**
     * Name of a shared-preferences file and the keys for the signed-in account and user id; this
     * class only declares them.
     */
    public static final String SHARESPF_SIGNIN = "com.torlaren.hzt.yuan.sigln";
    public static final String SHARESPF_SIGNIN_ACCOUNT_KEY = "com.torlaren.hzt.yuan.singln_value";
    public static final String SHARESPF_SIGNIN_USERID_KEY = "com.torlaren.hzt.yuan.singln_userId_value";

    /**
     * EXTRA_FLAG carries a boolean in ExitApp but an int camera type in entryCamera, so each
     * receiving screen must read it with the getter that matches its sender.
     */
    public static final String EXTRA_FLAG = "com.torlaren.hzt.yuan.flag";
    /**
     * Read with getInt in onCreate, so an intent without it leaves preTitlePicId at 0; the start
     * helpers put it only for a positive picId.
     */
    public static final String EXTRA_TITLE_PICID = "com.torlaren.hzt.yuan.title.picid";
    public static final String EXTRA_TYPE = "com.torlaren.hzt.yuan.Type";
    public static final String EXTRA_STRING = "com.torlaren.hzt.yuan.String";
    public static final String EXTRA_OBJECT = "com.torlaren.hzt.yuan.Object";
    public static final String EXTRA_INT = "com.torlaren.hzt.yuan.Int";
    public static final String EXTRA_ROLE = "com.torlaren.hzt.yuan.role";
    public static final String EXTRA_CLASS_ID = "com.torlaren.hzt.class_id";
    public static final String EXTRA_SCHOOL_ID = "com.torlaren.hzt.school_id";
    public static final String EXTRA_ROLE_TYPE = "com.torlaren.hzt.role_type";

    public static final String INTENT_KEY_POSITION = "com.torlaren.hzt.yuan.position";
    public static final String INTENT_KEY_NOTEID = "com.torlaren.hzt.yuan.noteid";
    public static final String INTENT_KEY_COMBINID = "com.torlaren.hzt.yuan.combinId";
    public static final String INTENT_KEY_IDENTITY = "com.torlaren.hzt.yuan.identity";
    public static final String FROM_USERPROFILE_TOTIMELINE = "userprofile_timeline";

    public static final String EXTRA_CHAT_PROFILE = "com.torlaren.hzt.yuan.chat_profile";

    public static final String SAVED_BUNDLE_PICTURE_URI = "bundle-picture-uri";

    public static final String SAVED_BUNDLE_PROFILE = "bundle-profile";

    public static final String EXTRA_SPLITTABLE_IMAGE_STRING_LIST = "com.torlaren.hzt.filter_image_list";

    public static final String EXTRA_SCROLL_DOWN = "com.torlaren.hzt.yuan.scroll_down";

    public static final String EXTRA_NOTE_IMAGE_DELETE_FLAG = "com.torlaren.hzt.yuan.note_image_delete_flag";

    public static final String EXTRA_HZTTEAM = "com.torlaren.hzt.yuan.hztteam";

    /**
     * Request code for SignInActivity when it is started from the 401 dialog; onActivityResult
     * only logs when that screen returns RESULT_OK.
     */
    public static final int REQUEST_RE_SIGN_IN = 1;

    /**
     * Carries the previous screen's title. The WithTitle start helpers write it and onCreate reads
     * it into preTitle.
     */
    public static final String EXTRA_TITLE = "com.torlaren.hzt.yuan.title";
    //120500 == 2min 500ms
    public static final int MAX_AUDIO_RECORD_DURATION_IN_MILLIS = 60 * 1000 * 2 + 500;

    /*
     * Audio recording file size is limited to 2MB.
     */
    public static final int MAX_AUDIO_RECORD_FILE_SIZE_IN_BYTES = 2 * 1024 * 1024;
    public static final String EXTRA_STRING_ACT = "com.torlaren.hzt.yuan.ACT";
    public static final String EXTRA_USER_ID = "com.torlaren.hzt.medal_grid.student_id";
    public static final String EXTRA_CLASS_USER_ID = "com.torlaren.hzt.medal_grid.class_user_id";
    public static final String EXTRA_MEDAL_ID = "com.torlaren.hzt.medal_grid.medal_id";
    public static final String EXTRA_ACTIVITY = "com.torlaren.hzt.yuan.activity";

    public static final String CHAT_SHOW_NAME_VISIABLE = "com.torlaren.hzt.yuan.namevisiable";
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_IMAGE_SOURCE = "image_source";
    public static final String EXTRA_CROP_TYPE = "crop_type";

    public static final String EXTRA_FOREGROUND_NOTIFY = "com.torlaren.hzt.yuan.notify_foreground";
    public static final String EXTRA_NOTIFY = "com.torlaren.hzt.yuan.notify";

    public static final String VIDEO_PREVIEW_PIC = "preview_pic";

    public static final String EXTRA_URI = "uri";

    public static final int PHOTO_NOTE_IMAGE = 0;
    public static final int PHOTO_USER_ICON = 1;
    public static final int PHOTO_DEFAULT_ICON = 4;
    public static final int PHOTO_USER_COVER = 5;
    public static final int PHOTO_MULTIPLE_NOTE_IMAGES = 6;

    /**
     * Request codes that come back in onActivityResult. Some are written in hex, so
     * REQUEST_CHOOSE_IMAGE 0x14 is 20. REQUEST_WITH has the same value, 13, as the round progress
     * dialog id, but request codes and dialog ids are separate number spaces.
     */
    public static final int REQUEST_PHOTO_VIEW = 10;
    public static final int REQUEST_VIEW_MAP = 40;
    public static final int REQUEST_CONNECTION = 11;
    public static final int REQUEST_LOCATION_SETTING = 12;
    public static final int REQUEST_WITH = 13;
    public static final int REQUEST_NOTE_DETAILS = 14;
    public static final int REQUEST_CHOOSE_RANGE = 15;
    public static final int REQUEST_VIDEO_VIEW = 16;
    public static final int REQUEST_PROGRESS_VIEW = 17;
    public static final int REQUEST_UPDATE_NAME = 60;
    public static final int REQUEST_TRANSFER_CLASS_ID = 61;
    public static final int REQUEST_TRANSFER_SCHOOL_ID = 62;
    public static final int REQUEST_TRANSFER_ROLE_TYPE = 63;
    public static final int REQUEST_CHOOSE_STUDENT = 64;
    public static final int REQUEST_FORUM_ADD_MEMBER = 70;
    public static final int REQUEST_FORUM_ADDED = 71;
    public static final int REQUEST_FORUM_UPDATED = 72;
    public static final int REQUEST_PROFILE_VIEW = 80;
    /**
     * 0x14 to 0x1a are 20 to 26. When no app handles the intent, startActivityForResult picks a
     * dedicated toast for REQUEST_PHOTO_PICKED_WITH_DATA (22) and REQUEST_CAMERA_WITH_DATA (21).
     */
    public static final int REQUEST_CHOOSE_IMAGE = 0x14;
    public static final int REQUEST_CAMERA_WITH_DATA = 0x15;
    public static final int REQUEST_CHANGE_COVER_FROM_SYSTEM = 0x17;
    public static final int REQUEST_CROP_IMAGE = 0x18;
    public static final int REQUEST_FILTER_IMAGE = 0x19;
    public static final int REQUEST_PHOTO_PICKED_WITH_DATA = 0x16;
    public static final int REQUEST_OPEN_ALBUM = 0x1a;
    public static final int REQUEST_CHOOSE_CLASS = 0x1b;
    public static final int REQUEST_OPTION_NAME = 0x1c;
    public static final int REQUEST_BIND = 0x20;
    public static final int REQUEST_CHAT_ADD_MEMBER = 0x22;
    public static final int REQUEST_CHAT_SETTING = 0x21;
    public static final int REQUEST_TYPE_AND_RANGE = 0x23;




    /**
     * 0x1E and 0x1F are 30 and 31, between REQUEST_OPTION_NAME (28) and REQUEST_BIND (32).
     */
    public static final int REQUEST_GUIDE_INIT = 0x1E;
    public static final int REQUEST_SELECT_IMAGE_FROM_ALBUM = 0x1F;

    /**
     * 0x32 is 50, not 32; it is REQUEST_BIND that equals 32.
     */
    public static final int REQUEST_MULTILINE_INPUT = 0x32;

    /**
     * TYPE_EMAIL and TYPE_DELETE_PHOTO both have the value 1; isValid and isValidMobile compare
     * forType only against TYPE_EMAIL.
     */
    public static final int TYPE_EMAIL = 0x1;
    public static final int TYPE_SET_PHOTO = 0x2;
    public static final int TYPE_DELETE_PHOTO = 0x1;

    /**
     * Ids for showDialog. onCreateDialog builds only COMMON_DIALOG_IDENTITY as a spinner,
     * COMMON_DIALOG_PROGRESSBAR_IDENTITY as a horizontal bar and 13 as the round bar. Every other
     * id goes to super.onCreateDialog, so a subclass has to build those dialogs itself.
     */
    public static final int COMMON_DIALOG_IDENTITY = 0x1;
    public static final int COMMON_DIALOG_PROGRESSBAR_IDENTITY = 0x02;
    public static final int DIALOG_ID_IMAGE_SOURCE_ICON = 0x3;
    public static final int DIALOG_ID_DATETIME_PICKER = 0x4;
    public static final int DIALOG_ID_SLEEP_AND_WAKEUP = 0x5;
    public static final int DIALOG_ID_IMAGE_SOURCE_COVER = 0x6;
    public static final int DIALOG_ID_GENDER_PICKER = 0x7;
    public static final int DIALOG_ID_VIDEO_SAVE_CONFIRM = 0x8;
    public static final int DIALOG_ID_CHECK_IN_OUT_CONFIRMATION = 0x9;
    public static final int DIALOG_ID_UNSAVED_EXIT_CONFIRMATION = 0xa;
    public static final int DIALOG_ID_STORAGE_CLEAN_CONFIRM = 0xb;
    public static final int DIALOG_ID_PUBLISH_PROGRESS_ITEM_ON_CLICK = 0xc;
    public static final int DIALOG_ID_VIDEO_SAVING = 0xd;



    public static final int FORCE_TO_STOP_RECORDER = 122;
    /**
     * Each onCreate reassigns it, so it holds whichever instance was created last; onDestroy does
     * not clear it.
     */
    public static BaseActivity mActivity;
    public static final String REG_EMAIL = "^([a-zA-Z0-9_-])+((\\.([a-zA-Z0-9_-])+)){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$"; //email regular

    /**
     * getProgressBarDialog sets this and closeProgressBar sets it to null; setProgressBarProgress
     * updates it only while it is non-null.
     */
    public ProgressDialog progressDialog;
    /**
     * Created in onCreate and hidden in onPause; onException and every DefaultCallBack toast go
     * through it.
     */
    public ActivityToast activityToast;
    /**
     * entryCamera forwards this title, together with curTitlePicId, to CameraActivity.
     */
    public String curTitle;




    /**
     * The caller's EXTRA_TITLE, replaced by the Back string when the intent came from a
     * notification; it stays null when the intent has no extras.
     */
    protected String preTitle;
    protected long fontStamp = System.currentTimeMillis();
    protected boolean quitDirectly;


    /**
     * preTitlePicId defaults to 0 and curTitlePicId to -1. The start helpers treat any value that
     * is not positive as no picture and fall back to the text title.
     */
    protected int preTitlePicId = 0;
    public int curTitlePicId = -1;

    /**
     * <code>true</code> Initial view fail.
     */
    public boolean mInitViewFail = false;
    /**
     * Used with String.matches, so the whole input must be 1 followed by exactly ten digits. For
     * example, 13812345678 matches and 23812345678 does not.
     */
    private String expression = "1[0-9]{10}"; //cell number regular expression

    /**
     * Set when the id-13 dialog is built; setProgressBarProgress updates it alongside
     * progressDialog.
     */
    private RoundProgressBar roundProgressBar;

    /**
     * State of the current progress dialog: the task to interrupt when Back is pressed, and
     * whether Back may cancel. The start methods write it under the activity lock, and the
     * dialogs' key listeners read it.
     */
    private XThread thread;
    private boolean isCancelable;
    /**
     * True from onCreate and onResume until onPause. It gates the 401 dialog, the offline prompt
     * and push handling.
     */
    private boolean isShowing;
    /**
     * String resource id for the dialog text; 0 makes the dialog builders fall back to
     * processing_refresh.
     */
    private int message;
    /**
     * An ID used to trace which dialog is being displayed.
     */
    private int dialogId;
    /**
     * Indicates a 401 related dialog's displaying status.
     */
    private Dialog mDialog401;

    /**
     * TaskThreads added through registerThread. onPause interrupts the live ones and onStop
     * empties the list, so a thread registered before a stop is not interrupted after a restart.
     */
    private final List<TaskUtil.TaskThread> threads = new ArrayList<TaskUtil.TaskThread>();
    /**
     * Set in onDestroy; the layer methods check it through hasDestroyed before they reach the
     * delegate.
     */
    private boolean destroyed = false;
    /**
     * Each onResume registers it with this filter and each onPause unregisters it, except in
     * RootActivity. The filter is built with NotificationUtil's UI receiver priority.
     */
    private final PushReceiver pushReceiver = new PushReceiver();
    private final IntentFilter intentFilter = NotificationUtil
            .getIntentFilter(NotificationUtil.RECEIVER_PRIORITY_UI);
    private BaseActivityDelegate delegate;

    /**
     * Records this activity as mActivity, builds the delegate and resets destroyed before reading
     * extras. With no extras, preTitle stays null, preTitlePicId stays 0 and quitDirectly stays
     * false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        delegate = new BaseActivityDelegate(this);
        destroyed = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            preTitle = bundle.getString(EXTRA_TITLE);
            preTitlePicId = bundle.getInt(EXTRA_TITLE_PICID);
            //Treat from notification as from back in title bar.
            if (bundle.getBoolean(EXTRA_NOTIFY, false)) {
                // A screen opened from a notification has no caller screen, so its back label
                // becomes the plain Back text.
                preTitle = getString(R.string.common_back);
            }
            // When true, Back exits the app through ExitApp instead of finishing only this
            // activity.
            quitDirectly = bundle.getBoolean(EXTRA_FOREGROUND_NOTIFY,
                    false);
        }

        // Built here so that subclass code running after super.onCreate can already show toasts.
        activityToast = new ActivityToast(this);
        isShowing = true;
        LogUtils.d("BaseActivity onCreate: " + getClass().getSimpleName());

        // Analytics setup runs on every activity creation, with the agent's logging switched on.
        TCAgent.LOG_ON = true;
        TCAgent.init(this);
        // 如果不需要捕获异常，注释掉此行
        TCAgent.setReportUncaughtExceptions(true);

    }

    @Override
    protected void onStart() {
        LogUtils.d("BaseActivity onStart: " + getClass().getSimpleName());
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogUtils.d("BaseActivity onReStart: " + getClass().getSimpleName());
        super.onRestart();
    }

    /**
     * Only forgets the registered threads, which onPause already interrupted before this stop.
     */
    @Override
    protected void onStop() {
        LogUtils.d("BaseActivity onStop: " + getClass().getSimpleName());
        super.onStop();
        threads.clear();
    }

    /**
     * Dismisses a 401 dialog that is still showing, so it is not left attached to the window of a
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mInitViewFail = false;
        destroyed = true;
        if (mDialog401 != null && mDialog401.isShowing()) {
            mDialog401.dismiss();
            LogUtils.d("destroy the 401 dialog");
        }
        LogUtils.d("BaseActivity onDestroy: " + getClass().getSimpleName());
    }

    /**
     * A layout that fails to inflate is logged, sets mInitViewFail and finishes the activity
     * instead of crashing. Subclasses can check the flag before they touch views. Only this int
     * overload is guarded.
     */
    @Override
    public void setContentView(int id) {
        try {
            super.setContentView(id);
        } catch (Exception e) {
            e.printStackTrace();
            mInitViewFail = true;
            this.finish();
        }
    }

    /**
     * Analytics are paused first, then super, then isShowing is set to false, so a hidden screen
     * no longer shows the 401 dialog or handles pushes.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        TCAgent.onPause(this);
        LogUtils.d("BaseActivity onPause: " + getClass().getSimpleName());
        super.onPause();
        isShowing = false;
        activityToast.hide();
        // Interrupts each live registered task, so work started for this screen stops when the
        // screen leaves the foreground.
        for (TaskUtil.TaskThread thread : threads) {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }
        // RootActivity never registers the receiver, so it skips this. Other screens catch
        // IllegalArgumentException, which unregisterReceiver throws for a receiver that is not
        // registered.
        if (getClass() != RootActivity.class) {
            try {
                unregisterReceiver(pushReceiver);
            } catch (IllegalArgumentException e) {
                // Ignores.
            }
        }
    }

    /**
     * isShowing becomes true again before the offline prompt check, because offlinePrompt needs
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("BaseActivity onResume: " + getClass().getSimpleName());
        isShowing = true;

        // RootActivity gets no analytics resume, no push receiver and no offline prompt. An
        // analytics failure is logged and does not stop the receiver from registering.
        if (getClass() != RootActivity.class) {
            try {
                MobclickAgent.onResume(this);
                TCAgent.onResume(this);
            } catch (Exception e) {
                LogUtils.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            // Paired with the unregister in onPause, so only the visible screen receives push
            // broadcasts.
            registerReceiver(pushReceiver, intentFilter);

            // The prompt is pending while HztApp.offlineModePrompted is true. Splash and home
            // screens never show it, and offlinePrompt clears the flag once it passes its own
            // checks.
            if (HztApp.offlineModePrompted && getClass() != SplashActivity.class &&
                    getClass() != HomeTimelineActivity.class) { //Exclude from first page
                offlinePrompt();
            }
        }
    }

    /**
     * Transition animations that subclasses may override: finishing slides in from the right, and
     * starting a screen for result slides in from the left.
     */
    protected int getFinishInAnimation() {
        return R.anim.pull_slide_right_in;
    }

    protected int getFinishOutAnimation() {
        return R.anim.pull_slide_right_out;
    }

    protected int getStartInAnimation() {
        return R.anim.pull_slide_left_in;
    }

    protected int getStartOutAnimation() {
        return R.anim.pull_slide_left_out;
    }

    /**
     * Every finish plays the finish animation. ExitApp calls overridePendingTransition(0, 0) after
     * its finish, which replaces it.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(getFinishInAnimation(), getFinishOutAnimation());
    }

    @Override
    public void onBackPressed() {
        if (quitDirectly) {
            ExitApp();
        } else {
            finish();
        }
    }



    /**
     * The title is put only when it is non-null; otherwise the next screen's preTitle stays null.
     */
    public void startActivityWithTitle(Intent intent, String title) {
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        startActivity(intent);
    }

    /**
     * A positive picId takes priority over the title. For example, picId 5 with title Home sends
     * only EXTRA_TITLE_PICID, while picId 0 sends the title.
     */
    public void startActivityWithTitle(Intent intent, String title, int picId) {
        if (picId > 0) {
            intent.putExtra(EXTRA_TITLE_PICID, picId);
        } else if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        startActivity(intent);
    }

    /**
     * The start animation plays only when the launch succeeds. When no app handles the intent, a
     * toast is chosen by request code: album, camera, map or a generic text. Any other
     * RuntimeException, such as a SecurityException, is only logged with the request code.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
            overridePendingTransition(getStartInAnimation(), getStartOutAnimation());
        } catch (ActivityNotFoundException e) {
            if (requestCode == REQUEST_PHOTO_PICKED_WITH_DATA) {
                Toast.makeText(BaseActivity.this, R.string.album_open_failed, Toast.LENGTH_LONG).show();
            } else if (requestCode == REQUEST_CAMERA_WITH_DATA) {
                Toast.makeText(BaseActivity.this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
            } else if (requestCode == REQUEST_VIEW_MAP) {
                Toast.makeText(BaseActivity.this, R.string.timeline_unable_to_start_map_app, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(BaseActivity.this, "can't find this activity!", Toast.LENGTH_LONG).show();
            }
            LogUtils.d(String.valueOf(requestCode));
        } catch (RuntimeException e) {
            LogUtils.d(String.valueOf(requestCode));
        }
    }

    /**
     * Same title rule as startActivityWithTitle, but goes through the guarded
     * startActivityForResult above.
     */
    public void startActivityForResultWithTitle(Intent intent, int requestCode, String title) {
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        startActivityForResult(intent, requestCode);
    }

    public void startActivityForResultWithTitle(Intent intent, int requestCode, String title,
                                                int picId) {
        if (picId > 0) {
            intent.putExtra(EXTRA_TITLE_PICID, picId);
        } else if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Shows the offline dialog only when the screen is visible, the network is unavailable and a
     * signed-in account exists that is not a demo account. The account null check must stay ahead
     * of the isDemo call.
     */
    protected void offlinePrompt() {
        if (isShowing && !ConnectivityUtil.isNetworkAvailable() && AccountDao.getCurrent() != null
                && !AccountDao.getCurrent().isDemo()) {
            // Cleared before the dialog is built, so a failure inside showDialog still counts as
            // prompted and is not retried on the next resume.
            HztApp.offlineModePrompted = false;
            try {
                UiUtils.showDialog(
                        this,
                        getString(R.string.alert_offline_title),
                        getString(R.string.alert_offline_message),
                        R.string.app_ok,
                        new AppDialog.OnClickListener(){

                            @Override
                            public void onDialogClick(int nButtonId) {
                                //do nothing

                            }
                        });

            } catch(Exception e) {
                // Ignores
            }
        }
    }

    /**
     * Turns a task's error code into UI. 401 offers re-sign-in; 90001 shows a save-failure toast;
     * 10001 and CODE_UNEXPECTED show a generic toast and send an error report; CODE_INTERRUPTED
     * only logs. In the default branch a positive exceptionMessage is a string id that overrides
     * every other message.
     */
    public void onException(int errorCode, HztException exception, int exceptionMessage) {
        switch (errorCode) {
            /*
             * If not authorized, return to Login activity.
             */
            case 401:

                // Only a visible screen shows the dialog; a hidden one drops the 401 without any
                // UI. The dialog is kept in mDialog401 so onDestroy can dismiss it.
                if (isShowing) {
                    mDialog401 = UiUtils.showDialog(this,
                            getString(R.string.alert_unauthorized_title),
                            getString(R.string.alert_unauthorized_message),
                            R.string.app_ok,
                            new AppDialog.OnClickListener() {
                                @Override
                                public void onDialogClick(int nButtonId) {
                                    if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                                        Intent intent = new Intent(BaseActivity.this, SignInActivity.class);

                                        // Fill the current account's account string used for the rest
                                        // server in case when user clicking "Ok" to re-sign in. This field
                                        // then will be automatically populated.
                                        Account curAcc = AccountDao.getCurrent();
                                        // With no current account, the sign-in screen gets no
                                        // prefilled account string.
                                        if (curAcc != null) {
                                            intent.putExtra(EXTRA_STRING, curAcc.accountString);
                                        }

                                        // Started for result so that onActivityResult receives
                                        // REQUEST_RE_SIGN_IN when signing in succeeds.
                                        startActivityForResult(intent, REQUEST_RE_SIGN_IN);
                                    }
                                }
                            });
                }
                break;

            /*
             * Error for storage.
             */
            case 90001:
                activityToast.show(R.string.err_save_file_failed, Toast.LENGTH_SHORT);
                break;

            case 10001:
            case TaskUtil.CODE_UNEXPECTED:
                activityToast.show(R.string.err_generic_error_message, Toast.LENGTH_SHORT);

                // Try to report Umeng even with an exception message.
                try {
                    // Guarded so that a failure in the reporting call cannot escape from
                    // onException after the toast is shown.
                    UmengAnalyticsUtil.errorReport(exception);
                } catch (Exception e) {
                    LogUtils.d("Umeng report failed.");
                    // Ignore
                }

                break;


            case TaskUtil.CODE_INTERRUPTED:
                LogUtils.d("Task Aborted");
                break;
            // Example: code 12000 with an empty server message and exceptionMessage 0 shows
            // err_generic_network_exception. The same code with server text shows that text, and
            // any positive exceptionMessage wins over both.
            default:
                // Otherwise, either show a 'No Network' or 'Generic' message to the user.
                int customErrorMessage = R.string.err_generic_error_message;
                if (errorCode >= 10000 && errorCode <= 19999) {
                    customErrorMessage = R.string.err_generic_network_exception;
                }

                // This branch reads the server text from exception, so it needs a non-null
                // exception. A non-empty text sets the message id to -1 to mark that the text
                // should be shown.
                String error = exception.getVellaMessage();
                if (error != null && error.length() > 0)
                    customErrorMessage = -1;

                // If define custom message, do not show error message from server.
                if (exceptionMessage > 0) {
                    customErrorMessage = exceptionMessage;
                }

                // A positive id is shown as a resource; -1 means the server text is shown.
                if (customErrorMessage > 0) {
                    activityToast.show(customErrorMessage, Toast.LENGTH_SHORT);
                } else if (error != null && error.length() > 0) {
                    activityToast.show(error, Toast.LENGTH_SHORT);
                } else {
                    activityToast.show(R.string.err_generic_error_message, Toast.LENGTH_SHORT);
                }

        }
    }

    /**
     * Calls super afterwards so that FragmentActivity still passes results on to its fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RE_SIGN_IN:
                    LogUtils.i("Resign in success!");
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns to RootActivity with CLEAR_TOP and SINGLE_TOP. If RootActivity is already in the
     * task, the screens above it are finished and it receives this intent, with EXTRA_FLAG true,
     * in onNewIntent. This screen then finishes without animation, the app is marked as in the
     * background and the image cache is cleared.
     */
    public void ExitApp() {
        Intent intent = new Intent(HztApp.context, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_FLAG, true);
        startActivity(intent);
        finish();
        // Must come after finish so that it replaces the slide animation that finish set.
        overridePendingTransition(0, 0);
        HztApp.setBackground();
        releaseMemory();
    }

    private void releaseMemory() {
        ImageLoader.clear();
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Threads must be registered again after each stop, since onStop empties the list.
     */
    public void registerThread(TaskUtil.TaskThread thread) {
        threads.add(thread);
    }

    /**
     * When this activity is embedded in a parent activity, dialogs and inflaters use the parent as
     * their context.
     */
    public Activity getActivityParent() {
        return getParent() != null ? getParent() : this;
    }

    /**
     * Cancelable by default.
     */
    public void startProgressBar(int message, XThread thread) {
        startProgressBar(message, thread, true);
    }

    /**
     * Stores message, thread and the cancel flag before showDialog, because onCreateDialog reads
     * them. showDialog builds a dialog only the first time an id is shown; after
     * closeProgressBar's removeDialog, the next show builds it again with the new values.
     */
    public synchronized void startProgressBar(int message, XThread thread, boolean cancelable) {
        this.message = message;
        this.thread = thread;
        this.isCancelable = cancelable;
        try {
            dialogId = COMMON_DIALOG_IDENTITY;
            showDialog(COMMON_DIALOG_IDENTITY);
        } catch (Exception e) {
            LogUtils.e("aa", "aaaaaaaaaaaaaaaaaaaaa");
        }
    }

    /**
     * Changes which task a Back press will interrupt without rebuilding the dialog, because the
     * key listeners read this field only when Back is pressed.
     */
    public synchronized void setProgressBarThread(XThread thread) {
        this.thread = thread;
    }

    /**
     * Removes the dialog last shown through dialogId, so it is rebuilt on the next show. dialogId
     * keeps its value afterwards and is set to -1 only when the removal throws.
     */
    public synchronized void closeProgressBar() {
        try {
            if (dialogId != -1) {
                removeDialog(dialogId);
                progressDialog = null;
            }
        } catch (Exception e) {
            LogUtils.d("closeProgressBar", "Dialog is not present");
            dialogId = -1;
        }
    }

    /**
     * Clamps the value to each bar's range. With a max of 100, 130 becomes 100 and -5 becomes 0.
     * Both existing bars are updated, and the round bar's clamp uses the value already clamped for
     * progressDialog.
     */
    public void setProgressBarProgress(int progress) {
        if (progressDialog != null) {
            int max = progressDialog.getMax();
            if (progress < 0)
                progress = 0;
            else if (progress > max)
                progress = max;
            progressDialog.setProgress(progress);
        }
        if (roundProgressBar != null) {
            int max = roundProgressBar.getMax();
            if (progress < 0)
                progress = 0;
            else if (progress > max)
                progress = max;
            roundProgressBar.setProgress(progress);
        }
    }

    /**
     * Uses dialog id 13, which onCreateDialog maps to the round bar; this variant is always
     * cancelable.
     */
    public synchronized void startRoundProgressBar(int message, XThread thread) {
        this.message = message;
        this.thread = thread;
        isCancelable = true;
        try {
            dialogId = 13;
            showDialog(13);
        } catch (Exception e) {
            dialogId = -1;
        }
    }

    /**
     * Shows a cancelable horizontal progress bar dialog.
     */
    public synchronized void startHorizontalProgressBar(int message, XThread thread) {
        this.message = message;
        this.thread = thread;
        isCancelable = true;
        try {
            // The horizontal style with max 100.
            dialogId = COMMON_DIALOG_PROGRESSBAR_IDENTITY;
            showDialog(COMMON_DIALOG_PROGRESSBAR_IDENTITY);
        } catch (Exception e) {
            dialogId = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id decides the dialog type; COMMON_DIALOG_PROGRESSBAR_IDENTITY shares the
        // ProgressDialog builder with the spinner id.
        if (id == 13) {
            return getRoundProgressBarDialog();
        } else if (id == COMMON_DIALOG_IDENTITY || id == COMMON_DIALOG_PROGRESSBAR_IDENTITY) {
            return getProgressBarDialog(id);
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the round progress layout, keeps its bar in roundProgressBar with max 100 and sets
     * the message text.
     */
    private Dialog getRoundProgressBarDialog() {
        View view = LayoutInflater.from(getActivityParent()).inflate(R.layout.timeline_down_video, null);
        roundProgressBar = (RoundProgressBar) view.findViewById(R.id.roundProgressBar);
        TextView view_message = (TextView) view.findViewById(R.id.video_message);
        view_message.setText(getString(message != 0 ? message : R.string.processing_refresh));
        roundProgressBar.setMax(100);
        AlertDialog alert = new KAlertDialog.Builder(getActivityParent()).setView(view)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back closes the dialog and interrupts the task only while isCancelable
                        // is true and the task is not already cancelled. Returning true consumes
                        // the key; other keys pass through.
                        if (keyCode == KeyEvent.KEYCODE_BACK && isCancelable) {
                            closeProgressBar();
                            if (thread != null && !thread.isCancelled()) {
                                thread.interrupt();
                            }
                            return true;
                        }
                        return false;
                    }
                }).create();
        // Touching outside never closes the dialog; only Back can, through the listener above.
        alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    private Dialog getProgressBarDialog(int id) {
        // Each build creates a new dialog and stores it so that setProgressBarProgress can reach
        // it.
        progressDialog = new ProgressDialog(getActivityParent());

        // COMMON_DIALOG_IDENTITY gives an indeterminate spinner. Any other id gives a horizontal
        // bar with max 100, which setProgressBarProgress clamps against.
        if (id == COMMON_DIALOG_IDENTITY) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
        }
        progressDialog.setMessage(getString(message != 0 ? message : R.string.processing_refresh));
        // The system cancel is off, so Back is handled only by the key listener below, which
        // checks isCancelable.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && isCancelable) {
                    closeProgressBar();
                    if (thread != null && !thread.isCancelled()) {
                        thread.interrupt();
                    }
                    return true;
                }
                return false;
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    /**
     * Any exception thrown by showDialog is caught and dropped, so the caller continues without a
     * dialog.
     */
    public void showDialogEx(int id) {

        try {
            showDialog(id);
        } catch (Exception e) {
            // Ignores
        }
    }






    /**
     * Passes the type under EXTRA_FLAG and a length limit under a camera-specific key. It forwards
     * curTitle or curTitlePicId through the title helper, and the result returns with
     * REQUEST_CAMERA_WITH_DATA.
     */
    public void entryCamera(int type, int limitLength) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(EXTRA_FLAG, type);
        intent.putExtra("com.torlaren.hzt.camera_activity.length_limitation", limitLength);
        startActivityForResultWithTitle(intent, REQUEST_CAMERA_WITH_DATA, curTitle, curTitlePicId);
    }

    /**
     * Sends a text message to a specific cell number.
     */
    public void sendSMSTo(String cellNumber) {
        // A null or empty number does nothing. A missing SMS app or any other launch failure shows
        // send_sms_fail.
        if (cellNumber != null && cellNumber.length() > 0) {
            try {
                // For example, 13812345678 becomes the URI smsto:13812345678.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + cellNumber));
                startActivity(intent);
            } catch (Exception e) {
                activityToast.show(R.string.send_sms_fail, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Makes a call to a specific cell number.
     */
    public void dialTo(String cellNumber) {
        // ACTION_DIAL opens the dialer with the tel: number filled in but does not place the call.
        // A null or empty number does nothing.
        if (cellNumber != null && cellNumber.length() > 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cellNumber));
                startActivity(intent);
            } catch (Exception e) {
                activityToast.show(R.string.call_fail, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Starts cleaning old cached files, at most once every 7 days.
     *
     * @return <code>true</code> if a clean thread was started, otherwise <code>false</code> returned.
     */
    protected boolean cleanCache() {
        // Returns true only when more than the interval has passed since the stored stamp and
        // StorageCleanHelper returns a thread. A stamp missing from preferences reads as 0, so the
        // first call normally starts a clean.
        boolean result = false;

        // Only 7 days once for clean storage.
        long current = System.currentTimeMillis();
        long latestAutoCacheCleanTime = HztApp.preferences.getLong(HztApp.PREF_KEY_CACHE_CLEAN_TIME_STAMP, 0);
        // The timestamp is written only from the cleaned callback, so a clean that never finishes
        // is retried on the next call.
        if (current - latestAutoCacheCleanTime > HztApp.AUTO_CACHE_CLEAN_INTERVAL) {
            // Start a new thread.
            TaskUtil.TaskThread t = StorageCleanHelper.cleanOldCachedFiles(0, new StorageCleanHelper.OnStorageCleanedListener() {
                @Override
                public void onStorageCleaned() {
                    // Stores the time when the check began, not when cleaning ended, so the next
                    // interval counts from the start of this clean.
                    HztApp.preferences.edit().putLong(HztApp.PREF_KEY_CACHE_CLEAN_TIME_STAMP, current).commit();
                }
            });

            // Thread will be null if not run.
            if (t != null) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks storage space all the time and show a push <code>Notification</code> when <code>Storage</code> is nearly full.
     */
    protected boolean checkStorageSpace() {
        // Skips the space check when a clean was just started. Otherwise it posts the low-storage
        // notification when storage is nearly full, and returns true only in that case.
        boolean result = false;

        // Only cache clean action triggered, will be not checking.
        if (!cleanCache()) {
            if (StorageUtil.isStorageNearlyFull()) {
                NotificationUtil.showStorageRunningLowNotification();
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns a callback whose execute does nothing.
     */
    public DefaultCallBack getDefaultCallBack(Handler handler) {
        // For tasks that only need the default progress, messaging and navigation behaviour; their
        // results are dropped.
        return new DefaultCallBack(handler) {
            @Override
            public void execute(Object[] results) {
            }
        };
    }

    /**
     * Provides a universal callback for most activities or fragments. Note that most of the methods in a callback should return immediately.
     */
    public interface CallBack {
        CharSequence getTitle();

        /**
         * When closeProgressBar is true, the activity's progress dialog closes before the message
         * is sent.
         */
        void sendMessage(Message msg, boolean closeProgressBar);

        void startProgressBar(int title, XThread thread);

        void startActivity(Class<?> toActivity, Bundle bundle);

        void toastShortText(String text);

        void toastShortText(int id);

        void startActivity(Intent intent);

        Message obtainMessage();

        void startActivityForResult(Class<?> toActivity, Bundle bundle, int requestCode);

        AlertDialog showDialog(String title, int textViewResourceId, CharSequence[] objects, DialogInterface.OnClickListener listener);

        void checkStorageSpace();

        void closeProgressBar();

        /**
         * Receives the task's results; what the array contains depends on each task.
         */
        void execute(Object[] results);

    }

    /**
     * An default callback only show progress bar and return data by execute. Override methods if you need operation for progress bar.
     */
    public abstract class DefaultCallBack implements CallBack {
        /**
         * May be null: sendMessage then only closes the progress bar, and obtainMessage returns
         * null.
         */
        final Handler handler;

        public DefaultCallBack(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void sendMessage(Message msg, boolean closeSpinner) {
            // Closes the dialog before sending, so the handler runs with the dialog already
            // removed.
            if (closeSpinner) {
                closeProgressBar();
            }
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        @Override
        public void startProgressBar(int title, XThread thread) {
            BaseActivity.this.startProgressBar(title, thread);
        }

        @Override
        public void startActivity(Class<?> toActivity, Bundle parameters) {
            Intent intent = new Intent(BaseActivity.this, toActivity);
            intent.putExtras(parameters);
            BaseActivity.this.startActivity(intent);
        }

        @Override
        public Message obtainMessage() {
            return handler == null ? null : handler.obtainMessage();
        }

        @Override
        public void startActivity(Intent intent) {
            BaseActivity.this.startActivity(intent);
        }

        @Override
        public CharSequence getTitle() {
            return BaseActivity.this.getTitle();
        }

        @Override
        public AlertDialog showDialog(String title, int listItemLayoutId, CharSequence[] content, DialogInterface.OnClickListener listener) {
            // The list items are inflated with the parent context from getActivityParent, while
            // the dialog uses this activity. The listener receives the index of the tapped item,
            // and the dialog is already showing when it is returned.
            ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>
                    (BaseActivity.this.getActivityParent(), listItemLayoutId, content);

            AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
            alert.setTitle(title);
            alert.setAdapter(arrayAdapter, listener);
            AlertDialog dialog = alert.create();
            dialog.show();
            return dialog;
        }

        @Override
        public void startActivityForResult(Class<?> toActivity, Bundle parameters, int code) {
            Intent intent = new Intent(BaseActivity.this, toActivity);
            intent.putExtras(parameters);
            BaseActivity.this.startActivityForResult(intent, code);
        }

        @Override
        public void toastShortText(String text) {
            BaseActivity.this.activityToast.show(text, Toast.LENGTH_SHORT);
        }

        @Override
        public void toastShortText(int resId) {
            BaseActivity.this.activityToast.show(resId, Toast.LENGTH_SHORT);
        }

        @Override
        public void closeProgressBar() {
            BaseActivity.this.closeProgressBar();
        }

        @Override
        public abstract void execute(Object[] results);

        @Override
        public void checkStorageSpace() {
            // Unlike the activity's checkStorageSpace, this shows a dialog instead of a
            // notification and does not start a clean first. Both buttons close the dialog, since
            // AlertDialog dismisses on any button click.
            if (StorageUtil.isStorageNearlyFull()) {
                android.app.AlertDialog.Builder alert = new android.app.AlertDialog
                        .Builder(BaseActivity.this);
                alert.setTitle(R.string.storage_nearly_full_title);
                alert.setMessage(R.string.storage_nearly_full_desc);
                alert.setNeutralButton(R.string.storage_goto_clear_now, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.setNegativeButton(R.string.storage_goto_clear_later, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }
    }

    /**
     * Guards against exceptions thrown while dispatching touch events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An exception during dispatch is dropped and the event is reported as consumed.
        boolean result = true;

        try {
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            // Ignores
        }

        return result;
    }

    /**
     * Checks only that the input is exactly 11 characters long, unlike isValid, which also applies
     * the digit pattern, so abcdefghijk passes here. Empty input shows a hint chosen by forType
     * and returns false.
     */
    public boolean isValidMobile(EditText inputView, int forType) {
        boolean mb = false;
        Editable e = inputView.getText();


        if (e != null && e.length() > 0) {
            String mobile = e.toString();

            if (mobile.length() != 11) {
                showAlertDialog(getString(R.string.security_bind_mobile_invalid_length),
                    inputView);
            } else {
                mb = true;
            }
        } else {
            UiUtils.showDialog(this, "提示", getString(forType == BaseActivity.TYPE_EMAIL ?
                            R.string.security_bind_editor_hint_email :
                            R.string.security_bind_editor_hint_mobile), R.string.app_ok,
                    new AppDialog.OnClickListener() {

                        @Override
                        public void onDialogClick(int nButtonId) {


                        }
                    });
        }
        return mb;
    }

    /**
     * Focuses the field and selects all of its text so that typing replaces it, then asks the
     * input method to show the keyboard.
     */
    public void reInput(EditText inputView) {
        inputView.requestFocus();
        inputView.selectAll();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputView, 0);
    }

    /**
     * Only the positive button returns focus to the field and shows the keyboard.
     */
    public void showAlertDialog(String msg, final EditText editorToFocus) {
        UiUtils.showDialog(this, "提示", msg, R.string.app_ok, new AppDialog.OnClickListener() {

                    @Override
                    public void onDialogClick(int nButtonId) {
                        if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                            reInput(editorToFocus);
                        }

                    }
                }
        );

    }

    /**
     * @param isSmsSend 是否已发送短信，如果是则检查验证码
     */
    public boolean isValid(EditText inputView, int forType, boolean isSmsSend, EditText vcInput) {
        // In email mode the input must match REG_EMAIL. Otherwise, once an SMS was sent, only the
        // code field has to be non-empty and the number is not checked again. Before that the
        // number must be 11 characters long and match expression: 1381234567 fails on length,
        // 23812345678 fails the pattern and 13812345678 passes. Each failure shows one dialog.
        boolean mb = false;
        Editable e = inputView.getText();
        if (e != null && e.length() > 0) {
            String mobile = e.toString();
            // Check email.
            if (forType == BaseActivity.TYPE_EMAIL) {
                if (!mobile.matches(REG_EMAIL)) {
                    showAlertDialog(getString(R.string.common_email_invalid), inputView);
                } else {
                    mb = true;
                }
            } else {
                if (isSmsSend) {
                    if (validCode(vcInput)) {
                        mb = true;
                    }

                } else {
                    if (mobile.length() != 11) {
                        showAlertDialog(getString(R.string.security_bind_mobile_invalid_length),
                            inputView);
                    } else if (!mobile.matches(expression)) {
                        showAlertDialog(getString(R.string.security_bind_mobile_invalid_number),
                                inputView);
                    } else {
                        mb = true;
                    }
                }
            }
        } else {
            UiUtils.showDialog(this, "提示", getString(forType == BaseActivity.TYPE_EMAIL ?
                            R.string.security_bind_editor_hint_email :
                            R.string.security_bind_editor_hint_mobile), R.string.app_ok,
                    new AppDialog.OnClickListener() {

                        @Override
                        public void onDialogClick(int nButtonId) {


                        }
                    });
        }
        return mb;
    }

    /**
     * 验证验证码
     */
    public boolean validCode(EditText inputView) {
        // Any non-empty text counts as valid; neither length nor characters are checked.
        Editable e = inputView.getText();
        if (e != null && e.length() > 0) {
            return true;
        } else {
            showAlertDialog(getString(R.string.security_bind_input_code), inputView);
        }
        return false;
    }

    /**
     * Description: Insert a new "\n"(End Of Line).
     */
    public void insertEndOfLine(EditText et_input) {
        //1 find current focus edittext
        if (et_input.isFocused()) {
            //2 get edit start and edit end pos
            int sStart = et_input.getSelectionStart();
            int sEnd = et_input.getSelectionEnd();
            LogUtils.d("PublishExpression", String.format("insertEndOfLine ENTER sStart = %d sEnd = %d", sStart, sEnd));
            //3 delete selection data from startpos to end pos
            Editable edit = et_input.getText();

            // Removes every ImageSpan from the text before the edit, so spans that showed images
            // stop drawing them and their underlying characters show instead.
            if(edit instanceof Spannable) {
                Spannable spanned = (Spannable) edit;
                for(ImageSpan span : spanned.getSpans(0, edit.length(), ImageSpan.class)) {
                    spanned.removeSpan(span);
                }
            }

            // Replaces the selection, or inserts at the cursor when start equals end. For example,
            // selecting 3..6 in a 10-character text leaves 8 characters, with the newline at index
            // 3.
            edit.replace(sStart, sEnd, "\n");

            //4 set end pos
            et_input.setText(edit);
            // The cursor moves just after the newline, to index 4 in that example. If that index
            // is out of range, the cursor goes back one place.
            sStart++;
            try {
                et_input.setSelection(sStart);
            } catch(IndexOutOfBoundsException e) {
                et_input.setSelection(sStart - 1);
            }
        }
    }

    /**
     * Handles only the notification-received action and returns early if the abort flag is already
     * set. When the screen is visible and onNotificationReceived returns true, it aborts the
     * ordered broadcast, so receivers later in the order do not get it.
     */
    private class PushReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("PushReceiver received: " + intent);
            if (NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                if (getAbortBroadcast()) {
                    return;
                }
                if (isShowing()) {
                    PushNotification notification = (PushNotification)intent.getSerializableExtra(
                            NotificationUtil.EXTRA_ACTION_NOTIFICATION_RECEIVED);
                    if (notification != null && onNotificationReceived(notification)){
                        abortBroadcast();
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses: return true to consume the push and abort the broadcast. This default
     * returns false, so the broadcast continues.
     */
    protected boolean onNotificationReceived(PushNotification notification) {
        return false;
    }


    public boolean hasDestroyed() {
        return destroyed;
    }

    /**
     * Calls made after onDestroy are ignored, so late task callbacks do not reach the delegate of
     * a destroyed screen.
     */
    @Override
    public void showProgressLayer(String text) {
        if (!hasDestroyed()) {
            delegate.showProgressLayer(text);
        }
    }

    @Override
    public void closeProgressLayer() {
        if (!hasDestroyed()) {
            delegate.closeProgressLayer();
        }
    }

    @Override
    public void showLoadingLayer() {
        if (!hasDestroyed()) {
            delegate.showLoadingLayer();
        }
    }

    @Override
    public void closeLoadingLayer() {
        if (!hasDestroyed()) {
            delegate.closeLoadingLayer();
        }
    }

    /**
     * The common title bar: the title and Back, and when onRight is given the right button with
     * rightLabel.
     */
    protected void initTitleBar(CharSequence title, int rightLabel, View.OnClickListener onRight) {
        ((TextView) findViewById(R.id.title_bar_name)).setText(title);
        ((TextView) findViewById(R.id.back_label_text)).setText(R.string.common_back);
        // The back container goes through onBackPressed, so quitDirectly applies to it as well.
        findViewById(R.id.re_common_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Without onRight, the right button keeps its layout text and gets no listener, and
        // rightLabel is ignored.
        if (onRight != null) {
            ((TextView) findViewById(R.id.title_right_bar)).setText(rightLabel);
            findViewById(R.id.re_right_container).setOnClickListener(onRight);
        }
    }
}
