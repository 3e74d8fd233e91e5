/*
 * Creates and shows an AppDialog in one call and returns it, so the caller can dismiss it later.
 */
package com.torlaren.hzt.yuan.util;

import android.content.Context;

import com.torlaren.hzt.yuan.ui.widget.AppDialog;

public class UiUtils {

    public static AppDialog showDialog(Context context, String title, String message, int okRes,
                                       AppDialog.OnClickListener listener) {
        // Passing 0 as cancelRes makes AppDialog add only the OK button.
        return showDialog(context, title, message, okRes, 0, listener);
    }

    /**
     * Shows a dialog with an OK button and, when cancelRes is not 0, a cancel button.
     */
    public static AppDialog showDialog(Context context, String title, String message, int okRes,
                                       int cancelRes, AppDialog.OnClickListener listener) {
        AppDialog dialog = new AppDialog(context, title, message, okRes, cancelRes, listener);
        // The dialog is shown before it is returned, so the context must be able to show a window
        // at call time.
        dialog.show();
        return dialog;
    }
}
