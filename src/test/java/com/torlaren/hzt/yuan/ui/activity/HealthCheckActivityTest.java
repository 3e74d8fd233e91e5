/*
 * Tests the morning health-check screen for class c1. They cover loading the children checked in
 * today with their health type and detail, recounting the summary as types change, confirming and
 * submitting to the stub server, refusals, reloading after a connectivity change, and the letter
 * bar. loaded() signs t1 in and fetches the classes, opens the screen, then waits until the
 * summary leaves its loading text; most tests start from it. Rows alternate letter headers and
 * children, so the children sit at positions 1 and 3.
 */
package com.torlaren.hzt.yuan.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.protocol.ClassProtocol;
import com.torlaren.hzt.yuan.server.StubServer;
import com.torlaren.hzt.yuan.ui.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class HealthCheckActivityTest extends AppTestBase {

    /** Opens the screen on class c1 as the menu does. */
    private HealthCheckActivity start() {
        // The class id travels in EXTRA_STRING. Without it the screen toasts and finishes, as the
        // first test checks.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HealthCheckActivity.class)
                .putExtra(BaseActivity.EXTRA_STRING, "c1");
        return Robolectric.buildActivity(HealthCheckActivity.class, i).setup().get();
    }

    /** Signs t1 (form master of c1) in, with the classes the menu fetched; opens c1 and waits for the load. */
    private HealthCheckActivity loaded() throws Exception {
        signInAs("t1");
        ClassProtocol.getFetchMyClassProtocol().execute();
        HealthCheckActivity a = start();
        // The summary keeps the loading string until the children arrive or the load fails, so
        // waiting for any other text covers both outcomes.
        await(() -> !desc(a).equals(a.getString(R.string.check_health_loading)));
        return a;
    }

    private static String desc(Activity a) {
        return text(a.findViewById(R.id.health_check_desc));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.health_check_list);
    }

    /** The row at position (0 letter A, 1 安安, 2 letter B, 3 贝贝). */
    private static View row(Activity a, int position) {
        return list(a).getAdapter().getView(position, null, list(a));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensClassListingCheckedInChildrenWithTheirHealth() throws Exception {
        // With the second check-in removed only 安安 remains: two rows (letter A and 安安), and a
        // summary of one child in, who is sick.
        server.list("checkins").remove(1); // 贝贝 not checked in today
        HealthCheckActivity a = loaded();
        assertEquals("大一班共2名幼儿，今日入园1名：健康0名，生病1名，服药0名", desc(a));
        assertEquals(2, list(a).getCount());
        View row = row(a, 1);
        assertEquals("安安", text(row.findViewById(R.id.health_check_item_name)));
        assertTrue(((RadioButton) row.findViewById(R.id.health_check_type_1)).isChecked());
        assertEquals("咳嗽", text(row.findViewById(R.id.health_check_item_detail)));
        assertTrue(a.findViewById(R.id.re_right_container).isEnabled());

        // Built with create() only and no extras, so no class is named.
        HealthCheckActivity none = Robolectric.buildActivity(HealthCheckActivity.class).create().get();
        assertEquals("没有指定班级", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void markingTypeRecountsAndBackAsksBeforeLeaving() throws Exception {
        HealthCheckActivity a = loaded();
        // Back on an untouched screen leaves at once. After an edited detail it stays, and after
        // changed types cancel asks through a dialog.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        a = loaded(); // an edited detail asks too
        row(a, 1).findViewById(R.id.health_check_item_detail).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(BaseActivity.EXTRA_STRING, "发烧"));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a = loaded();
        // Marking 贝贝 as type 0 and clicking 安安's type 1 again gives two children in: one healthy
        // and one sick.
        row(a, 3).findViewById(R.id.health_check_type_0).performClick();
        row(a, 1).findViewById(R.id.health_check_type_1).performClick();
        assertEquals("大一班共2名幼儿，今日入园2名：健康1名，生病1名，服药0名", desc(a));
        click(a, R.id.re_common_cancel);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("晨检结果还没有提交，确定离开吗？", shadowOf(d).getMessage());
        assertFalse(a.isFinishing());
        confirm();
        assertTrue(a.isFinishing());
    }

    @Test
    public void editedDetailAndTypesAreConfirmedStoredAndScreenCloses() throws Exception {
        HealthCheckActivity a = loaded();
        // Type 2 counts as medication. With 安安 still sick, the confirmation reads 0 healthy, 1
        // sick, 1 medication. 贝贝 is stored under userId st2.
        row(a, 3).findViewById(R.id.health_check_type_2).performClick();
        row(a, 3).findViewById(R.id.health_check_item_detail).performClick();
        Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
        // The detail editor is the multiline editor, and its brief names the child.
        assertEquals(MultilineEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("填写贝贝的健康详情", editor.getStringExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_BRIEF_TEXT));
        shadowOf(a).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra(BaseActivity.EXTRA_STRING, "发烧"));
        click(a, R.id.re_right_container);
        assertEquals("健康0名，生病1名，服药1名，确定提交吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        await(a::isFinishing);
        assertEquals("晨检结果已提交", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.find("healthChecks", "userId", "st2");
        assertEquals(2, stored.getInt("type"));
        assertEquals("发烧", stored.getString("detail"));
    }

    @Test
    public void submitRefusals() throws Exception {
        HealthCheckActivity a = loaded(); // 贝贝 not marked: 400
        click(a, R.id.re_right_container);
        confirm();
        await(() -> "提交的内容有误，请为每名幼儿选择健康状况".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertNull(server.find("healthChecks", "userId", "st2"));

        row(a, 3).findViewById(R.id.health_check_type_0).performClick();
        // With t1 removed from chargeOf and from the class's teachers, the server answers 403.
        // Unlike the 400, this refusal closes the screen.
        server.get("users", "id", "t1").put("chargeOf", new JSONArray());
        server.get("classes", "id", "c1").put("teachers", new JSONArray()); // neither in charge nor teaching: 403
        click(a, R.id.re_right_container);
        confirm();
        await(a::isFinishing);
        assertEquals("您不负责这个班级，不能提交晨检", ShadowToast.getTextOfLatestToast());

        a = loaded(); // the load refused, there is nothing to submit
        // With t1 still stripped of both roles the load itself is refused, so the summary shows
        // the failure text and submit finds no children.
        assertEquals("加载幼儿失败", desc(a));
        click(a, R.id.re_right_container);
        assertEquals("没有可提交的幼儿", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineLoadFallsBackToEmptyAndReloadsWhenOnline() throws Exception {
        signInAs("t1");
        // With the server stopped the load fails: the list is empty, the no-item view stays GONE
        // and submit is disabled.
        server.stop();
        HealthCheckActivity a = start();
        await(() -> desc(a).equals("加载幼儿失败"));
        assertEquals(0, list(a).getCount());
        assertEquals(View.GONE, a.findViewById(R.id.health_check_no_item).getVisibility());
        assertFalse(a.findViewById(R.id.re_right_container).isEnabled());

        server = StubServer.start(StubServer.SEED, 0);
        HztApp.SYSTEM_HOST = server.host();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connectivity broadcast with no active network must not start a reload, so the list
        // stays empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Thread.sleep(300); // time for a reload, which must not start
        await(() -> true);
        assertEquals(0, list(a).getCount());

        // Once a connected Wi-Fi network is reported, the next broadcast reloads all four rows and
        // enables submit.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> list(a).getCount() == 4);
        assertTrue(a.findViewById(R.id.re_right_container).isEnabled());
    }

    @Test
    public void letterBarScrollsToFirstChildOfThatLetter() throws Exception {
        HealthCheckActivity a = loaded();
        View bar = a.findViewById(R.id.people_select_bar);
        assertTrue(bar.getHeight() > 0);
        // The bar has 27 slots, the letters and then #. y at 1.5 slots lands in the second slot,
        // B, which selects position 2. The bottom pixel is #, which has no rows, so the selection
        // stays at 2.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 1.5f / 27, 0));
        assertEquals("B", text(a.findViewById(R.id.toastLetter)));
        assertEquals(2, list(a).getSelectedItemPosition());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 1, 0));
        assertEquals("#", text(a.findViewById(R.id.toastLetter)));
        assertEquals(2, list(a).getSelectedItemPosition());
    }
}
