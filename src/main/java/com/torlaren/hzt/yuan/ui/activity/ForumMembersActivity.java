/*
 * Reads the forum id from EXTRA_STRING and fills the list through fetchMembers. An add button
 * appears only when the current Profile can manage that forum. fetchMembers runs the fetch-members
 * protocol and, on success, reads the member ids from the forum ForumDao returns, naming each one
 * through UserDao. When ForumAddMembersActivity returns RESULT_OK, a toast shows the count it sent
 * under EXTRA_INT and the list is fetched again.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ForumDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.entity.Profile;
import com.torlaren.hzt.yuan.entity.User;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ForumMembersProtocol;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;

/**
 * Lists a forum's members. Who can manage the forum adds more through ForumAddMembersActivity,
 * which sends them to the server; the forum kept in ForumDao then has the new member count.
 */
public class ForumMembersActivity extends BaseActivity {
    /**
     * The forum id from EXTRA_STRING, used by the protocol, by ForumDao and by the add screen.
     */
    private String mForumId;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_members_activity);
        mForumId = getIntent().getStringExtra(EXTRA_STRING);

        curTitle = getString(R.string.forum_member);
        initTitleBar(curTitle, 0, null);
        View right = findViewById(R.id.re_right_container);
        Profile profile = ProfileDao.getCurrent();
        // With no current profile, or no right to manage, the right container is hidden rather
        // than left without a listener.
        if (profile != null && profile.canManageForum(mForumId)) {
            ((TextView) findViewById(R.id.title_right_bar)).setText(R.string.forum_members_add);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ForumMembersActivity.this, ForumAddMembersActivity.class);
                    // EXTRA_FLAG true and the forum id go to the add screen.
                    // REQUEST_FORUM_ADD_MEMBER lets onActivityResult pick out its answer.
                    intent.putExtra(EXTRA_FLAG, true);
                    intent.putExtra(EXTRA_STRING, mForumId);
                    startActivityForResultWithTitle(intent, REQUEST_FORUM_ADD_MEMBER, curTitle);
                }
            });
        } else {
            right.setVisibility(View.GONE);
        }

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.forum_members_list)).setAdapter(mAdapter);
        fetchMembers();
    }

    private void fetchMembers() {
        registerThread(TaskUtil.executeProtocol(ForumMembersProtocol.getFetchMembersProtocol(mForumId),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, HztException exception) {
                        closeLoadingLayer();
                        if (code == 0) {
                            mAdapter.clear();
                            // Members are read from the forum ForumDao returns after the fetch,
                            // not from the protocol object.
                            for (String id : ForumDao.getObject(mForumId).members) {
                                User user = UserDao.getUserByID(id);
                                // A member UserDao doesn't know is shown by raw id instead of a
                                // name.
                                mAdapter.add(user == null ? id : user.getFullName());
                            }
                        } else {
                            onException(code, exception, -1);
                        }
                    }
                }));
        showLoadingLayer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled add or a missing data Intent changes nothing; the count shown is 0 when
        // EXTRA_INT is absent.
        if (requestCode == REQUEST_FORUM_ADD_MEMBER && resultCode == RESULT_OK && data != null) {
            activityToast.show(getString(R.string.forum_members_added, data.getIntExtra(EXTRA_INT, 0)),
                    Toast.LENGTH_SHORT);
            fetchMembers();
        }
        // The base class still receives every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
