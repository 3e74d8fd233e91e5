package com.torlaren.hzt.yuan.ui.emotion;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the emotion codes typed into an editor shown as their pictures, then hands each change
 * on to the watcher it wraps (when there is one).
 */
public class EmotionTextWatcher implements TextWatcher {
    private final EditText editor;
    private final TextWatcher wrapped;

    public EmotionTextWatcher(EditText editor, TextWatcher wrapped) {
        this.editor = editor;
        this.wrapped = wrapped;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (wrapped != null) {
            wrapped.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (wrapped != null) {
            wrapped.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        EmotionManager.addEmotionSpans(editor.getText());
        if (wrapped != null) {
            wrapped.afterTextChanged(s);
        }
    }
}
