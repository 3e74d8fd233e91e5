package com.torlaren.hzt.yuan.ui;

import android.app.Activity;
import android.widget.Toast;

/**
 * A screen's toast: a new text replaces the one shown, and hide() takes it away.
 */
public class ActivityToast {
    private final Activity activity;
    private Toast toast;

    public ActivityToast(Activity activity) {
        this.activity = activity;
    }

    public void show(int resId, int duration) {
        show(activity.getString(resId), duration);
    }

    public void show(String text, int duration) {
        hide();
        toast = Toast.makeText(activity, text, duration);
        toast.show();
    }

    public void hide() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
