/*
 * Lets the user edit one block of multi-line text handed in through intent extras (title, brief,
 * hint, starting text, maximum length) and hands the edited text back to the caller. onCreate
 * reads the extras, lets a saved-instance bundle override them, wires a back button and a save
 * button in the title bar, caps input with a LengthFilter and loads the editor through
 * EmotionManager. onSaveInstanceState stores the in-progress text and every setting, so a
 * recreated activity refills the editor with what the user had typed. Save returns the text with
 * RESULT_OK, while back compares it with the starting text and may ask before discarding changes.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.emotion.EmotionManager;
import com.torlaren.hzt.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.hzt.yuan.util.EditTextChangeWather;

/**
 * 多行文本编辑
 */
public class MultilineEditorActivity extends BaseActivity {
    /**
     * Keys the caller puts in the launching intent; onSaveInstanceState reuses the same keys in
     * the saved bundle.
     */
    public static final String EXTRA_MULTI_EDITOR_TITLE_TEXT = "com.torlaren.hzt.multiline_editor_activity.extras.title_text";
    public static final String EXTRA_MULTI_EDITOR_BRIEF_TEXT = "com.torlaren.hzt.multiline_editor_activity.extras.brief_text";
    public static final String EXTRA_MULTI_EDITOR_HINT_TEXT = "com.torlaren.hzt.multiline_editor_activity.extras.hint_text";
    public static final String EXTRA_MULTI_EDITOR_INPUT_TEXT = "com.torlaren.hzt.multiline_editor_activity.extras.input_text";
    public static final String EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH = "com.torlaren.hzt.multiline_editor_activity.extras.text_max_length";

    /**
     * Used only in the saved-instance bundle, for text the user had typed before the activity was
     * recreated.
     */
    public static final String EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW = "com.torlaren.hzt.multiline_editor_activity.extras.input_text_new";

    private EditText mEditor;
    private TextView mTvBrief;
    private String mTxtTitle;
    private String mTxtBrief;
    private String mTxtHint;
    private String mTxtInput;
    /**
     * Text typed before recreation; when non-empty it takes priority over mTxtInput as the
     * editor's starting content.
     */
    private String mTxtInputNew;
    /**
     * Character cap shared by the LengthFilter and the EditTextChangeWather; it is 500 when no
     * value was supplied.
     */
    private int mTxtLimitation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiline_editor_activity);

        // When the base class has set mInitViewFail, all setup is skipped and the view fields stay
        // null.
        if (!mInitViewFail) {
            Bundle extras = getIntent().getExtras();
            // Starting the activity without any extras aborts it with an exception.
            if (extras == null) {
                throw new RuntimeException("");
            }

            mTxtTitle = extras.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
            mTxtBrief = extras.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
            mTxtHint = extras.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
            mTxtInput = extras.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
            mTxtLimitation = extras.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);

            // Saved state wins over the intent, and only saved state can supply mTxtInputNew.
            if (savedInstanceState != null) {
                mTxtInputNew = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW);
                mTxtTitle = savedInstanceState.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
                mTxtBrief = savedInstanceState.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
                mTxtHint = savedInstanceState.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
                mTxtInput = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
                mTxtLimitation = savedInstanceState.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
            }

            TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
            titleBar.setText(mTxtTitle);

            RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
            mBackContainer.setVisibility(View.VISIBLE);
            ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
            mBackArrow.setVisibility(View.VISIBLE);
            TextView mBackText = (TextView) findViewById(R.id.back_label_text);
            mBackText.setText("返回");
            // mEditor is only assigned further down in onCreate, but this listener cannot run
            // before onCreate returns, so it is set by then.
            mBackContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager)
                            MultilineEditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);

                    // Routed through onBackPressed so that the unsaved-changes check still
                    // applies.
                    onBackPressed();
                }
            });

            RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
            mRightContainer.setVisibility(View.VISIBLE);
            TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
            mRightBtn.setText(getString(R.string.common_save));
            mRightContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager)
                            MultilineEditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);

                    // saveText sets the result and finishes, so nothing runs after it.
                    saveText();
                }
            });

            mTvBrief = (TextView) findViewById(R.id.multiline_brief);
            // A null or empty brief hides its view entirely instead of leaving a blank line.
            if (mTxtBrief == null || "".equals(mTxtBrief)) {
                mTvBrief.setVisibility(View.GONE);
            } else {
                mTvBrief.setText(mTxtBrief);
            }

            mEditor = (EditText) findViewById(R.id.multiline_editor);
            mEditor.setHint(mTxtHint);

            // The filter is installed before the starting content is loaded below.
            InputFilter filter = new InputFilter.LengthFilter(mTxtLimitation);
            mEditor.setFilters(new InputFilter[]{filter});

            // Example: original "abc", and the user had typed "abcd" before a rotation, so the
            // editor is refilled with "abcd"; with no saved text it gets "abc".
            if (mTxtInputNew != null && mTxtInputNew.length() > 0) {
                EmotionManager.dealContent(mEditor, mTxtInputNew);
            } else if (mTxtInput != null && mTxtInput.length() > 0) {
                EmotionManager.dealContent(mEditor, mTxtInput);
            }

            // Attached after the initial fill, so loading the starting content does not go through
            // this watcher.
            mEditor.addTextChangedListener(new EmotionTextWatcher(mEditor, new EditTextChangeWather(this,mTxtLimitation)));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The live editor text, not mTxtInput, is what onCreate reloads after recreation.
        String result = getResultString();
        outState.putString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW, result);

        outState.putString(EXTRA_MULTI_EDITOR_TITLE_TEXT, mTxtTitle);
        outState.putString(EXTRA_MULTI_EDITOR_BRIEF_TEXT, mTxtBrief);
        outState.putString(EXTRA_MULTI_EDITOR_HINT_TEXT, mTxtHint);
        outState.putString(EXTRA_MULTI_EDITOR_INPUT_TEXT, mTxtInput);
        outState.putInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, mTxtLimitation);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate has already filled the editor, so these reassignments only
        // affect later logic such as the comparison in onBackPressed.
        mTxtInputNew = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW);
        mTxtTitle = savedInstanceState.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
        mTxtBrief = savedInstanceState.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
        mTxtHint = savedInstanceState.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
        mTxtInput = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
        mTxtLimitation = savedInstanceState.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter is consumed here and handed to insertEndOfLine instead of the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            insertEndOfLine(mEditor);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Never returns null; a null Editable becomes "".
     */
    private String getResultString() {
        Editable editable = mEditor.getText();
        return editable != null ? editable.toString() : "";
    }

    private void saveText() {
        final String result = getResultString();
        Intent intent = new Intent();
        // The caller reads the edited text under EXTRA_STRING, not under any of this class's own
        // keys.
        intent.putExtra(EXTRA_STRING, result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        String result = getResultString();

        // The comparison happens only when starting text was supplied. Original "abc" with result
        // "abc" returns RESULT_CANCELED, and "abcd" opens the confirmation dialog. A null or empty
        // original leaves without asking or setting a result.
        if (mTxtInput != null && mTxtInput.length() > 0) {
            if (result.equals(mTxtInput)) {
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            } else {
                showDialogEx(DIALOG_ID_UNSAVED_EXIT_CONFIRMATION);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_UNSAVED_EXIT_CONFIRMATION:
                dialog = new AlertDialog.Builder(MultilineEditorActivity.this)
                        .setMessage(R.string.common_multiline_editor_leave_confirmation)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming throws away the edits: the caller gets
                                // RESULT_CANCELED and no text.
                                setResult(RESULT_CANCELED);
                                finish();
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancelling only closes the dialog, so the user keeps editing.
                                dialogInterface.dismiss();
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
}
