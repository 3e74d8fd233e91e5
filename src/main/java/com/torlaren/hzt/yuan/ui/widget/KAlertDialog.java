package com.torlaren.hzt.yuan.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog, built with its Builder.
 */
public class KAlertDialog {

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
