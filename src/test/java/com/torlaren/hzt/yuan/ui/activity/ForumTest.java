/*
 * Robolectric tests for the forum screens: creating a forum, its info screen, its member list and
 * the add-members picker, all checked against the stub server that AppTestBase supplies. Each test
 * signs a user in first, either directly or through info(). The static helpers start activities,
 * click views and answer a pending start-for-result request by feeding a result back through the
 * activity's shadow. Assertions read toasts, result intents, the server's stored forum JSON and
 * the local ForumDao.
 */
package com.torlaren.hzt.yuan.ui.activity;

import static com.torlaren.hzt.yuan.ui.BaseActivity.*;
import static com.torlaren.hzt.yuan.ui.activity.ForumAddMembersActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ForumDao;
import com.torlaren.hzt.yuan.protocol.ForumMembersProtocol;
import com.torlaren.hzt.yuan.system.Initializer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

public class ForumTest extends AppTestBase {

    /**
     * setup() runs create, start and resume, so the views and the work done in onCreate exist
     * before the test touches them.
     */
    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * On both the create and the info screen, the editable name sits inside the forum_name setting
     * row.
     */
    static EditText name(Activity a) {
        return a.findViewById(R.id.forum_name).findViewById(R.id.setting_edit_value);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * EXTRA_STRING carries both a result (a description or an image path) and, going in, the forum
     * id.
     */
    static Intent str(String s) {
        return new Intent().putExtra(EXTRA_STRING, s);
    }

    static ArrayList<String> list(String... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    /** Answers the request the screen just started, checking its request code. */
    static void answer(Activity a, int code, Intent data) {
        // Takes the next pending start-for-result request. Checking its request code proves the
        // click opened the expected editor or picker before RESULT_OK and the data are delivered
        // to onActivityResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
    }

    /**
     * Writes a three-byte temporary file. The tests only need a path that exists; after the
     * upload, the stored icon is expected to start with the stub server's host.
     */
    static String icon() throws Exception {
        File f = File.createTempFile("icon", ".jpg");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f.getPath();
    }

    /**
     * Clicks the latest dialog's positive button, then idles the main looper so that work the
     * click posts has run before the next assertion.
     */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads each row as a TextView and trims its text. While the adapter is still null it returns
     * an empty list, so await can poll it before loading ends.
     */
    static List<String> rows(Activity a) {
        ListView l = a.findViewById(R.id.forum_member_add_list);
        List<String> r = new ArrayList<>();
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            r.add(((TextView) l.getAdapter().getView(i, null, l)).getText().toString().trim());
        }
        return r;
    }

    /**
     * Clicks the row whose text matches and returns the activity that click started, or null if it
     * started none. The text must be one of the rows.
     */
    static Intent row(Activity a, String text) {
        ListView l = a.findViewById(R.id.forum_member_add_list);
        l.getAdapter().getView(rows(a).indexOf(text), null, l).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Waits until at least two rows have loaded before handing the picker to the test.
     */
    ForumAddMembersActivity picker(Intent i) throws Exception {
        ForumAddMembersActivity p = start(ForumAddMembersActivity.class, i);
        await(() -> rows(p).size() > 1);
        return p;
    }

    JSONObject forum(String id) {
        return server.find("forums", "id", id);
    }

    /**
     * Signs in, fetches the members of f1 so local data is in place, and returns an intent aimed
     * at ForumInfoActivity with f1 as its string extra.
     */
    Intent info(String user) throws Exception {
        signInAs(user);
        ForumMembersProtocol.getFetchMembersProtocol("f1").execute();
        return str("f1").setClass(org.robolectric.RuntimeEnvironment.getApplication(), ForumInfoActivity.class);
    }

    @Test
    public void createForumWithDescIconAndMembersReturnsItsId() throws Exception {
        signInAs("t1");
        ForumCreateActivity a = start(ForumCreateActivity.class, new Intent());
        name(a).setText("小一班");
        click(a, R.id.forum_desc);
        answer(a, REQUEST_MULTILINE_INPUT, str("每周分享"));
        click(a, R.id.forum_icon);
        answer(a, REQUEST_CHOOSE_IMAGE, str(icon()));
        click(a, R.id.forum_member_count);
        // An empty list under a class-user id means the whole class, as the school-scope test
        // shows. The stored members then come out as t1, m1, t2, t3, p1.
        HashMap<String, List<String>> m = new HashMap<>();
        m.put("c1u", list());
        answer(a, REQUEST_FORUM_ADD_MEMBER, new Intent().putExtra(EXTRA_SELECTED_MAP, m));
        click(a, R.id.re_right_container);
        await(a::isFinishing);
        // The create screen returns the new forum's id in EXTRA_STRING, and that id is looked up
        // on the stub server.
        JSONObject f = forum(shadowOf(a).getResultIntent().getStringExtra(EXTRA_STRING));
        assertEquals("每周分享", f.getString("desc"));
        assertTrue(f.getString("icon").startsWith(server.host()));
        assertEquals("[\"t1\",\"m1\",\"t2\",\"t3\",\"p1\"]", f.getJSONArray("members").toString());
    }

    @Test
    public void createNeedsUniqueNameAndBackWithNameAsks() throws Exception {
        signInAs("t1");
        ForumCreateActivity a = start(ForumCreateActivity.class, new Intent());
        // An empty name is refused with a toast before any request is made. The second click, with
        // an existing name, waits for the server's refusal.
        click(a, R.id.re_right_container);
        assertEquals("请先填写版块名称！", ShadowToast.getTextOfLatestToast());
        name(a).setText("大一班家长园地");
        click(a, R.id.re_right_container);
        await(() -> "版块名称已存在".equals(ShadowToast.getTextOfLatestToast()));
        // Once a name has been typed, cancel asks for confirmation instead of leaving, and only
        // the positive button finishes the screen.
        click(a, R.id.re_common_cancel);
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());
    }

    @Test
    public void managerEditsNameDescAndIcon() throws Exception {
        ForumInfoActivity a = start(ForumInfoActivity.class, info("t1"));
        // Saving with nothing changed is refused with a toast. The later edits to name,
        // description and icon are all saved; the name is checked in the local ForumDao.
        click(a, R.id.re_right_container);
        assertEquals("没有任何修改", ShadowToast.getTextOfLatestToast());
        name(a).setText("大一班园地");
        click(a, R.id.forum_desc);
        answer(a, REQUEST_MULTILINE_INPUT, str("新介绍"));
        click(a, R.id.forum_icon);
        answer(a, REQUEST_CHOOSE_IMAGE, str(icon()));
        click(a, R.id.re_right_container);
        await(a::isFinishing);
        assertEquals("新介绍", forum("f1").getString("desc"));
        assertTrue(forum("f1").getString("icon").startsWith(server.host()));
        assertEquals("大一班园地", ForumDao.getObject("f1").name);
    }

    @Test
    public void iconUploadWorksAfterStartUpgradingTo270WithoutSigningInAgain() throws Exception {
        // The info intent is built, and the member data fetched, before the simulated upgrade.
        Intent i = info("t1");
        HztApp app = (HztApp) org.robolectric.RuntimeEnvironment.getApplication();
        // Setting the version name to 2.7.0 and rerunning onCreate simulates the start after an
        // upgrade. SYSTEM_HOST is then pointed back at the stub server, so the later icon upload
        // must succeed with no new signInAs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.7.0";
        app.onCreate(); // drops the file-server data
        HztApp.SYSTEM_HOST = server.host();
        new Initializer().run(); // the start's refresh of the signed-in account
        ForumInfoActivity a = start(ForumInfoActivity.class, i);
        click(a, R.id.forum_icon);
        answer(a, REQUEST_CHOOSE_IMAGE, str(icon()));
        click(a, R.id.re_right_container);
        await(a::isFinishing);
        assertTrue(forum("f1").getString("icon").startsWith(server.host()));
    }

    @Test
    public void plainMemberSeesForumReadOnly() throws Exception {
        // p1 is a plain member: the name field is disabled, delete is invisible, and clicks on
        // icon and description start nothing.
        ForumInfoActivity a = start(ForumInfoActivity.class, info("p1"));
        assertFalse(name(a).isEnabled());
        assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.btn_delete).getVisibility());
        click(a, R.id.forum_icon);
        click(a, R.id.forum_desc);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void deleteAsksThenDeletes() throws Exception {
        ForumInfoActivity a = start(ForumInfoActivity.class, info("t1"));
        click(a, R.id.btn_delete);
        // After confirming, the result carries EXTRA_DELETE_FORUM true, and the forum is gone from
        // both the server and ForumDao.
        ok();
        await(a::isFinishing);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(ForumInfoActivity.EXTRA_DELETE_FORUM, false));
        assertNull(forum("f1"));
        assertNull(ForumDao.getObject("f1"));
    }

    @Test
    public void membersScreenAddsThroughPickerAndInfoNoticesCount() throws Exception {
        // The controller is kept so the info screen can be paused while the members screen runs
        // and resumed afterwards; the resume is where the count is expected to change from 2 to 3.
        ActivityController<ForumInfoActivity> c = Robolectric.buildActivity(ForumInfoActivity.class, info("t1")).setup();
        ForumInfoActivity a = c.get();
        click(a, R.id.forum_member_count);
        c.pause();
        ForumMembersActivity m = start(ForumMembersActivity.class, shadowOf(a).getNextStartedActivity());
        ListView l = m.findViewById(R.id.forum_members_list);
        await(() -> l.getAdapter().getCount() == 2);
        click(m, R.id.re_right_container);
        Intent pi = shadowOf(m).getNextStartedActivity();
        ForumAddMembersActivity p = picker(pi);
        // A staff-scope choice of m1 is delivered directly as the result of the row click,
        // standing in for the nested staff picker.
        shadowOf(p).receiveResult(row(p, "全体教职工"), Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_CLASS_USER_ID, "allStaff").putExtra(EXTRA_SELECTED_LIST, list("m1")));
        click(p, R.id.re_right_container);
        await(p::isFinishing);
        // EXTRA_INT reports how many members were added, here only m1.
        assertEquals(1, shadowOf(p).getResultIntent().getIntExtra(EXTRA_INT, 0));
        // Passing the picker's result on to the members screen makes it reload, now with three
        // rows.
        shadowOf(m).receiveResult(pi, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        await(() -> l.getAdapter().getCount() == 3);
        c.resume();
        TextView count = a.findViewById(R.id.forum_member_count).findViewById(R.id.setting_text_value);
        assertEquals("3人", count.getText().toString());
        click(a, R.id.re_right_container);
        assertTrue(a.isFinishing());
    }

    @Test
    public void schoolScopeGathersChoicesOfClassAndStaff() throws Exception {
        signInAs("t1");
        // EXTRA_FLAG false with no type opens the school scope: headers 班级 and 教职工 over the
        // classes and the all-staff row.
        ForumAddMembersActivity p = picker(new Intent().putExtra(EXTRA_FLAG, false));
        assertEquals(Arrays.asList("班级", "中二班", "大一班", "教职工", "全体教职工"), rows(p));
        Intent ci = row(p, "大一班");
        assertEquals(TYPE_SCOPE_CLASS, ci.getIntExtra(EXTRA_TYPE, 0));
        assertEquals("c1u", ci.getStringExtra(EXTRA_CLASS_USER_ID));
        // A class result with EXTRA_FLAG true (everyone selected) relabels the row "大一班  已选全部" and
        // stores an empty list under c1u in the returned map. The staff pick keeps its ids.
        shadowOf(p).receiveResult(ci, Activity.RESULT_OK, new Intent().putExtra(EXTRA_CLASS_USER_ID, "c1u")
                .putExtra(EXTRA_FLAG, true).putExtra(EXTRA_SELECTED_LIST, list("t1", "p1")));
        shadowOf(p).receiveResult(row(p, "全体教职工"), Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_CLASS_USER_ID, "allStaff").putExtra(EXTRA_SELECTED_LIST, list("m1")));
        assertTrue(rows(p).contains("大一班  已选全部"));
        click(p, R.id.re_right_container);
        Map<?, ?> m = (Map<?, ?>) shadowOf(p).getResultIntent().getSerializableExtra(EXTRA_SELECTED_MAP);
        assertEquals(Map.of("c1u", list(), "allStaff", list("m1")), m);
    }

    @Test
    public void classAndStaffScopesReturnIdsAndSelectAllFlag() throws Exception {
        signInAs("t1");
        // staff scope fetches the staff itself
        assertTrue(rows(picker(new Intent().putExtra(EXTRA_TYPE, TYPE_SCOPE_STAFF))).contains("赵老师"));
        ForumAddMembersActivity p = picker(new Intent().putExtra(EXTRA_FLAG, false));
        // The all-staff row opens a staff picker. Picking 赵老师 and pressing Done returns FLAG false
        // and only t2.
        ForumAddMembersActivity s = picker(row(p, "全体教职工"));
        row(s, "赵老师");
        click(s, R.id.re_right_container);
        Intent r = shadowOf(s).getResultIntent();
        assertFalse(r.getBooleanExtra(EXTRA_FLAG, true));
        assertEquals(list("t2"), r.getStringArrayListExtra(EXTRA_SELECTED_LIST));
        Intent ci = row(p, "大一班");
        ForumAddMembersActivity c = picker(ci);
        // The class picker needs more rows than picker() waits for: the 老师 and 家长 headers, each
        // with its all row, then the people.
        await(() -> rows(c).size() > 5);
        assertEquals(Arrays.asList("老师", "全部老师", "孙老师", "李校长", "王老师", "赵老师", "家长", "全部家长", "张妈妈（安安的家长）"), rows(c));
        // Choosing both all rows sets FLAG true and returns every member id of the class, compared
        // as a set.
        row(c, "全部家长");
        row(c, "全部老师");
        click(c, R.id.re_right_container);
        r = shadowOf(c).getResultIntent();
        assertTrue(r.getBooleanExtra(EXTRA_FLAG, false));
        assertEquals(Set.of("t1", "m1", "t2", "t3", "p1"), new HashSet<>(r.getStringArrayListExtra(EXTRA_SELECTED_LIST)));
        // With no class-user id the class picker finishes at once, as does a picker given FLAG
        // true but no forum id.
        ci.removeExtra(EXTRA_CLASS_USER_ID);
        assertTrue(start(ForumAddMembersActivity.class, ci).isFinishing());
        assertTrue(start(ForumAddMembersActivity.class, new Intent().putExtra(EXTRA_FLAG, true)).isFinishing());
    }

    @Test
    public void uploadFailuresToastAndKeepScreenUsable() throws Exception {
        HashMap<String, List<String>> staff = new HashMap<>();
        staff.put("allStaff", list("m1"));
        // The three failures are: t2 does not manage f1, f9 does not exist, and a null selection.
        fails("t2", "f1", staff, "您没有管理这个版块的权限");
        fails("t1", "f9", staff, "版块不存在");
        fails("t1", "f1", null, "参数错误");
    }

    /**
     * Opens the picker in upload mode (forum id plus FLAG true) and presses Done. After the
     * server's error toast, the screen must stay open with a single child in its content view.
     */
    void fails(String user, String forum, HashMap<String, List<String>> sel, String toast) throws Exception {
        signInAs(user);
        ForumAddMembersActivity p = picker(str(forum).putExtra(EXTRA_FLAG, true).putExtra(EXTRA_SELECTED_MAP, sel));
        click(p, R.id.re_right_container);
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(p.isFinishing());
        assertEquals(1, ((ViewGroup) p.findViewById(android.R.id.content)).getChildCount());
    }
}
