/*
 * Robolectric tests that drive the main menu against the fake server and user fixtures from
 * AppTestBase. Each test signs in a fixture user and builds the screen through menu(), which
 * stores the controller and calls settle() so background fetches land before anything is checked.
 * The tests then click grid items through find() and click() and check what follows: intents read
 * in order by next(), toasts, dialogs, and badge text from badge(). Calling pause().resume() on
 * the stored controller re-runs the resume-time fetches, and each such call is followed by
 * settle(). click() is static because MenuListsTest reuses it.
 */
package com.torlaren.hzt.yuan.ui.activity;

import static com.torlaren.hzt.yuan.ui.grid_item.MenuGridItem.MenuItemType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ClassDao;
import com.torlaren.hzt.yuan.dao.DictionaryDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.system.Initializer;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.grid_item.MenuGridItem;
import com.torlaren.hzt.yuan.util.push.AbstractPushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainMenuActivityTest extends AppTestBase {
    /**
     * Set by menu(); the tests pause and resume it to make the screen fetch classes and unread
     * counts again.
     */
    private ActivityController<MainMenuActivity> controller;

    private MainMenuActivity menu(String user) throws Exception {
        signInAs(user);
        return menu();
    }

    private MainMenuActivity menu() throws Exception {
        // setup() takes the activity through create, start and resume, but results of the tasks it
        // starts arrive later, hence settle() before returning.
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Lets the background calls finish and their results reach the main thread. */
    private void settle() throws Exception {
        // Joins every live TaskUtil.TaskThread for up to 5 s each, then idles the main looper. The
        // order matters: results that threads post to the main thread only run once they have been
        // posted, so idling first could miss them.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof TaskUtil.TaskThread) t.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the adapter in order and returns the position of the first item of that type, or -1
     * when the grid lacks it.
     */
    private static int find(GridView g, MenuGridItem.MenuItemType type) {
        for (int i = 0; i < g.getCount(); i++) {
            if (((MenuGridItem) g.getItemAtPosition(i)).mMenuType == type) return i;
        }
        return -1;
    }

    static void click(MainMenuActivity a, int gridId, MenuGridItem.MenuItemType type) {
        GridView g = a.findViewById(gridId);
        int i = find(g, type);
        // Checking for -1 first makes an absent item fail with the type's name instead of clicking
        // position -1.
        assertTrue(type + " shown", i >= 0);
        // Passes no view and uses the position as the id as well; only the item listener's
        // position matters to these tests.
        g.performItemClick(null, i, i);
    }

    private String badge(MainMenuActivity a, MenuGridItem.MenuItemType type) {
        GridView g = a.findViewById(R.id.gv_mainmenu);
        // Takes the adapter position as the child index, which holds while the grid shows its
        // items from position 0.
        TextView b = g.getChildAt(find(g, type)).findViewById(R.id.menu_grid_badge);
        // A hidden badge reads as "", so a zero count and a badge with no text compare the same.
        return b.isShown() ? b.getText().toString() : "";
    }

    private Intent next(BaseActivity a, Class<?> screen) {
        // Each call takes the next started intent from the shadow's queue, so repeated calls check
        // starts in the order they happened; if nothing was started, getComponent() throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void menuShowsUserAndItems_pickerOpensAndCloses_itemsStartTheirScreens() throws Exception {
        // Fixture t1 has a menu of 8 items, a two-entry submenu under COMMU_MULTI, one class c1,
        // and the FAVORITE value 12 checked below.
        MainMenuActivity a = menu("t1");
        assertEquals("王老师", ((TextView) a.findViewById(R.id.menu_title_name)).getText().toString());
        assertEquals("100001", ((TextView) a.findViewById(R.id.menu_title_number)).getText().toString());
        assertEquals(8, ((GridView) a.findViewById(R.id.gv_mainmenu)).getCount());
        click(a, R.id.gv_mainmenu, COMMU_MULTI);
        GridView picker = a.findViewById(R.id.gv_submenu);
        assertTrue(picker.isShown());
        assertEquals(2, picker.getCount());
        // Back first hides an open submenu picker, and the screen stays open.
        a.onBackPressed();
        assertFalse(picker.isShown() || a.isFinishing());
        click(a, R.id.gv_mainmenu, POINT_MULTI);
        // A submenu pick closes the picker before it starts the screen.
        click(a, R.id.gv_submenu, POINT_MY_SUB);
        assertFalse(picker.isShown());
        Intent i = next(a, CreditsDetailsActivity.class);
        assertEquals(1, i.getIntExtra(BaseActivity.EXTRA_FLAG, 0));
        assertEquals("t1", i.getStringExtra(BaseActivity.EXTRA_STRING));
        assertEquals(R.drawable.ic_menu, i.getIntExtra(BaseActivity.EXTRA_TITLE_PICID, 0));
        click(a, R.id.gv_mainmenu, FAVORITE);
        assertEquals(12, next(a, UserTimelineActivity.class).getIntExtra(BaseActivity.EXTRA_INT, 0));
        // With exactly one class, DAILY_CHECK_MULTI skips the picker and passes that class id
        // straight on.
        click(a, R.id.gv_mainmenu, DAILY_CHECK_MULTI);
        assertEquals("c1", next(a, DailyCheckHistoryActivity.class).getStringExtra(BaseActivity.EXTRA_STRING));
    }

    @Test
    public void userWithoutClassGetsNoClassToast() throws Exception {
        // Clears both sides of the link, the class's teacher list and the user's chargeOf, so t2
        // manages no class.
        server.get("classes", "id", "c2").put("teachers", new JSONArray());
        server.get("users", "id", "t2").put("chargeOf", new JSONArray());
        MainMenuActivity a = menu("t2");
        click(a, R.id.gv_mainmenu, MEDAL);
        assertEquals("您还没有管理的班级", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // a charged class with no local record is no class either
        ProfileDao.insert(server.get("users", "id", "t2").put("chargeOf", new JSONArray().put("c9u")));
        // The resume re-reads the profile just stored, whose only class c9u has no local record.
        controller.pause().resume();
        settle();
        for (MenuGridItem.MenuItemType item : new MenuGridItem.MenuItemType[]{MEDAL, DAILY_CHECK_MULTI}) {
            // Reset so that the assertion reads a toast raised by this click and not by the
            // previous loop pass.
            ShadowToast.reset();
            click(a, R.id.gv_mainmenu, item);
            assertEquals("您还没有管理的班级", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void failedClassFetchKeepsTheStoredClasses() throws Exception {
        MainMenuActivity a = menu("t3");
        // With the server stopped, the fetch on resume fails, and the class list stored by the
        // first load must still serve the submenu.
        server.stop();
        controller.pause().resume();
        settle();
        click(a, R.id.gv_mainmenu, DAILY_CHECK_MULTI);
        click(a, R.id.gv_submenu, DAILY_CHECK_SUB_HEALTH);
        assertEquals("c1", next(a, HealthCheckActivity.class).getStringExtra(BaseActivity.EXTRA_STRING));
    }

    @Test
    public void twoClassesShowTheClassListWhosePickGoesInTheIntent() throws Exception {
        // Fixture m1 has two classes, so the item opens an alert list instead of starting a
        // screen; row 1 belongs to class c1.
        MainMenuActivity a = menu("m1");
        click(a, R.id.gv_mainmenu, DAILY_CHECK_MULTI);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("大一班", d.getItems()[1].toString());
        d.clickOnItem(1);
        assertEquals("c1", next(a, DailyCheckHistoryActivity.class).getStringExtra(BaseActivity.EXTRA_STRING));
    }

    @Test
    public void resumeFetchesClassesAndUnreadCounts_badgesChange() throws Exception {
        MainMenuActivity a = menu("t1");
        // getMyClasses(true) reads the classes that the resume fetch stored.
        assertEquals("c1", ClassDao.getMyClasses(true).get(0).id);
        assertEquals("1", badge(a, NOTIFY));
        assertEquals("2", badge(a, COMMU_MULTI));
        // Changing the server's unread record for t1 hides the NOTIFY badge, because posts is now
        // 0, and raises the COMMU_MULTI badge from 2 to 5 after the resume.
        server.find("unread", "userid", "t1").put("posts", 0).put("topics", 3);
        controller.pause().resume();
        settle();
        assertEquals("", badge(a, NOTIFY));
        assertEquals("5", badge(a, COMMU_MULTI));
        click(a, R.id.gv_mainmenu, NOTIFY);
        assertEquals("s1u", next(a, UserTimelineActivity.class).getStringExtra(BaseActivity.EXTRA_STRING));
    }

    @Test
    public void pushWithChatIdRefreshesUnreadCounts() throws Exception {
        MainMenuActivity a = menu("t1");
        server.find("unread", "userid", "t1").put("chats", 7);
        // A notification carrying a chatId for t1; starting the push manager delivers it, and that
        // delivery must trigger a new unread fetch.
        server.list("notifications").put(new JSONObject().put("userid", "t1").put("chatId", "ch1"));
        AbstractPushManager.start();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        // The second settle lets tasks started by callbacks from the first settle finish too.
        settle();
        assertEquals("7", badge(a, COMMU_MULTI));
    }

    @Test
    public void withoutProfileTheMenuFinishes() {
        // Built without signInAs, so no profile is stored and the screen closes itself with the
        // failure toast.
        MainMenuActivity a = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("操作失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedInLaunchGoesFromSplashToMenu() throws Exception {
        signInAs("t1");
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainMenuActivity.class);
    }

    @Test
    public void newUserGoesFromSplashThroughSignInToMenu() throws Exception {
        // With no stored account, the splash screen starts sign-in, and the same intent is then
        // used to build that screen.
        Intent in = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), SignInActivity.class);
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class, in).setup().get();
        ((EditText) s.findViewById(R.id.sign_in_account)).setText("13800000002");
        ((EditText) s.findViewById(R.id.sign_in_password)).setText("123456");
        s.findViewById(R.id.sign_in_button).performClick();
        await(s::isFinishing);
        // signed in, the push checks are scheduled
        assertNotNull(shadowOf((AlarmManager) s.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // Builds the menu from the intent that sign-in started, so the name shown comes from the
        // account just signed in.
        MainMenuActivity a = Robolectric.buildActivity(MainMenuActivity.class, next(s, MainMenuActivity.class)).setup().get();
        assertEquals("李校长", ((TextView) a.findViewById(R.id.menu_title_name)).getText().toString());
    }

    @Test
    public void parentsSinglePointItemStartsDirectly_wrongTokenAsksToSignInAgain() throws Exception {
        signInAs("p1");
        // The server's token for p1 no longer matches the stored one, so building the menu leads
        // to the expired-session dialog.
        server.get("accounts", "userid", "p1").put("token", "changed");
        MainMenuActivity a = menu();
        assertEquals("登录已失效", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // For a parent, POINT_MULTI opens no picker and starts the credits screen directly.
        click(a, R.id.gv_mainmenu, POINT_MULTI);
        assertFalse(a.findViewById(R.id.gv_submenu).isShown());
        next(a, CreditsDetailsActivity.class);
        assertEquals(0, DictionaryDao.getChatUnreadCount());
    }

    @Test
    public void secretaryItemShowsServiceNotesOpensSecretaryTimelineAndResetsCount() throws Exception {
        // Set before sign-in so that the Initializer run below stores the count of 3 that the
        // badge then shows.
        server.find("unread", "userid", "t1").put("serviceNotes", 3);
        signInAs("t1");
        new Initializer().run(); // the start's refresh of the signed-in account
        MainMenuActivity a = menu();
        assertEquals("3", badge(a, SECRETARY));
        click(a, R.id.gv_mainmenu, SECRETARY);
        assertEquals("sy1", next(a, UserTimelineActivity.class).getStringExtra(BaseActivity.EXTRA_STRING));
        // Opening the timeline clears the stored count.
        assertEquals(0, DictionaryDao.getServiceNoteCount());
    }

    @Test
    public void classTeacherSubmitsHealthCheckFromTheSubMenu() throws Exception {
        MainMenuActivity a = menu("t3");
        click(a, R.id.gv_mainmenu, DAILY_CHECK_MULTI);
        click(a, R.id.gv_submenu, DAILY_CHECK_SUB_HEALTH);
        // Builds the health check screen from the exact intent the submenu started.
        HealthCheckActivity h = Robolectric.buildActivity(HealthCheckActivity.class, next(a, HealthCheckActivity.class)).setup().get();
        ListView l = h.findViewById(R.id.health_check_list);
        await(() -> l.getCount() == 4); // letters A and B, 安安 and 贝贝
        // Takes the view of row 3 from the adapter and clicks its first type button; the right
        // title button then submits.
        l.getAdapter().getView(3, null, l).findViewById(R.id.health_check_type_0).performClick();
        h.findViewById(R.id.re_right_container).performClick();
        ForumTest.ok();
        await(h::isFinishing);
        // The server's record for student st2 holds the chosen type 0.
        assertEquals(0, server.find("healthChecks", "userId", "st2").getInt("type"));
    }
}
