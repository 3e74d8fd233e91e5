/*
 * onCreate builds an empty list. Every onResume runs ChatProtocol.getChats on a registered thread
 * behind the loading layer. On success the protocol's ids replace mChatIds, and each row's label
 * comes from ChatDao for that id; a failure goes to onException. A tap sends the id at that
 * position to ChatSettingActivity with EXTRA_FLAG false and this screen's title.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ChatDao;
import com.torlaren.hzt.yuan.entity.Chat;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ChatProtocol;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;

import java.util.List;

/**
 * Lists the signed-in user's chats, fetched again on each return; a click opens the chat's
 * settings.
 */
public class ChatListActivity extends BaseActivity {
    /**
     * Its order matches the adapter's rows, so a row position indexes it; it is null until the
     * first fetch succeeds.
     */
    private List<String> mChatIds;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);

        curTitle = getString(R.string.menu_item_chat);
        initTitleBar(curTitle, 0, null);

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.common_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChatListActivity.this, ChatSettingActivity.class);
                intent.putExtra(EXTRA_STRING, mChatIds.get(position));
                intent.putExtra(EXTRA_FLAG, false);
                startActivityWithTitle(intent, curTitle);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is final so the completion can read chatIds from the same protocol object once it
        // has run.
        final ChatProtocol protocol = ChatProtocol.getChats();
        registerThread(TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                closeLoadingLayer();
                if (code == 0) {
                    mChatIds = protocol.chatIds;
                    // The adapter is cleared before refilling so repeated resumes don't stack
                    // duplicate rows.
                    mAdapter.clear();
                    for (String id : mChatIds) {
                        Chat chat = ChatDao.getChatByID(id);
                        // Type 0 shows the other member's full name; any other type shows the
                        // chat's own name.
                        mAdapter.add(chat.type == 0 ? chat.getOther().getFullName() : chat.name);
                    }
                } else {
                    onException(code, exception, -1);
                }
            }
        }));
        // The thread starts first, but the completion is posted to HztApp.handler, so
        // closeLoadingLayer can't run before this show returns.
        showLoadingLayer();
    }
}
