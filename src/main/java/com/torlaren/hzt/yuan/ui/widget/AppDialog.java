package com.torlaren.hzt.yuan.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's message dialog: an OK button and, when cancelRes is not 0, a cancel button, each
 * reported to the listener as DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class AppDialog extends AlertDialog {

    public interface OnClickListener {
        void onDialogClick(int nButtonId);
    }

    public AppDialog(Context context, String title, String message, int okRes, int cancelRes,
                     final OnClickListener listener) {
        super(context);
        setTitle(title);
        setMessage(message);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDialogClick(which);
                }
            }
        };
        setButton(BUTTON_POSITIVE, context.getString(okRes), click);
        if (cancelRes != 0) {
            setButton(BUTTON_NEGATIVE, context.getString(cancelRes), click);
        }
    }
}
