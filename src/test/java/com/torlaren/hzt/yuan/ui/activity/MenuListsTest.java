/*
 * Tests for the screens reached from the main menu: the communication submenu, the settings icon,
 * and the chat list on its own. fromMenu() signs in t1, builds the menu, clicks through it, and
 * returns the started intent. start() checks that intent's target and builds the screen with
 * ForumTest.start. rows() reads the strings of the shared common_list, and row() waits for a text,
 * clicks its row, and returns what was started.
 */
package com.torlaren.hzt.yuan.ui.activity;

import static com.torlaren.hzt.yuan.ui.grid_item.MenuGridItem.MenuItemType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.ui.grid_item.MenuGridItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuListsTest extends AppTestBase {

    /** Signed in as t1: what the menu starts from 沟通 and this item, or from the settings icon. */
    private Intent fromMenu(MenuGridItem.MenuItemType item) throws Exception {
        signInAs("t1");
        MainMenuActivity m = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // A null item stands for the settings icon instead of a submenu entry.
        if (item == null) {
            m.findViewById(R.id.menu_icon_setting).performClick();
        } else {
            MainMenuActivityTest.click(m, R.id.gv_mainmenu, COMMU_MULTI);
            MainMenuActivityTest.click(m, R.id.gv_submenu, item);
        }
        // Null when the click started nothing.
        return shadowOf(m).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        // Checking the target first means a wrong screen fails here instead of being built from
        // the wrong intent.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return ForumTest.start(c, i);
    }

    private static List<String> rows(Activity a) {
        ListView l = a.findViewById(R.id.common_list);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++) {
            // Items of common_list are cast to String, so an adapter holding other items fails
            // with ClassCastException.
            r.add((String) l.getItemAtPosition(i));
        }
        return r;
    }

    /** Clicks the row of this text once the list shows it; the screen it starts. */
    private Intent row(Activity a, String text) throws Exception {
        // The list fills asynchronously, so it polls until the text appears; the index is taken
        // afterwards from the same fresh rows.
        await(() -> rows(a).contains(text));
        ListView l = a.findViewById(R.id.common_list);
        l.performItemClick(null, rows(a).indexOf(text), 0);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int row, int id) {
        // Looks up the row container first because every setting row reuses the same inner view
        // id.
        return ((TextView) a.findViewById(row).findViewById(id)).getText().toString();
    }

    @Test
    public void chatFromMenuListsChatsAndOpensSettings() throws Exception {
        ChatListActivity a = start(ChatListActivity.class, fromMenu(COMMU_SUB_CHAT));
        Intent i = row(a, "教研组");
        // Checked after the click, when loading is done; the order of the five chats is part of
        // the expectation.
        assertEquals(Arrays.asList("教研组", "家委会", "张妈妈", "大一班", "全体教职工"), rows(a));
        // The default of true makes the check fail if the extra is missing instead of passing by
        // default.
        assertFalse(i.getBooleanExtra(ChatSettingActivity.EXTRA_FLAG, true));
        ChatSettingActivity s = start(ChatSettingActivity.class, i);
        await(() -> text(s, R.id.settings_chat_name, R.id.setting_edit_value).equals("教研组"));
    }

    @Test
    public void forumFromMenuListsForumsOpensInfoAndCreate() throws Exception {
        ForumListActivity a = start(ForumListActivity.class, fromMenu(COMMU_SUB_FORUM));
        ForumInfoActivity f = start(ForumInfoActivity.class, row(a, "大一班家长园地"));
        assertEquals("大一班家长园地", text(f, R.id.forum_name, R.id.setting_edit_value));
        // The title bar's right side reads as the create action, and clicking its container starts
        // the create screen.
        assertEquals("创建", ((TextView) a.findViewById(R.id.title_right_bar)).getText().toString());
        a.findViewById(R.id.re_right_container).performClick();
        start(ForumCreateActivity.class, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void settingsIconOpensFeedback() throws Exception {
        SettingActivity a = start(SettingActivity.class, fromMenu(null));
        a.findViewById(R.id.setting_feedback).performClick();
        MyFeedBackActivity f = start(MyFeedBackActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("意见反馈", ((TextView) f.findViewById(R.id.title_bar_name)).getText().toString());
    }

    @Test
    public void quitChatIsGoneFromListOnReturn() throws Exception {
        signInAs("t1");
        // Built directly with t1 signed in, without going through the menu.
        ActivityController<ChatListActivity> c = Robolectric.buildActivity(ChatListActivity.class).setup();
        ChatSettingActivity s = start(ChatSettingActivity.class, row(c.get(), "教研组"));
        // Pausing stands for leaving the list for settings; the resume below must reload the list.
        c.pause();
        await(() -> s.findViewById(R.id.btn_delete_chat).isShown());
        s.findViewById(R.id.btn_delete_chat).performClick();
        ForumTest.ok();
        await(s::isFinishing);
        c.resume();
        // The list drops from 5 chats to 4 once the quit is reflected.
        await(() -> rows(c.get()).size() == 4);
        assertFalse(rows(c.get()).contains("教研组"));
    }
}
