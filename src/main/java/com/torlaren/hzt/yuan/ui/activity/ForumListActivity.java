/*
 * onCreate sets up an empty list and a title-bar button that opens ForumCreateActivity. Every
 * onResume runs ForumProtocol.getForums on a registered thread behind the loading layer. The
 * protocol's ids become mForumIds, and each row shows the name ForumDao holds for that id in the
 * same order; a failure goes to onException. A tap passes the row's id to ForumInfoActivity with
 * this screen's title.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ForumDao;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ForumProtocol;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;

import java.util.List;

/**
 * Lists the signed-in user's forums, fetched again on each return; a click opens the forum's
 * profile, the title bar's button the creation of a forum.
 */
public class ForumListActivity extends BaseActivity {
    /**
     * Row positions index it; it is null until a fetch succeeds and is replaced whole on each
     * success.
     */
    private List<String> mForumIds;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);

        curTitle = getString(R.string.menu_item_forum);
        initTitleBar(curTitle, R.string.forum_list_create, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTitle(new Intent(ForumListActivity.this, ForumCreateActivity.class), curTitle);
            }
        });

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.common_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ForumListActivity.this, ForumInfoActivity.class);
                intent.putExtra(EXTRA_STRING, mForumIds.get(position));
                startActivityWithTitle(intent, curTitle);
            }
        });
    }

    @Override
    protected void onResume() {
        // Fetching here instead of in onCreate means a forum made on the create screen shows up on
        // return.
        super.onResume();
        final ForumProtocol protocol = ForumProtocol.getForums();
        registerThread(TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                closeLoadingLayer();
                if (code == 0) {
                    mForumIds = protocol.forumIds;
                    // The adapter is cleared before refilling so repeated resumes don't stack
                    // duplicate rows.
                    mAdapter.clear();
                    for (String id : mForumIds) {
                        mAdapter.add(ForumDao.getObject(id).name);
                    }
                } else {
                    onException(code, exception, -1);
                }
            }
        }));
        // The completion is posted to the handler, so closeLoadingLayer can't run before this show
        // returns.
        showLoadingLayer();
    }
}
