/*
 * Settings screen for one conversation, or for a single contact when the flag extra is set.
 * onCreate reads the extras, loads the chat or user from the local DAOs, picks the title and the
 * member-edit mode, and wires up the views. onResume then fills the member list: from a server
 * fetch the first time, and from the local database on later resumes. Renaming, toggling name
 * display, clearing history, deleting the chat and removing members each send a request through
 * TaskUtil and update the database and views in the completion callback. The fields mChatId,
 * mChat, mIsFirst and isCleaned carry state between those callbacks and onBackPressed, which sets
 * the result the calling screen receives.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ChatDao;
import com.torlaren.hzt.yuan.dao.ChatEntryDao;
import com.torlaren.hzt.yuan.dao.ChatExtraDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.entity.Chat;
import com.torlaren.hzt.yuan.entity.ChatEntry;
import com.torlaren.hzt.yuan.entity.User;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ChatProtocol;
import com.torlaren.hzt.yuan.protocol.UserProtocol;
import com.torlaren.hzt.yuan.task.AbstractTask;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.emotion.EmotionManager;
import com.torlaren.hzt.yuan.ui.widget.AppDialog;
import com.torlaren.hzt.yuan.util.SpfUtil;
import com.torlaren.hzt.yuan.util.UiUtils;
import com.torlaren.hzt.yuan.views.helpers.MemberEdit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 会话设置界面
 */
public class ChatSettingActivity extends BaseActivity {

    /**
     * Title text. Group chats show the base title plus a formatted member count, and it is rebuilt
     * wherever that count may change.
     */
    private TextView titleBar;

    private EditText mEditName;
    private View mBackContainer;
    private ViewGroup mMembersViewGroup;
    private TextView tvMemberEmpty;
    private Button mBtnDelete;

    /**
     * Id of the chat shown. It is null when the screen was opened for a contact, and it is
     * replaced when the add-member screen returns another chat id.
     */
    private String mChatId;
    /**
     * Local copy of the chat. It is reloaded from ChatDao after server calls and is null in
     * contact mode.
     */
    private Chat mChat;
    private View mEditView;
    private View mEditNameView;
    private View mSettingNameVisiableView;
    private CheckBox mChatNameVisiable;

    /**
     * True until the first member-list load finishes. onResume uses it to ask the server for chat
     * details once, then read the local database on later resumes.
     */
    private boolean mIsFirst = true;
    /**
     * True when the String extra holds a user id rather than a chat id. onActivityResult
     * recomputes it from the type of the returned chat.
     */
    private boolean mIsUser = false;
    /**
     * Builds the member tiles in mMembersViewGroup. Its edit type (system, owner or member) comes
     * from the chat and is refreshed on each later resume.
     */
    private MemberEdit mMemberEditHelper;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, which is
     * the main thread.
     */
    public Handler mHandler = new Handler();
    //是否清缓存
    private boolean isCleaned = false;
    /**
     * Clear-history row. updateViews shows it for every chat type.
     */
    private View mCleanChatHistory;

    private SpfUtil spfUtil;
    private User mUser;
    private String userId;
    /**
     * Cached name-display preference: "true", "false", or null when nothing has been saved for
     * this chat.
     */
    private String mIsNameVisiableString;

    private ScrollView mScrollView;

    /**
     * The body runs only when the base class did not flag a view-init failure. With EXTRA_FLAG
     * true the String extra is a user id; otherwise it is a chat id, and a chat missing from
     * ChatDao closes the screen at once. Without extras neither id is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_setting_activity);

        if (!mInitViewFail) {
            spfUtil = new SpfUtil(this, CHAT_SHOW_NAME_VISIABLE);
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                this.mIsUser = extra.getBoolean(EXTRA_FLAG);
                if (mIsUser) {
                    this.userId = extra.getString(EXTRA_STRING);
                    this.mUser = UserDao.getUserByID(userId);
                } else {
                    this.mChatId = extra.getString(EXTRA_STRING);
                    // The early return skips all view setup, so nothing below may assume a chat in
                    // the chat-id branch unless this lookup succeeded.
                    this.mChat = ChatDao.getChatByID(mChatId);
                    if (mChat == null) {
                        //会话不存在
                        finish();
                        return;
                    }
                }
            }

            // The key is the constant, a dot and the chat id. String concatenation turns a null
            // chat id into the text "null", so every contact-mode screen reads the same key.
            mIsNameVisiableString = spfUtil.getPrefsStr(CHAT_SHOW_NAME_VISIABLE + "." + mChatId, null);

            // System (class or staff) chats and private chats get the plain title. Only type 1
            // chats append the count: a chat with 5 members gets the base title followed by the
            // formatted count 5.
            if (isSystemChat()) {
                this.curTitle = getResources().getString(R.string.chat_setting_title);
            } else
            //群聊
                if (mChat!= null && mChat.type == 1) {
                    this.curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
                } else {
                    this.curTitle = getResources().getString(R.string.chat_setting_title);
                }

            this.titleBar = (TextView) findViewById(R.id.title_bar_name);
            mBackContainer = findViewById(R.id.re_common_cancel);
            // The back area is a shared title-bar layout, so its container, arrow and label are
            // made visible here. Tapping it goes through onBackPressed so the result logic runs.
            mBackContainer.setVisibility(View.VISIBLE);
            ImageView mBackArrow = (ImageView)findViewById(R.id.btn_back_img);
            mBackArrow.setVisibility(View.VISIBLE);
            TextView mBackLabel = (TextView)findViewById(R.id.back_label_text);
            mBackLabel.setText(getResources().getString(R.string.common_back));
            mBackContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            this.titleBar.setText(this.curTitle);

            //设置系统会话是否可编辑
            int editType = MemberEdit.EDIT_TYPE_MEMBER;
            if (isSystemChat()) {
                editType = MemberEdit.EDIT_TYPE_SYSTEM;
            } else if (mChat != null && mChat.ownerId != null) {
                if (mChat.ownerId.equals(AccountDao.getCurrentUserId())) {
                    editType = MemberEdit.EDIT_TYPE_OWNER;
                }
            }

            this.mMembersViewGroup = (ViewGroup) findViewById(R.id.rl_members);
            this.mMemberEditHelper = new MemberEdit(this, this, mMembersViewGroup, editType);

            this.tvMemberEmpty = (TextView) findViewById(R.id.tv_chat_member_empty);
            // setViews must run here, before onResume calls updateViews, because updateViews
            // toggles the views it finds.
            setViews();
            // For system chats the member area stays hidden until the download callback shows
            // either the tiles or the empty label.
            if (isSystemChat()) {
                this.mMembersViewGroup.setVisibility(View.GONE);
                downloadChatMembers();
            }

        }
    }

    /**
     * The first resume with a chat id calls getChatDetails, which clears mIsFirst unless the
     * server answers 403. Later resumes reload the chat from ChatDao and rebuild the edit mode,
     * tiles and title, so changes made on screens opened from here appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mChatId != null) {
            if (!mIsFirst) {
                this.mChat = ChatDao.getChatByID(this.mChatId);
                if (this.mChat != null) {
                    //设置系统会话是否可编辑
                    int editType = MemberEdit.EDIT_TYPE_MEMBER;
                    if (isSystemChat()) {
                        editType = MemberEdit.EDIT_TYPE_SYSTEM;
                    } else if (mChat != null && mChat.ownerId != null) {
                        if (mChat.ownerId.equals(AccountDao.getCurrentUserId())) {
                            editType = MemberEdit.EDIT_TYPE_OWNER;
                        }
                    }
                    mMemberEditHelper.setEditType(editType);

                    // Type 0 is a private chat: the tile list holds only the other party and no
                    // owner id. Other types pass all members together with ownerId.
                    if (this.mChat.type == 0) {
                        List<User> users = new ArrayList<User>();
                        User user = this.mChat.getOther();
                        users.add(user);
                        mMemberEditHelper.populateMembersView(users, null);
                    } else {
                        mMemberEditHelper.populateMembersView(this.mChat.getMembers(), mChat.ownerId);
                    }
                }

                // The title is rebuilt because the member count may have changed while another
                // screen was open.
                if (this.mChat!= null && this.mChat.type == 1) {
                    this.curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
                } else {
                    this.curTitle = getResources().getString(R.string.chat_setting_title);
                }

                this.titleBar.setText(this.curTitle);
                updateViews();
                this.mIsFirst = false;

            } else {
                getChatDetails();
            }
        } else {
            //是从联系人跳过来的
            if (mIsUser && mUser == null){
                fetchUser();
            } else {
                // With a known user the tile list holds just that user, and the screen counts as
                // loaded.
                List<User> users = new ArrayList<User>();
                users.add(mUser);
                mMemberEditHelper.populateMembersView(users, null);
                updateViews();
                mIsFirst = false;
            }
        }
    }

    /**
     * Decides the result sent back before closing. Private and system chats return the chat id and
     * isCleaned only after history was cleared. For other chats a changed name is renamed first;
     * modifyChatName finishes the screen in its callback, so super.onBackPressed is skipped on
     * that path.
     */
    @Override
    public void onBackPressed() {
        //mChat为空时直接返回
        if (this.mChat == null) {
            super.onBackPressed();
        } else {
            if (this.mChat.type == 0) {
                //私聊
                if (isCleaned) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_STRING, mChatId);
                    intent.putExtra("isCleaned", isCleaned);
                    setResult(RESULT_OK, intent);
                }
                super.onBackPressed();
            } else if (mChat.isClassChat() || mChat.isStaffChat()) {
                if (isCleaned) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_STRING, mChatId);
                    intent.putExtra("isCleaned", isCleaned);
                    setResult(RESULT_OK, intent);
                }
                super.onBackPressed();
            } else {
                //有修改会话名字时修改名字
                String chatName = mEditName.getText().toString();
                // A null stored name compares as an empty string. If the name is null and the
                // field is empty, "".equals("") holds, so no rename is sent and the screen just
                // closes.
                if (chatName != null && !chatName.equals(mChat.name == null ? "" : mChat.name)) {
                    modifyChatName(chatName);
                } else {
                    // In contact mode the caller gets RESULT_OK with the chat id when a chat
                    // exists, and RESULT_CANCELED otherwise.
                    if (mIsUser){
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_STRING, mChatId);
                        if (mChatId != null) {
                            setResult(RESULT_OK, intent);
                        } else {
                            setResult(RESULT_CANCELED, intent);
                        }
                    } else if (isCleaned) {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_STRING, mChatId);
                        intent.putExtra("isCleaned", isCleaned);
                        if (mChatId != null) {
                            setResult(RESULT_OK, intent);
                        }
                    }
                    // Reached only when no rename is pending; any result chosen above is already
                    // set.
                    super.onBackPressed();
                }
            }
        }

    }

    /**
     * Class chats and staff chats count as system chats; a null chat is never one.
     */
    private boolean isSystemChat() {
        if (this.mChat != null && (this.mChat.isClassChat() || this.mChat.isStaffChat())) {
            return true;
        }
        return false;
    }


    /**
     * 初始化视图
     */
    private void setViews() {
        this.mEditView = findViewById(R.id.ll_edit_name);
        // Touching the name area hides any member delete button. Returning false lets the touch
        // reach the views inside.
        this.mEditView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (ChatSettingActivity.this.mMemberEditHelper != null) {
                    ChatSettingActivity.this.mMemberEditHelper.hideDeleteView();
                }
                return false;
            }
        });
        //会话名字输入框
        this.mEditNameView = findViewById(R.id.settings_chat_name);
        TextView nameKey = (TextView) mEditNameView.findViewById(R.id.setting_key);
        nameKey.setText(R.string.chat_setting_name);

        this.mEditName = (EditText) mEditNameView.findViewById(R.id.setting_edit_value);
        // Focusing the name field also hides the member delete button.
        this.mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (ChatSettingActivity.this.mMemberEditHelper != null) {
                    ChatSettingActivity.this.mMemberEditHelper.hideDeleteView();
                }
            }
        });

        // The name-display row reuses the shared setting-row layout: its text field is hidden and
        // its check box shown instead.
        this.mSettingNameVisiableView = findViewById(R.id.settings_chat_name_visiable);
        TextView isNameVisiableKey = (TextView) mSettingNameVisiableView.findViewById(R.id.setting_key);
        isNameVisiableKey.setText(R.string.chat_setting_name_visiable);

        ((EditText) mSettingNameVisiableView.findViewById(R.id.setting_edit_value)).setVisibility(View.GONE);

        this.mChatNameVisiable = (CheckBox) mSettingNameVisiableView.findViewById(R.id.setting_name_btn);
        this.mChatNameVisiable.setVisibility(View.VISIBLE);
        // Each change is saved to preferences first. The cached string is then updated before
        // setChatNameVisiable runs, because that method's callback reads mIsNameVisiableString to
        // set showName.
        this.mChatNameVisiable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spfUtil.putStringPrefs(CHAT_SHOW_NAME_VISIABLE + "." + mChatId,isChecked?"true":"false");
                mIsNameVisiableString = isChecked?"true":"false";
                setChatNameVisiable(isChecked);
            }
        });
        // The saved state is applied after the listener is attached. If it differs from the box's
        // current state, setChecked fires the listener, which saves the value again and resends it
        // to the server.
        if (mIsNameVisiableString != null) {
            mChatNameVisiable.setChecked(mIsNameVisiableString.equals("true"));
        }
        //清除聊天记录
        mCleanChatHistory = findViewById(R.id.clean_chat_history);
        // The dialog's positive button is the only path to cleanChatCache.
        mCleanChatHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.showDialog(ChatSettingActivity.this, "清空聊天记录", getString(R.string.chat_setting_clean_history_confirm),
                        R.string.app_clean, R.string.common_cancel, new AppDialog.OnClickListener() {
                            @Override
                            public void onDialogClick(int nButtonId) {
                                // Any other button just closes the dialog.
                                if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                                    cleanChatCache();
                                }
                            }
                        });
            }
        });

        // Delete asks for confirmation in startDeleteDialog; nothing is removed until the user
        // confirms.
        this.mBtnDelete = (Button) findViewById(R.id.btn_delete_chat);
        this.mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                startDeleteDialog();
            }
        });
        mScrollView = (ScrollView) findViewById(R.id.chat_setting_content);
        // The scroll view's listener tells taps from drags, so only a tap on the list hides the
        // member delete button.
        mScrollView.setOnTouchListener(new ScrollViewOnTouchListener());
    }

    /**
     * 设置编辑状态
     */
    private void updateViews() {
        // Without a chat (contact mode) the edit block and the delete button are hidden. Private
        // chats show only the clear-history row, system chats add the name-display switch, and
        // ordinary group chats also show the editable name.
        if (this.mChat == null) {
            this.mEditView.setVisibility(View.GONE);
        } else

        if (this.mChat.type == 0) {   //私聊
            this.mEditView.setVisibility(View.VISIBLE);
            this.mEditNameView.setVisibility(View.GONE);
            this.mSettingNameVisiableView.setVisibility(View.GONE);
            this.mCleanChatHistory.setVisibility(View.VISIBLE);
        } else if (isSystemChat()) { //系统聊天
            this.mEditView.setVisibility(View.VISIBLE);
            this.mEditNameView.setVisibility(View.GONE);
            this.mSettingNameVisiableView.setVisibility(View.VISIBLE);
            this.mCleanChatHistory.setVisibility(View.VISIBLE);

        } else { //普通讨论组
            this.mEditView.setVisibility(View.VISIBLE);
            this.mEditNameView.setVisibility(View.VISIBLE);
            this.mSettingNameVisiableView.setVisibility(View.VISIBLE);
            this.mCleanChatHistory.setVisibility(View.VISIBLE);

            // An existing name goes into the field through EmotionManager.dealContent. An empty
            // name leaves only the default hint, and onBackPressed reads that as an empty string.
            if (this.mChat.name != null && this.mChat.name.length() > 0) {
                EmotionManager.dealContent(this.mEditName, this.mChat.name);
            } else {
                this.mEditName.setHint(R.string.chat_setting_name_default);
            }
        }

        // The delete button is hidden for system chats as well as when there is no chat.
        if (this.mChat == null) {
            this.mBtnDelete.setVisibility(View.GONE);
        } else

        if (isSystemChat()) {
            this.mBtnDelete.setVisibility(View.GONE);
        } else {
            this.mBtnDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing without a chat. Confirming runs deleteChat; any other button hides the member
     * delete button.
     */
    private void startDeleteDialog() {
        if (this.mChat != null) {
            int messageString;
            // Private chats get a message about clearing records, and every other type gets the
            // delete-chat warning.
            if (mChat.type == 0) {
                messageString = R.string.chat_setting_confirm_clean_record;
            } else {
                messageString = R.string.chat_setting_delete_chat_tip;
            }
            UiUtils.showDialog(this, "提示", getString(messageString), R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
                @Override
                public void onDialogClick(int nButtonId) {
                    if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                        deleteChat();
                    } else {
                        if (ChatSettingActivity.this.mMemberEditHelper != null) {
                            ChatSettingActivity.this.mMemberEditHelper.hideDeleteView();
                        }
                    }
                }
            });

        }
    }


    /**
     * Hides the soft keyboard for the name field, but only when the input method manager reports
     * it is active.
     */
    public void hideSoftKeypad() {
        if (this.mEditView != null) {
            InputMethodManager imm = (InputMethodManager) mEditName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                boolean isOpen = imm.isActive();
                if (isOpen) {
                    imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Only RESULT_OK replies are handled, and updateViews runs after every one of them, whatever
     * the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHAT_ADD_MEMBER: {
                    if (data != null) {
                        String result = data.getStringExtra(EXTRA_STRING);
                        // "forbid" is passed straight up to this screen's caller and closes this
                        // screen. Any other string is a chat id that replaces mChatId and mChat,
                        // so later calls work on the returned chat.
                        if (result.equals("forbid")) {
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_STRING, "forbid");
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            mChatId = result;
                            mChat = ChatDao.getChatByID(mChatId);
                            // Type 0 is a private chat, so mIsUser becomes true only when the
                            // returned chat is private.
                            mIsUser = mChat.type == 0;
                        }
                    }
                }
                break;
            }
            updateViews();
        }
    }

    /**
     * Opens the add-member screen for a result, and onActivityResult handles its reply under
     * REQUEST_CHAT_ADD_MEMBER.
     */
    public void startChatWithActivity() {
        Intent intent = new Intent(this, ChatWithActivity.class);
        intent.putExtra(EXTRA_TYPE, 2);
        if (this.mIsUser) {
            intent.putExtra(EXTRA_STRING, this.mUser.id);
            intent.putExtra(EXTRA_FLAG, true);
        } else {
            intent.putExtra(EXTRA_STRING, mChatId);
            intent.putExtra(EXTRA_FLAG, false);
        }
        // The flag extra tells the target whether the String extra holds a user id or a chat id.
        startActivityForResultWithTitle(intent, REQUEST_CHAT_ADD_MEMBER, curTitle);
    }

    /**
     * 系统会话时需要实时下载群成员
     */
    private void downloadChatMembers() {

        // The loading layer is shown after the task is registered and closed in the callback,
        // whatever the outcome.
        ChatProtocol p = ChatProtocol.getChatMember(mChatId);
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, HztException ex) {
                closeLoadingLayer();
                // On failure mChat is not reloaded, so the members already stored locally are
                // shown. An empty list shows the empty label instead of the tiles.
                if (errorCode == 0) {
                    ChatSettingActivity.this.mChat = ChatDao.getChatByID(mChatId);

                }
                if (ChatSettingActivity.this.mChat != null) {
                    List<User> list = ChatSettingActivity.this.mChat.getMembers();
                    if (list != null && list.size() > 0) {
                        //有成员
                        mMembersViewGroup.setVisibility(View.VISIBLE);
                        tvMemberEmpty.setVisibility(View.GONE);
                        ChatSettingActivity.this.mMemberEditHelper.populateMembersView(list, mChat.ownerId);
                        // Here the title count comes from the downloaded list size.
                        curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), list.size());
                        titleBar.setText(curTitle);
                    } else {
                        //无成员
                        mMembersViewGroup.setVisibility(View.GONE);
                        tvMemberEmpty.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        registerThread(task);
        showLoadingLayer();
    }


    /**
     * 删除会话
     */
    private void deleteChat() {

        // Any error other than 403 only closes the loading layer and leaves the screen open.
        ChatProtocol p = ChatProtocol.deleteChat(mChatId);
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, HztException ex) {
                closeLoadingLayer();
                // A success and a 403 take the same steps: remove the chat, its entries and its
                // extras stored under 1 and 2, return "close" to the caller and finish.
                if (errorCode == 0) {
                    ChatDao.deleteChatById(mChatId);
                    ChatEntryDao.deleteChatEntryByChatId(mChatId);
                    ChatExtraDao.removeByChatId(mChatId, 1);
                    ChatExtraDao.removeByChatId(mChatId, 2);

                    Intent args = new Intent();
                    args.putExtra(EXTRA_STRING, "close");
                    setResult(RESULT_OK, args);
                    finish();
                    //不存在说明服务器认为你已经被踢出群 所以直接删群
                } else if (errorCode == 403) {
                    ChatDao.deleteChatById(mChatId);
                    ChatEntryDao.deleteChatEntryByChatId(mChatId);
                    ChatExtraDao.removeByChatId(mChatId, 1);
                    ChatExtraDao.removeByChatId(mChatId, 2);

                    Intent args = new Intent();
                    args.putExtra(EXTRA_STRING, "close");
                    setResult(RESULT_OK, args);
                    finish();
                }

            }
        });
        registerThread(task);
        showLoadingLayer();
    }


    /**
     * 从群里删除成员
     */
    public void deleteChatMember(final String memberNum) {
        // Does nothing without a chat id. The progress layer is shown while the request runs and
        // closed on both outcomes.
        if (mChatId != null) {
            ChatProtocol p = ChatProtocol.deleteChatMember(mChatId, memberNum);
            TaskUtil.TaskThread task = TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int errorCode, HztException ex) {
                    // On success the chat is reloaded, so the tiles and the title's member count
                    // match the updated record.
                    if (errorCode == 0) {
                        mChat = ChatDao.getChatByID(mChatId);
                        mMemberEditHelper.populateMembersView(mChat.getMembers(), mChat.ownerId);
                        closeProgressLayer();
                        if (mChat!= null && mChat.type == 1) {
                            curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
                        } else {
                            curTitle = getResources().getString(R.string.chat_setting_title);
                        }

                        titleBar.setText(curTitle);
                    } else {
                        closeProgressLayer();
                    }
                }
            });
            registerThread(task);
            showProgressLayer("请稍后...");
        }
    }

    /**
     * 修改群会话名字
     */
    private void modifyChatName(String name) {
        // Does nothing without a chat id. Every completion ends in finish(), because this method
        // is reached from onBackPressed in place of closing the screen.
        if (mChatId != null) {
            ChatProtocol p = ChatProtocol.modifyChatName(mChatId, name);
            TaskUtil.TaskThread task = TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int errorCode, HztException ex) {
                    closeProgressLayer();
                    // The saved name is read from the field at callback time, not taken from the
                    // name argument, and stored with ChatDao.update.
                    if (errorCode == 0) {
                        mChat.name = mEditName.getText().toString();
                        ChatDao.update(mChat);

                        if (mIsUser){
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_STRING, mChatId);
                            // isCleaned is added so that a rename still reports an earlier history
                            // clear to the caller.
                            if (isCleaned) {
                                intent.putExtra("isCleaned", isCleaned);
                            }
                            if (mChatId != null) {
                                setResult(RESULT_OK, intent);
                            }
                        } else if (isCleaned) {
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_STRING, mChatId);
                            intent.putExtra("isCleaned", isCleaned);
                            if (mChatId != null) {
                                setResult(RESULT_OK, intent);
                            }
                        }
                    } else if (errorCode == 403) {
                        Intent args = new Intent();
                        args.putExtra(EXTRA_STRING, "forbid");
                        if (isCleaned) {
                            args.putExtra("isCleaned", isCleaned);
                        }
                        ChatSettingActivity.this.setResult(RESULT_OK, args);
                        ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
                    }
                    finish();
                }
            });
            registerThread(task);
            showProgressLayer("请稍后...");
        }
    }

    /**
     * 实时获取会话详情
     */
    private void getChatDetails() {
        // Runs on the first resume. A 403 adds a kicked entry, returns "forbid" and closes the
        // screen.
        if (mChatId != null) {
            ChatProtocol p = ChatProtocol.getChatDetail(mChatId);
            TaskUtil.TaskThread task = TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int errorCode, HztException ex) {
                    closeLoadingLayer();
                    // The kicked entry is written before finish so the chat history records the
                    // removal.
                    if (errorCode == 403) {
                        ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
                        Intent args = new Intent();
                        args.putExtra(EXTRA_STRING, "forbid");
                        ChatSettingActivity.this.setResult(RESULT_OK, args);
                        ChatSettingActivity.this.finish();
                    } else {
                        //刷新本地会话数据
                        ChatSettingActivity.this.mChat = ChatDao.getChatByID(mChatId);
                        if (ChatSettingActivity.this.mChat != null) {
                            if (ChatSettingActivity.this.mChat.type == 0) {
                                List<User> users = new ArrayList<User>();
                                User user = ChatSettingActivity.this.mChat.getOther();
                                users.add(user);
                                mMemberEditHelper.populateMembersView(users, null);
                            } else {
                                mMemberEditHelper.populateMembersView(ChatSettingActivity.this.mChat.getMembers(), mChat.ownerId);
                            }
                        }
                        ChatSettingActivity.this.mIsFirst = false;
                        updateViews();
                    }
                }
            });
            registerThread(task);
        }
    }

    /**
     * Runs UserProtocol.fetchUsers for this contact's id alone inside an AbstractTask.
     */
    private void fetchUser(){
        TaskUtil
                .executeProtocol(new AbstractTask(){

                    @Override
                    public void execute() throws Exception {
                        Set<String> users = new HashSet<String>();
                        users.add(userId);
                        UserProtocol.fetchUsers(users, false);
                    }

                }, new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int errorCode, HztException ex) {
                        closeLoadingLayer();
                        List<User> users = new ArrayList<User>();
                        // mUser is reloaded from UserDao only on success. On failure the list is
                        // built from whatever mUser already holds.
                        if (errorCode == 0) {
                            mUser = UserDao.getUserByID(userId);
                        }
                        users.add(mUser);
                        mMemberEditHelper.populateMembersView(users, null);
                        updateViews();
                        mIsFirst = false;
                    }
                });
    }

    /**
     * 设置是否显示会话名字
     */
    private void setChatNameVisiable(boolean isVisiable) {
        // Sent only when a chat id exists. The local showName becomes 1 for "true" and 0
        // otherwise, and only after the server accepts the change.
        if (mChatId != null) {
            ChatProtocol p = ChatProtocol.setChatNameVisiable(isVisiable,mChatId);
            TaskUtil.TaskThread task = TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int errorCode, HztException ex) {
                    if (errorCode == 0) {
                        mChat.showName = mIsNameVisiableString.equals("true")?1:0;
                        ChatDao.update(mChat);
                    }
                }
            });
            registerThread(task);
        }
    }

    /**
     * 清空聊天记录
     */
    private void cleanChatCache() {
        // The time of the newest local entry is sent as the cutoff, so a chat with no local
        // entries sends no request and shows no progress.
        if (mChatId != null) {
            ChatEntry entry = ChatEntryDao.getLatestChatEntry(mChatId);
            if (entry != null) {
                Calendar cal = entry.createAt;
                ChatProtocol p = ChatProtocol.cleanChatHistory(mChatId, cal);
                TaskUtil.TaskThread task = TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int errorCode, final HztException ex) {
                        closeProgressLayer();
                        // On success local entries are deleted and isCleaned is set, so
                        // onBackPressed and modifyChatName report the clear to the caller.
                        if (errorCode == 0) {
                            ChatEntryDao.deleteChatEntryByChatId(mChatId);
                            isCleaned = true;
                            activityToast.show("清除聊天记录成功", Toast.LENGTH_SHORT);
                        }
                    }
                });
                showProgressLayer("请稍后...");
                registerThread(task);
            }
        }
    }

    /**
     * A move of 6 pixels or more on either axis from the down point marks a drag. Down at (100,
     * 200) then a move to (104, 203) stays a tap, while a move to (100, 206) becomes a drag.
     */
    private class ScrollViewOnTouchListener implements View.OnTouchListener {
        private final int NONE = 0;
        private final int DRAG = 1;
        int mode = NONE;
        int mStartX = 0;
        int mStartY = 0;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new gesture starts as a tap and records its start point.
                    mode = NONE;
                    mStartX=(int) motionEvent.getX();
                    mStartY=(int) motionEvent.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Only an up with no drag hides the member delete button, so scrolling the
                    // list leaves it showing.
                    if (mode==NONE) {
                        if (ChatSettingActivity.this.mMemberEditHelper != null) {
                            ChatSettingActivity.this.mMemberEditHelper.hideDeleteView();
                        }
                    }
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();
                    // Small moves within the threshold keep the gesture a tap.
                    if (Math.abs(x - mStartX) < 6 && Math.abs(y - mStartY) < 6)break;
                    mode = DRAG;
                    break;
            }
            // Returning false leaves the event to the ScrollView, so scrolling works as usual.
            return false;
        }

    }

}
