/*
 * Collects a new forum's name, icon, description and member selection, then sends a create request
 * and hands the new forum's id back to the caller. The name is typed inline. The icon, description
 * and members come from child activities started for a result, and onActivityResult stores them in
 * mFilePath, mForumDesc and mForumMember. The done action runs doCreate only when the name is
 * non-empty. doCreate builds a ForumProtocol from those stored values, runs it through TaskUtil
 * behind a loading layer, and finishes with RESULT_OK on status 0.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ForumMembersProtocol;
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
import com.torlaren.hzt.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Implements TitleActionBarListener, so the LEFT and RIGHT title buttons route into
 * onActionButtonClicked as well as through the container click listeners set in initTitle.
 */
public class ForumCreateActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	private RoundedCornersImage mIcon;
	private EditText mEditName;
	private TextView mDecs;
	/**
	 * Local path of the chosen icon image, null until ImageChooseActivity returns one, sent
	 * unchanged in the create request.
	 */
	private String mFilePath;
    /**
     * Description text from MultilineEditorActivity, null until the editor returns; also fed back
     * into the editor as its starting text.
     */
    private String mForumDesc;
	/**
	 * Selection map returned by ForumAddMembersActivity, null until the first result; passed back
	 * into that picker so an earlier selection reappears.
	 */
	private Map<String, List<String>> mForumMember;

	private RelativeLayout mBackContainer;
	private RelativeLayout mRightContainer;
	private TextView titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_create_activity);

		initTitle();
		// Cleared before the views are wired, so a create with nothing picked sends a null icon
		// path and null members.
		mFilePath = null;
		mForumMember = null;

		setViews();
	}

	private void initTitle() {
		curTitle = getString(R.string.forum_create);
		titleBar = (TextView) findViewById(R.id.title_bar_name);
		titleBar.setText(curTitle);

		// left part
		mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);

		ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);

		TextView mLeftBtn = (TextView) findViewById(R.id.back_label_text);
		mLeftBtn.setText("返回");

		mBackContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("创建帖子返回");
			    //收起键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard using the tapped view's window token before leaving, so it
				// does not stay up over the previous screen.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				onBackPressed();
			}
		});

		// right part
		mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
		mRightContainer.setVisibility(View.VISIBLE);

		TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
		mRightBtn.setText(getString(R.string.common_done));

		mRightContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("创建板块填写");
				// Same non-empty name check as the back confirmation; a blank name shows a toast
				// instead of sending anything.
				if (isDoneButtonEnabled()) {
					doCreate();
				} else {
					activityToast.show("请先填写版块名称！",
							Toast.LENGTH_LONG);
				}
			}
		});
	}

	private void setViews() {
		View view = findViewById(R.id.forum_name);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_name);
		mEditName = (EditText) view.findViewById(R.id.setting_edit_value);
		mEditName.setHint(R.string.forum_name_placeholder);
		//添加表情支持
		mEditName.addTextChangedListener(new EmotionTextWatcher(mEditName,null));
		ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
		ivArrow.setVisibility(View.VISIBLE);

		view = findViewById(R.id.forum_icon);
		((TextView) view.findViewById(R.id.setting_icon_key)).setText(R.string.forum_icon);
		mIcon = (RoundedCornersImage) view.findViewById(R.id.iv_forum_icon);
		// Called with a null image source and forum_default_icon, so the icon shows that drawable
		// until chooseImage returns a file.
		ImageLoader.load(DownloadedImageManager.getInstance(),
				null, ImageProtocol.Shrink.THUMBNAIL,
				mIcon, this, R.drawable.forum_default_icon);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("发布板块选择图片");
				chooseImage();
			}
		});

		view = findViewById(R.id.forum_desc);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_detail);
		mDecs = (TextView) view.findViewById(R.id.setting_text_value);
		mDecs.setHint(R.string.forum_detail_placeholder);
		ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
		ivArrow.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HztApp.clickEReport("发布板块内容");
				editDesc();
			}
		});

		view = findViewById(R.id.forum_member_count);
		((TextView) view.findViewById(R.id.setting_key)).setText(R.string.forum_add_members);
		ivArrow = (ImageView) view.findViewById(R.id.item_arrows);
		ivArrow.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//收起键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Uses the name field's window token because it is the only text input on this
				// screen.
				if(imm.isActive()){
					imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
				}
				addMembers();
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onBackPressed() {
		// Confirmation is asked only when the name is filled; an icon, description or members with
		// an empty name leave without asking. Only the positive button finishes, with a slide-out
		// animation.
		if (isDoneButtonEnabled()) {
			UiUtils.showDialog(this, "提示",
					getString(R.string.forum_cancel_create_confirm),
					R.string.app_ok, R.string.common_cancel,
					new AppDialog.OnClickListener() {
						@Override
						public void onDialogClick(int nButtonId) {
							if (nButtonId == Dialog.BUTTON_POSITIVE) {
								finish();
                                overridePendingTransition(R.anim.pull_slide_right_in,
                                        R.anim.pull_slide_right_out);
							}
						}
					});
		} else {
            super.onBackPressed();
		}
    }

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;

		// Unlike the right container's listener, a blank name here is ignored silently with no
		// toast.
		case RIGHT:
			if (isDoneButtonEnabled()) {
				doCreate();
			}
			break;

		default:
			break;
		}
	}

	private boolean isDoneButtonEnabled() {
		// Length check only, so a whitespace-only name such as " " (length 1) counts as filled.
		return mEditName.getText() != null && mEditName.getText().length() > 0;
	}

	private void doCreate() {
		// Reads the current field state; mForumDesc, mFilePath and mForumMember are passed even
		// when still null.
		final ForumProtocol protocol = ForumProtocol.createForum(
				mEditName.getText().toString(), mForumDesc,
                mFilePath, ForumMembersProtocol.buildDataParamsFromMap(mForumMember));

		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol,
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int status, HztException exception) {
						// Closed first for every status, so the screen is usable again before any
						// toast or finish.
						closeLoadingLayer();

						if (status == 0) {
							Intent intent = new Intent();
							// The same protocol object's forumId is read after completion and
							// returned to the caller under EXTRA_STRING.
							intent.putExtra(EXTRA_STRING, protocol.forumId);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
						else if (status == 20029) {
							//版块名称已存在
							activityToast.show(R.string.Forum_Error_Name_Duplicate, Toast.LENGTH_SHORT);
						}else if (status == 400) {
							//参数错误
							activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
						}else if (status == 403) {
							//用户操作权限错误
							activityToast.show(R.string.forum_error_permission_denied, Toast.LENGTH_SHORT);
						}
						else {
							// Every other status, along with its exception, goes to the base
							// activity's shared handler.
							onException(status, exception, -1);
						}
					}
				});
		// Registers the request thread with the base activity, then shows the loading layer that
		// onComplete closes.
		registerThread(thread);
		showLoadingLayer();
	}

	public void editDesc() {
		Intent intent = new Intent(this, MultilineEditorActivity.class);
		intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_TITLE_TEXT, getString(R.string.forum_detail));
		intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_HINT_TEXT, getString(R.string.forum_desc_placeholder));
		// Passing the stored description lets editing resume from the previous text; 140 is handed
		// to the editor as its maximum length.
		intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_INPUT_TEXT, mForumDesc);
		intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 140);
		startActivityForResult(intent, REQUEST_MULTILINE_INPUT);
	}

	private void chooseImage() {
		Intent intent = new Intent(this, ImageChooseActivity.class);
		// The chosen file's path comes back through onActivityResult under EXTRA_STRING.
		intent.putExtra(EXTRA_TYPE, ImageChooseActivity.IMAGE_DEST_ICON);
		startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE,
				curTitle, curTitlePicId);
	}

	private void updateIconAndCover() {
		Bitmap bitmap = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(),
				mFilePath, ImageProtocol.Shrink.MEDIUM);
		// If no usable bitmap loads, the view keeps its previous image even though mFilePath
		// already holds the new path.
		if (bitmap != null && !bitmap.isRecycled()) {
			mIcon.setImageBitmap(bitmap);
		}
	}

	private void addMembers() {
		Intent intent = new Intent(this, ForumAddMembersActivity.class);
		intent.putExtra(EXTRA_FLAG, false);
		// Current selection, possibly null, is sent so the picker opens with it.
		intent.putExtra(ForumAddMembersActivity.EXTRA_SELECTED_MAP, (Serializable)mForumMember);
		startActivityForResultWithTitle(intent, REQUEST_FORUM_ADD_MEMBER, curTitle,
				curTitlePicId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHOOSE_IMAGE:
			// A cancelled or empty result leaves the stored value untouched, so backing out of a
			// picker keeps the earlier choice.
			if (resultCode == Activity.RESULT_OK && data != null) {
				mFilePath = data.getStringExtra(EXTRA_STRING);
				updateIconAndCover();
			}
			break;

		case REQUEST_MULTILINE_INPUT:
			if (resultCode == Activity.RESULT_OK && data != null) {
				mForumDesc = data.getStringExtra(EXTRA_STRING);
				// Shows the returned description in mDecs through EmotionManager rather than
				// setText directly.
				EmotionManager.dealContent(mDecs, mForumDesc);
			}
			break;

		case REQUEST_FORUM_ADD_MEMBER:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The returned map replaces the previous selection entirely; it is not merged.
				mForumMember = (Map<String, List<String>>) data.getSerializableExtra(ForumAddMembersActivity.EXTRA_SELECTED_MAP);
			}
			break;

		default:
			break;
		}
	}
}
