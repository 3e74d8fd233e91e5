/*
 * Tests the multiline editor screen, opened with intent extras for the title, brief, hint,
 * starting text and a maximum length of 10. open() keeps the controller so that one test can
 * recreate the activity. back() clicks cancel and then idles the main looper so a posted dialog or
 * finish has run before the checks. The tests cover saving, the length cap, the discard prompt
 * that appears only after a change, and the state kept across recreation.
 */
package com.torlaren.hzt.yuan.ui.activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.torlaren.hzt.yuan.ui.activity.MultilineEditorActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.ui.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MultilineEditorActivityTest extends AppTestBase {
    private ActivityController<MultilineEditorActivity> controller;

    /** Opens the editor the way HealthCheck does, with a limit of 10. */
    private MultilineEditorActivity open(String input) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MultilineEditorActivity.class)
                .putExtra(EXTRA_MULTI_EDITOR_TITLE_TEXT, "健康情况").putExtra(EXTRA_MULTI_EDITOR_BRIEF_TEXT, "小明")
                .putExtra(EXTRA_MULTI_EDITOR_HINT_TEXT, "请输入").putExtra(EXTRA_MULTI_EDITOR_INPUT_TEXT, input)
                .putExtra(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 10);
        controller = Robolectric.buildActivity(MultilineEditorActivity.class, i).setup();
        return controller.get();
    }

    private EditText editor(MultilineEditorActivity a) {
        return a.findViewById(R.id.multiline_editor);
    }

    private String text(MultilineEditorActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void back(MultilineEditorActivity a) {
        a.findViewById(R.id.re_common_cancel).performClick();
        // Idle so that posted work, such as showing the dialog, has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsExtrasAndSaveReturnsText() {
        MultilineEditorActivity a = open("发烧[微笑]");
        assertEquals("健康情况", text(a, R.id.title_bar_name));
        assertEquals("小明", text(a, R.id.multiline_brief));
        assertEquals("请输入", editor(a).getHint().toString());
        assertEquals("发烧[微笑]", text(a, R.id.multiline_editor));
        editor(a).setText("退烧了");
        a.findViewById(R.id.re_right_container).performClick();
        // Saving finishes with RESULT_OK and returns the edited text in EXTRA_STRING.
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("退烧了", shadowOf(a).getResultIntent().getStringExtra(BaseActivity.EXTRA_STRING));
    }

    @Test
    public void lengthLimitHoldsAndIsTold() {
        // A null starting text opens an empty editor.
        MultilineEditorActivity a = open(null);
        // Twelve characters are set; only the first 10 are kept, and the toast states the limit of
        // 10.
        editor(a).setText("一二三四五六七八九十十一");
        assertEquals("一二三四五六七八九十", text(a, R.id.multiline_editor));
        assertEquals("最多只能输入10个字", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksOnlyAfterAChange() {
        MultilineEditorActivity a = open("发烧");
        // Unchanged text lets back finish at once with RESULT_CANCELED and no dialog.
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        a = open("发烧");
        editor(a).setText("咳嗽");
        back(a);
        assertFalse(a.isFinishing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog discards the change, so the result is still RESULT_CANCELED.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void textSurvivesRecreationAndEnterInsertsNewline() {
        open("发烧");
        editor(controller.get()).setText("咳嗽");
        // recreate() destroys and rebuilds the activity; the typed text and the title both
        // survive.
        MultilineEditorActivity a = controller.recreate().get();
        assertEquals("咳嗽", text(a, R.id.multiline_editor));
        assertEquals("健康情况", text(a, R.id.title_bar_name));
        editor(a).requestFocus();
        // The cursor goes after the first character, so Enter splits the text there.
        editor(a).setSelection(1);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("咳\n嗽", text(a, R.id.multiline_editor));
        back(a);
        // The text now differs from the starting text, so back asks instead of finishing.
        assertFalse(a.isFinishing());
    }
}
