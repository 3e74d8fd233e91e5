package com.torlaren.hzt.yuan.util;

import android.widget.Toast;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.umeng.update.UmengUpdateAgent;

/**
 * Asks the update service whether a newer version is out and tells the user.
 */
public class UmengUpdateUtil {

    /**
     * @param silent true: only a newer version is told; false: "latest" and failures too.
     */
    public static void update(final BaseActivity activity, final boolean silent) {
        UmengUpdateAgent.setUpdateListener(new UmengUpdateAgent.UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int status, String version) {
                if (status == UmengUpdateAgent.STATUS_YES) {
                    UiUtils.showDialog(activity, activity.getString(R.string.update_found_title),
                            activity.getString(R.string.update_found_message, version), R.string.app_ok, null);
                } else if (!silent) {
                    activity.activityToast.show(status == UmengUpdateAgent.STATUS_NO
                            ? R.string.update_latest : R.string.update_failed, Toast.LENGTH_SHORT);
                }
            }
        });
        UmengUpdateAgent.update(activity);
    }
}
