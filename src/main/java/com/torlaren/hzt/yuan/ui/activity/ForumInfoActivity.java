/*
 * Shows one forum's name, icon, description and member count, and lets the user edit or delete the
 * forum when the current profile may manage it. The forum id arrives as an intent extra. onCreate
 * loads the forum and the edit permission, then initTitle and setViews build the rows, enabling
 * editors only when canEdit is true. Icon and description edits come back through onActivityResult
 * into mFilePath and mForumDesc, which isDoneButtonEnabled compares with the stored forum to
 * decide whether anything needs saving. Saving and deleting run ForumProtocol requests on
 * registered task threads behind a loading layer, and finish with a result flag on success.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ForumDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.entity.Forum;
import com.torlaren.hzt.yuan.entity.Profile;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ForumProtocol;
import com.torlaren.hzt.yuan.protocol.ImageProtocol;
import com.torlaren.hzt.yuan.system.DownloadedImageManager;
import com.torlaren.hzt.yuan.system.ImageLoader;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.emotion.EmotionManager;
import com.torlaren.hzt.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.hzt.yuan.ui.widget.AppDialog;
import com.torlaren.hzt.yuan.util.UiUtils;
import com.torlaren.hzt.yuan.views.RoundedCornersImage;

public class ForumInfoActivity extends BaseActivity {
    /**
     * Boolean result extras set to true when the forum was deleted or updated, returned with
     * RESULT_OK just before the screen finishes.
     */
    public static final String EXTRA_DELETE_FORUM = "com.torlaren.hzt.forum_deleted";
    public static final String EXTRA_UPDATE_FORUM = "com.torlaren.hzt.forum_updated";

    private EditText mEditName;
    private TextView mDecs;
    private TextView mMemberCount;
    private Button mDeleteBtn;

    private Forum mForum;
    private String mForumId;
    /**
     * Local path of a newly chosen icon; it is null until an image is picked, and any non-empty
     * value counts as an unsaved change.
     */
    private String mFilePath;
    /**
     * Description to send on save; it starts as the stored one and is replaced by the text
     * returned from the multiline editor.
     */
    private String mForumDesc;
    private RoundedCornersImage mIcon;

    /**
     * Set once in onCreate from the current profile; initTitle and setViews both read it, so it
     * must be assigned before they run.
     */
    private boolean canEdit;
    /**
     * Member count seen at the last resume; zero means no baseline yet, so onResume only records
     * the count while it is zero.
     */
    private int memberCount = 0;
    /**
     * Becomes true when a later resume finds a different count, letting the done button close the
     * screen without a save.
     */
    private boolean memberChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_info_activity);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // The forum id comes in the shared EXTRA_STRING key; without it the screen finishes at
            // once and no views are built.
            mForumId = extras.getString(EXTRA_STRING);
        }

        if (mForumId == null) {
            finish();
        } else {
            mForum = ForumDao.getObject(mForumId);

            Profile profile = ProfileDao.getCurrent();
            // With no current profile canEdit stays false, so every field is shown read-only.
            canEdit = null != profile && profile.canManageForum(mForumId);

            // canEdit is computed above because both initTitle and setViews branch on it.
            initTitle();
            mFilePath = null;
            setViews();
        }
    }

    private void initTitle() {
        curTitle = getString(R.string.forum_info);
        TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
        titleBar.setText(curTitle);

        RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
        mBackLabel.setText(getString(R.string.common_back));

        mBackContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only editors get a done button; readers have just the back control.
        if (canEdit) {
            RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
            mRightContainer.setVisibility(View.VISIBLE);
            TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
            mRightBtn.setText(getString(R.string.common_done));
            mRightContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canEdit) {
                        // Saves when a field differs. Otherwise a member change alone closes the
                        // screen, since onBackPressed then finds nothing pending and goes straight
                        // back. With neither, a toast says nothing was modified.
                        if (isDoneButtonEnabled()) {
                            doUpdate();
                        } else {
                            if (memberChanged) {
                                onBackPressed();
                            } else {
                                activityToast.show("没有任何修改", Toast.LENGTH_LONG);
                            }
                        }
                    }
                }
            });
        }
    }

    private void setViews() {
        View view = findViewById(R.id.forum_name);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_name);
        mEditName = (EditText) view.findViewById(R.id.setting_edit_value);
        mEditName.setEnabled(canEdit);
        mEditName.setText(mForum.name);
        mEditName.addTextChangedListener(new EmotionTextWatcher(mEditName, null));
        ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
        if (canEdit) {
            mEditName.setHint(R.string.forum_name_placeholder);
            ivArrow.setVisibility(View.VISIBLE);
        } else {
            ivArrow.setVisibility(View.INVISIBLE);
        }

        View mSetPicture = findViewById(R.id.forum_icon);
        ((TextView) mSetPicture.findViewById(R.id.setting_icon_key)).setText(R.string.forum_icon);
        mIcon = (RoundedCornersImage) mSetPicture.findViewById(R.id.iv_forum_icon);
        // Loads the stored icon as a thumbnail into the rounded image view, passing the default
        // forum drawable to the loader.
        ImageLoader.load(DownloadedImageManager.getInstance(), mForum.icon, ImageProtocol.Shrink.THUMBNAIL, mIcon, this,
                R.drawable.forum_default_icon);
        ivArrow = (ImageView) mSetPicture.findViewById(R.id.icon_item_arrow);
        if (canEdit) {
            ivArrow.setVisibility(View.VISIBLE);
            mSetPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseImage();
                }
            });
        } else {
            ivArrow.setVisibility(View.INVISIBLE);
        }

        view = findViewById(R.id.forum_desc);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_detail);
        mDecs = (TextView) view.findViewById(R.id.setting_text_value);
        // mForumDesc starts as the stored description, so a save without a description edit
        // resends it unchanged.
        mForumDesc = mForum.desc;
        mDecs.setText(mForumDesc);
        ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
        if (canEdit) {
            mDecs.setHint(R.string.forum_detail_placeholder);
            ivArrow.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editDesc();
                }
            });
        } else {
            ivArrow.setVisibility(View.INVISIBLE);
        }

        view = findViewById(R.id.forum_member_count);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_member);
        mMemberCount = (TextView) view.findViewById(R.id.setting_text_value);
        // This raw number is overwritten in onResume, which runs after onCreate, with the
        // formatted member-count string.
        mMemberCount.setText(String.valueOf(mForum.memberCount));
        mMemberCount.setEnabled(false);
        ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
        // Unlike the other rows, the member row always shows its arrow and opens the member list,
        // even for readers.
        ivArrow.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard from the name field so it does not stay open over the member
                // list.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
                }

                Intent intent = new Intent(ForumInfoActivity.this, ForumMembersActivity.class);
                intent.putExtra(EXTRA_STRING, mForumId);
                startActivityWithTitle(intent, curTitle);
            }
        });

        mDeleteBtn = (Button) findViewById(R.id.btn_delete);
        if (canEdit) {
            mDeleteBtn.setVisibility(View.VISIBLE);
            mDeleteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deletion needs confirmation; only the positive button calls doDelete, and
                    // any other button just dismisses the dialog.
                    UiUtils.showDialog(ForumInfoActivity.this, "提示", getResources().getString(R.string.forum_delete_confirm), R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
                        @Override
                        public void onDialogClick(int nButtonId) {
                            if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                                doDelete();
                            }
                        }
                    });
                }
            });
        } else {
            mDeleteBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reloads the forum because the member screen may have changed it. For example, a baseline of
     * 12 members followed by a return with 11 sets memberChanged and moves the baseline to 11.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Replacing mForum here also changes the baseline that isDoneButtonEnabled compares the
        // name and description against.
        mForum = ForumDao.getObject(mForumId);
        if (memberCount == 0) {
            memberCount = mForum.memberCount;
        } else {
            if (mForum.memberCount != memberCount) {
                memberChanged = true;
                memberCount = mForum.memberCount;
            }
        }

        // Replaces the plain number set in setViews with the formatted member-count text.
        mMemberCount.setText(getString(R.string.forum_member_count, mForum.memberCount));
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, leaving asks for confirmation. A positive answer finishes with a
        // slide-right transition and no result, discarding the edits.
        if (isDoneButtonEnabled()) {
            UiUtils.showDialog(ForumInfoActivity.this, "提示", getResources().getString(R.string.forum_cancel_create_confirm), R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
                @Override
                public void onDialogClick(int nButtonId) {
                    if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                        overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks for something to save in this order: a non-empty name different from mForum.name, any
     * chosen icon path, or a non-empty description label different from mForum.desc. For example,
     * a stored name "Hiking" edited to "Hikers" gives true, while clearing it to "" gives false
     * unless the icon or description changed. The result is false whenever canEdit is false.
     */
    private boolean isDoneButtonEnabled() {
        boolean result = false;

        if (canEdit) {
            if (mEditName.getText() != null && mEditName.getText().length() > 0 && !mEditName.getText().toString().equals(mForum.name)) {
                result = true;
            } else if (mFilePath != null && mFilePath.length() > 0) {
                result = true;
            } else if (mDecs.getText() != null && mDecs.getText().length() > 0 && !mDecs.getText().toString().equals(mForum.desc)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sends mForumDesc, the text returned by the editor, rather than the label's text. The thread
     * is registered before the loading layer is shown, and every completion path closes that
     * layer. Only code 0 closes the screen, with EXTRA_UPDATE_FORUM in its result; the other codes
     * keep it open with a message.
     */
    private void doUpdate() {
        // The name is read from the field at the moment of saving. mFilePath is null here when no
        // new image was chosen.
        ForumProtocol protocol = ForumProtocol.setForumProfile(mForumId, mEditName.getText().toString(), mForumDesc, mFilePath);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                closeLoadingLayer();
                if (code == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_UPDATE_FORUM, true);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (code == 20029) {
                    activityToast.show(R.string.Forum_Error_Name_Duplicate, Toast.LENGTH_SHORT);
                } else if (code == 400) {
                    activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
                } else if (code == 403) {
                    activityToast.show(R.string.forum_error_permission_denied, Toast.LENGTH_SHORT);
                } else if (code == 404) {
                    activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
                } else {
                    onException(code, exception, -1);
                }
            }
        });
        registerThread(thread);
        showLoadingLayer();
    }

    /**
     * Follows the same pattern as doUpdate. The loading layer is closed on every outcome. Code 0
     * finishes with EXTRA_DELETE_FORUM set, 404 shows the not-found message and stays open, and
     * any other code goes to onException.
     */
    private void doDelete() {
        ForumProtocol protocol = ForumProtocol.deleteForum(mForumId);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                closeLoadingLayer();
                if (code == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DELETE_FORUM, true);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (code == 404) {
                    activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
                } else {
                    onException(code, exception, -1);
                }
            }
        });
        registerThread(thread);
        showLoadingLayer();
    }

    public void editDesc() {
        Intent intent = new Intent(ForumInfoActivity.this, MultilineEditorActivity.class);
        intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_TITLE_TEXT, getString(R.string.forum_detail));
        intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_HINT_TEXT, getString(R.string.forum_desc_placeholder));
        intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_INPUT_TEXT, mForumDesc);
        // The editor limits the description to 140 characters. Its text comes back through
        // onActivityResult under REQUEST_MULTILINE_INPUT.
        intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 140);
        startActivityForResult(intent, REQUEST_MULTILINE_INPUT);
    }

    private void chooseImage() {
        Intent intent = new Intent(this, ImageChooseActivity.class);
        intent.putExtra(EXTRA_TYPE, ImageChooseActivity.IMAGE_DEST_ICON);
        // The chosen file path comes back through onActivityResult under REQUEST_CHOOSE_IMAGE.
        startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE, curTitle, curTitlePicId);
    }

    private void updateIcon() {
        // Previews the picked file at MEDIUM size. A null or recycled bitmap leaves the previous
        // icon showing, but mFilePath stays set and still counts as a change.
        Bitmap bitmap = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), mFilePath, ImageProtocol.Shrink.MEDIUM);
        if (null != bitmap && !bitmap.isRecycled()) {
            mIcon.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHOOSE_IMAGE:
                // A cancelled or empty result leaves mFilePath and the icon as they were.
                if (resultCode == RESULT_OK && null != data) {
                    mFilePath = data.getStringExtra(EXTRA_STRING);
                    updateIcon();
                }
                break;

            case REQUEST_MULTILINE_INPUT:
                if (RESULT_OK == resultCode && null != data) {
                    mForumDesc = data.getStringExtra(EXTRA_STRING);
                    // The label is filled through EmotionManager rather than setText, and
                    // isDoneButtonEnabled later reads this label's text.
                    EmotionManager.dealContent(mDecs, mForumDesc);
                }
                break;

            default:
                break;
        }
    }
}
