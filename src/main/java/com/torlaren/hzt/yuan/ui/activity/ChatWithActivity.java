/*
 * onCreate reads the mode and id, wires Cancel to back and OK to submit, and fetches the school's
 * staff on a registered thread. showUsers then builds the list from UserDao whether or not that
 * fetch succeeded. mUsers keeps the listed users in row order so submit can map checked positions
 * back to ids. submit either adds the picked ids to a type 1 chat or creates a chat with the
 * target first, then finishes with the outcome.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ChatDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.entity.Chat;
import com.torlaren.hzt.yuan.entity.User;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ChatProtocol;
import com.torlaren.hzt.yuan.protocol.UserProtocol;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks school staff to chat with. Given a chat (EXTRA_FLAG false) the picked users join it, or
 * start a group chat with the other user of a private chat; given a user (EXTRA_FLAG true) they
 * start a group chat with that user. The chat id comes back under EXTRA_STRING, or "forbid" when
 * the server says the signed-in user is no longer in the chat.
 */
public class ChatWithActivity extends BaseActivity {

    /**
     * True when mId is a user id, false when it is a chat id.
     */
    private boolean mIsUser;
    private String mId;
    private ListView mList;
    /**
     * Parallel to the list rows: index i is the user shown at position i.
     */
    private final List<User> mUsers = new ArrayList<User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_with_activity);
        mIsUser = getIntent().getBooleanExtra(EXTRA_FLAG, false);
        mId = getIntent().getStringExtra(EXTRA_STRING);

        ((TextView) findViewById(R.id.title_bar_name)).setText(R.string.chat_with_title);
        ((TextView) findViewById(R.id.back_label_text)).setText(preTitle != null ? preTitle : getString(R.string.common_back));
        findViewById(R.id.re_common_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView ok = (TextView) findViewById(R.id.title_right_bar);
        ok.setText(R.string.app_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        mList = (ListView) findViewById(R.id.chat_with_list);

        registerThread(TaskUtil.executeProtocol(UserProtocol.getSchoolStaffProtocol(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, HztException ex) {
                closeLoadingLayer();
                if (errorCode != 0) {
                    // Even on error the list is still built from whatever UserDao already holds.
                    onException(errorCode, ex, 0);
                }
                showUsers();
            }
        }));
        showLoadingLayer();
    }

    /**
     * Lists the staff who are neither the signed-in user nor already in the chat.
     */
    private void showUsers() {
        // These ids are left out of the list. In user mode with mId u7 that gives [me, u7]; in
        // chat mode it is me plus every member id of the chat.
        List<String> taken = new ArrayList<String>();
        taken.add(AccountDao.getCurrentUserId());
        if (mIsUser) {
            taken.add(mId);
        } else {
            taken.addAll(ChatDao.getChatByID(mId).memberIds);
        }
        mUsers.clear();
        List<String> names = new ArrayList<String>();
        for (User user : UserDao.getSchoolStaff(AccountDao.getCurrentSchoolId())) {
            if (!taken.contains(user.id)) {
                mUsers.add(user);
                names.add(user.getFullName());
            }
        }
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    private void submit() {
        List<String> picked = new ArrayList<String>();
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        // Only the first mUsers.size() positions are read, and a null checked array, as with no
        // choice mode, leaves picked empty.
        for (int i = 0; i < mUsers.size(); i++) {
            if (checked != null && checked.get(i)) {
                picked.add(mUsers.get(i).id);
            }
        }
        final ChatProtocol p;
        Chat chat = mIsUser ? null : ChatDao.getChatByID(mId);
        // Only a type 1 chat takes new members; a user target, or a chat of any other type, leads
        // to a new chat.
        if (chat != null && chat.type == 1) {
            p = ChatProtocol.addChatMembers(mId, picked);
        } else {
            // The target goes first: the other member of a non-group chat, or mId itself in user
            // mode. For example, picking u3 and u5 for user u7 sends [u7, u3, u5].
            picked.add(0, chat != null ? chat.getOther().id : mId);
            p = ChatProtocol.createChat(picked);
        }
        registerThread(TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, HztException ex) {
                closeProgressLayer();
                // A 403 counts as an answer, with "forbid" in place of a chat id so the caller can
                // tell. Other codes keep this screen open after onException.
                if (errorCode == 0 || errorCode == 403) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_STRING, errorCode == 0 ? p.chatId : "forbid");
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    onException(errorCode, ex, 0);
                }
            }
        }));
        // The thread starts first, but the completion is posted to the handler, so
        // closeProgressLayer can't run before this show.
        showProgressLayer(getString(R.string.processing_refresh));
    }
}
