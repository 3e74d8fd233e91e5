/*
 * A TextWatcher that acts only after each change. When the text is at or over the limit, it shows
 * a short toast naming the limit, using the activity for the context and the string.
 */
package com.torlaren.hzt.yuan.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.torlaren.hzt.yuan.R;

/**
 * Watches an editor's text and tells the user when it has reached the length limit.
 */
public class EditTextChangeWather implements TextWatcher {
    private final Activity activity;
    private final int limit;

    public EditTextChangeWather(Activity activity, int limit) {
        this.activity = activity;
        this.limit = limit;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Because of >=, the toast shows at exactly the limit (for example limit 140 and 140
        // characters). It shows again on every later change that leaves the length at or above the
        // limit, deletions included.
        if (s.length() >= limit) {
            Toast.makeText(activity, activity.getString(R.string.editor_text_limit_reached, limit),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
