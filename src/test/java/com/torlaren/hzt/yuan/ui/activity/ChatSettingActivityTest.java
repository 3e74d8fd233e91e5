/*
 * Drives ChatSettingActivity as user t1 against the seeded server. A chat is first stored locally
 * as the chat list would store it, then the screen opens on a chat id, or on a user id for the
 * contact path. Tests read the member grid, the member count in the title and the server state.
 * Adding members goes through a real ChatWithActivity whose result is fed back, and finished
 * screens are checked for RESULT_OK and a string: a chat id, "forbid" or "close".
 */
package com.torlaren.hzt.yuan.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ChatDao;
import com.torlaren.hzt.yuan.dao.ChatEntryDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.entity.ChatEntry;
import com.torlaren.hzt.yuan.protocol.ChatProtocol;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.util.SpfUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ChatSettingActivityTest extends AppTestBase {
    private ActivityController<ChatSettingActivity> ctl;

    @Before
    public void signIn() throws Exception {
        signInAs("t1");
    }

    /** Opens the settings of a chat stored as the chat list stores it; waits for the first fetch. */
    private ChatSettingActivity open(String chatId) throws Exception {
        // Run synchronously, so the chat and its entries are in the local database before the
        // screen starts.
        ChatProtocol.getChatDetail(chatId).execute();
        return start(new Intent().putExtra(BaseActivity.EXTRA_STRING, chatId));
    }

    private ChatSettingActivity start(Intent i) throws Exception {
        i.setClass(RuntimeEnvironment.getApplication(), ChatSettingActivity.class);
        ctl = Robolectric.buildActivity(ChatSettingActivity.class, i).setup();
        // Members appear after a background fetch; waiting for the first cell means every caller
        // starts from a filled grid.
        await(() -> grid().getChildCount() > 0);
        return ctl.get();
    }

    private ViewGroup grid() {
        return ctl.get().findViewById(R.id.rl_members);
    }

    private String cell(int i) {
        return ((TextView) grid().getChildAt(i).findViewById(R.id.member_name)).getText().toString();
    }

    private String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title_bar_name)).getText().toString();
    }

    private int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private EditText name(Activity a) {
        // The rename field sits inside the chat name row, so it is looked up in two steps.
        return a.findViewById(R.id.settings_chat_name).findViewById(R.id.setting_edit_value);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String result(Activity a) throws Exception {
        // Waits for the screen to finish, then requires RESULT_OK before reading the string.
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra(BaseActivity.EXTRA_STRING);
    }

    private JSONObject chat(String id) {
        // The server's live record: changing it changes what later requests see.
        return server.find("chats", "id", id);
    }

    /** The owner m1 removes t1 from g2 on the server. */
    private void kickFromG2() throws Exception {
        chat("g2").getJSONArray("members").remove(1);
    }

    /** Adds the named staff through ChatWithActivity (request 34) and hands its result back. */
    private String chatWith(int addCell, String pick) throws Exception {
        // addCell is the add cell's index, which equals the member count.
        grid().getChildAt(addCell).performClick();
        ShadowActivity.IntentForResult next = shadowOf(ctl.get()).getNextStartedActivityForResult();
        assertEquals(BaseActivity.REQUEST_CHAT_ADD_MEMBER, next.requestCode);
        ChatWithActivity w = Robolectric.buildActivity(ChatWithActivity.class, next.intent).setup().get();
        ListView list = w.findViewById(R.id.chat_with_list);
        await(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getCount(); i++) {
            // Checks only the row whose item equals the pick and unchecks all the others.
            list.setItemChecked(i, list.getItemAtPosition(i).equals(pick));
        }
        // The title bar's right button confirms the pick.
        w.findViewById(R.id.title_right_bar).performClick();
        String chatId = result(w);
        // Hands the picker's result to the settings screen, then pauses and resumes it as
        // returning from another screen does.
        shadowOf(ctl.get()).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        ctl.pause().resume();
        return chatId;
    }

    @Test
    public void openingFetchesDetailAndShowsMembersByChatKind() throws Exception {
        ChatProtocol.getChatDetail("g1").execute();
        // Renamed on the server after the local copy was stored, so the new name can only come
        // from the screen's own fetch.
        chat("g1").put("name", "新教研组");
        ChatSettingActivity a = start(new Intent().putExtra(BaseActivity.EXTRA_STRING, "g1"));
        await(() -> name(a).getText().toString().equals("新教研组"));
        assertEquals("会话设置(3人)", title(a));
        // Three members plus the add cell, with the owner's cell first and marked.
        assertEquals(4, grid().getChildCount());
        assertEquals(View.VISIBLE, grid().getChildAt(0).findViewById(R.id.member_owner_mark).getVisibility());

        ChatSettingActivity p = open("pc1");
        // A private chat shows one member plus the add cell and hides the name row.
        assertEquals(2, grid().getChildCount());
        assertEquals("张妈妈", cell(0));
        assertEquals(View.GONE, shown(p, R.id.settings_chat_name));

        for (String id : new String[]{"cc1", "sc1"}) {
            ChatSettingActivity c = open(id);
            await(() -> shown(c, R.id.rl_members) == View.VISIBLE && shown(c, R.id.btn_delete_chat) == View.GONE);
            int n = id.equals("cc1") ? 3 : 4;
            assertEquals("会话设置(" + n + "人)", title(c));
            // For these two chats the cell count equals the member count, so there is no add cell.
            assertEquals(n, grid().getChildCount());
            assertEquals(View.GONE, shown(c, R.id.settings_chat_name));
        }
    }

    @Test
    public void renameOnBackAndForbiddenRenameRecordsKick() throws Exception {
        ChatSettingActivity a = open("g1");
        name(a).setText("教研一组");
        // The left title button saves the new name on the server and locally before the screen
        // closes.
        a.findViewById(R.id.re_common_cancel).performClick();
        await(a::isFinishing);
        assertEquals("教研一组", chat("g1").getString("name"));
        assertEquals("教研一组", ChatDao.getChatByID("g1").name);

        ChatSettingActivity b = open("g2");
        kickFromG2();
        name(b).setText("x");
        b.onBackPressed();
        // After t1 is removed from g2, renaming fails: the screen closes with "forbid", a kicked
        // entry is stored and the server name stays.
        assertEquals("forbid", result(b));
        assertEquals(ChatEntry.TYPE_KICKED, ChatEntryDao.getLatestChatEntry("g2").type);
        assertEquals("家委会", chat("g2").getString("name"));
    }

    @Test
    public void showNamesIsStoredPerChatAndSent() throws Exception {
        ChatSettingActivity a = open("g1");
        CheckBox box = a.findViewById(R.id.settings_chat_name_visiable).findViewById(R.id.setting_name_btn);
        box.performClick();
        await(() -> ChatDao.getChatByID("g1").showName == 1);
        // One tap stores the flag locally, on the server for t1, and in preferences under a key
        // ending with the chat id; other chats get no key.
        assertTrue(chat("g1").getJSONObject("showNames").getBoolean("t1"));
        SpfUtil spf = new SpfUtil(a, BaseActivity.CHAT_SHOW_NAME_VISIABLE);
        assertEquals("true", spf.getPrefsStr(BaseActivity.CHAT_SHOW_NAME_VISIABLE + ".g1", null));
        assertNull(spf.getPrefsStr(BaseActivity.CHAT_SHOW_NAME_VISIABLE + ".pc1", null));
    }

    @Test
    public void clearHistoryUpToNewestEntryAndReportOnBack() throws Exception {
        ChatSettingActivity a = open("g1");
        a.findViewById(R.id.clean_chat_history).performClick();
        confirm();
        await(() -> ChatEntryDao.getLatestChatEntry("g1") == null);
        // For t1, the server records the time of the chat's newest entry as the clear point.
        assertEquals(1700000060000L, chat("g1").getJSONObject("cleared").getLong("t1"));
        a.onBackPressed();
        assertEquals("g1", result(a));
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isCleaned", false));
        ChatProtocol.getChatDetail("g1").execute();
        // A fresh detail fetch does not bring the cleared entries back.
        assertNull(ChatEntryDao.getLatestChatEntry("g1"));
    }

    @Test
    public void deleteChatRemovesLocalDataAndClosesAlsoOn403() throws Exception {
        ChatSettingActivity a = open("g1");
        // An extra row for g1, to check that deleting the chat also removes it.
        HztApp.database.execSQL("INSERT INTO chat_extras VALUES (?, ?, ?)", new Object[]{"g1", 1, "2"});
        a.findViewById(R.id.btn_delete_chat).performClick();
        confirm();
        assertEquals("close", result(a));
        assertNull(ChatDao.getChatByID("g1"));
        assertNull(ChatEntryDao.getLatestChatEntry("g1"));
        assertEquals(0, DatabaseUtils.queryNumEntries(HztApp.database, "chat_extras"));
        assertEquals("m1", chat("g1").getString("ownerId"));
        // The server keeps the chat with its owner and one member fewer.
        assertEquals(2, chat("g1").getJSONArray("members").length());

        ChatSettingActivity b = open("g2");
        kickFromG2();
        b.findViewById(R.id.btn_delete_chat).performClick();
        confirm();
        // Deleting after being removed, the 403 case, still closes the screen and drops the local
        // data.
        assertEquals("close", result(b));
        assertNull(ChatDao.getChatByID("g2"));
    }

    @Test
    public void ownerDeletesMemberAndAddsMembersThroughChatWith() throws Exception {
        open("g2");
        // In a chat t1 does not own, a long press is not handled.
        assertFalse(grid().getChildAt(1).performLongClick());

        ChatSettingActivity a = open("g1");
        assertTrue(grid().getChildAt(1).performLongClick());
        // The owner's cell gets no delete mark.
        assertEquals(View.GONE, grid().getChildAt(0).findViewById(R.id.member_delete).getVisibility());
        grid().getChildAt(1).findViewById(R.id.member_delete).performClick();
        // Two members plus the add cell remain, and the next member moves up to index 1.
        await(() -> grid().getChildCount() == 3);
        assertEquals("会话设置(2人)", title(a));
        assertEquals("赵老师", cell(1));

        // The add cell is now at index 2; the pick joins as third member and the result names g1.
        assertEquals("g1", chatWith(2, "李校长"));
        assertEquals(4, grid().getChildCount());
        assertEquals("李校长", cell(2));
        assertEquals("会话设置(3人)", title(a));
    }

    @Test
    public void contactPathFetchesUserThenStartsGroupChat() throws Exception {
        assertNull(UserDao.getUserByID("t2"));
        // EXTRA_FLAG comes with a user id, not a chat id; t2 is not stored locally, so the screen
        // fetches that user.
        ChatSettingActivity a = start(new Intent().putExtra(BaseActivity.EXTRA_FLAG, true)
                .putExtra(BaseActivity.EXTRA_STRING, "t2"));
        assertEquals("赵老师", cell(0));
        // With no chat yet, the rename and delete controls are hidden.
        assertEquals(View.GONE, shown(a, R.id.ll_edit_name));
        assertEquals(View.GONE, shown(a, R.id.btn_delete_chat));

        String id = chatWith(1, "李校长");
        // Adding a member creates a new chat on the server owned by t1, and the screen then shows
        // three members and the name row.
        assertEquals("t1", chat(id).getString("ownerId"));
        assertEquals("会话设置(3人)", title(a));
        assertEquals(4, grid().getChildCount());
        assertEquals(View.VISIBLE, shown(a, R.id.settings_chat_name));
    }

    @Test
    public void chatWithForbiddenIsPassedOnAndSettingsClose() throws Exception {
        ChatSettingActivity a = open("g2");
        kickFromG2();
        // g2 has three members, so the add cell is at index 3; the picker's "forbid" is returned
        // by the settings screen too.
        assertEquals("forbid", chatWith(3, "赵老师"));
        assertEquals("forbid", result(a));
    }
}
