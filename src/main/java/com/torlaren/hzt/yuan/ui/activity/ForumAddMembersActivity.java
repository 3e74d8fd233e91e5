/*
 * Lets the user pick forum members in school, class or staff scope, chosen by an intent extra,
 * through a sectioned list adapter built for that scope. onCreate checks the extras and sets up
 * the title bar. It then creates the adapter, seeds its selection from the extras and starts an
 * asynchronous load that ends in the shared completion mOnDataLoaded. The OK button runs done().
 * In school scope it returns the whole selection map or, when the upload flag is set, posts it to
 * the server; class and staff scope return the single list under mClassUserId.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ClassDao;
import com.torlaren.hzt.yuan.entity.ClassEntity;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ClassProtocol;
import com.torlaren.hzt.yuan.protocol.ForumMembersProtocol;
import com.torlaren.hzt.yuan.protocol.StudentProtocol;
import com.torlaren.hzt.yuan.protocol.UserProtocol;
import com.torlaren.hzt.yuan.task.AbstractTask;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.adapter.AbstractSectionSelectAdapter;
import com.torlaren.hzt.yuan.ui.adapter.ForumAddMemberAbstractAdapter;
import com.torlaren.hzt.yuan.ui.adapter.ForumAddMemberAdapterClassScope;
import com.torlaren.hzt.yuan.ui.adapter.ForumAddMemberAdapterSchoolScope;
import com.torlaren.hzt.yuan.ui.adapter.ForumAddMembersAdapterStaff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One screen serves three scopes. The school scope lists classes plus an "allStaff" entry, and
 * opens this same activity again in class or staff scope with REQUEST_FORUM_ADD_MEMBER. It then
 * merges that child's answer back into its own selection map.
 */
public class ForumAddMembersActivity extends BaseActivity {

	/**
	 * Key for one scope's selection as an ArrayList of ids, used both to seed a class or staff
	 * screen and to carry its answer back.
	 */
	public static final String EXTRA_SELECTED_LIST = "com.torlaren.minhangdev.forum_add_members.selected_list";

	/* 存放在Bundle中,该值包含了全校和各班的选择信息。<String, List<String>> */
	public static final String EXTRA_SELECTED_MAP = "com.torlaren.minhangdev.forum_add_members.selected_map";

	/* 学校联系人 */
	public static final int TYPE_SCOPE_SCHOOL = 1;

	/* 班级联系人 */
	public static final int TYPE_SCOPE_CLASS = 2;

	/* 学校员工 */
	public static final int TYPE_SCOPE_STAFF = 3;

	/**
	 * Picked in onCreate by mType; its getSelected() map is keyed by class user id, or "allStaff"
	 * for staff, and every later step reads or writes through it.
	 */
	private ForumAddMemberAbstractAdapter mAdapter;

	private TextView mEmptyText;

	private ListView mListView;

	private int mType; // TYPE_SCOPE_XXX

	/**
	 * In staff scope onCreate overwrites this with "allStaff", the same key the school screen uses
	 * for its staff entry, so done() and the parent agree on the key.
	 */
	private String mClassUserId; // 如果为班级联系人，该字段有效，代表详细选择班级的class_user_id

	private String mForumId; // 讨论组id

	/**
	 * When true, a non-empty forum id is required, otherwise onCreate finishes at once.
	 */
	private boolean mIsUploadWhenDone = false;// 操作完成后是否向server端提交结果

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_add_members_activity);

		// check params
		Bundle extras = getIntent().getExtras();
		// Without extras there is no scope or forum to work with, so the screen closes before any
		// view is set up.
		if (extras == null) {
			// 必须的参数不满足，结束Activity
			finish();
			return;
		} else {
			mIsUploadWhenDone = extras.getBoolean(EXTRA_FLAG, false);
			mForumId = extras.getString(EXTRA_STRING);
			// Uploading needs a target forum, so a null or empty forum id ends the screen.
			if (mIsUploadWhenDone && (mForumId == null || mForumId.length() <= 0)) {
				finish();
				return;
			} else {
				// A missing type falls back to school scope.
				mType = extras.getInt(EXTRA_TYPE, TYPE_SCOPE_SCHOOL);
				mClassUserId = extras.getString(EXTRA_CLASS_USER_ID);
				// Class scope cannot look up a class or key its selection without a class user id.
				if (mType == TYPE_SCOPE_CLASS && (mClassUserId == null || mClassUserId.length() <= 0)) {
					finish();
					return;
				}
				if (mType == TYPE_SCOPE_STAFF) {
					mClassUserId = "allStaff";
				}
			}
		}

		// initialize components in title bar
		curTitle = getTitleText();
		// getTitleText returns null for an mType outside the three scopes, so this check also ends
		// screens with an unknown type.
		if (curTitle == null) {
			finish();
			return;
		} else {
			TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
			titleBar.setText(curTitle);

			RelativeLayout backContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
			backContainer.setVisibility(View.VISIBLE);

			ImageView backArrow = (ImageView) findViewById(R.id.btn_back_img);
			backArrow.setVisibility(View.VISIBLE);

			TextView backLabel = (TextView) findViewById(R.id.back_label_text);
			backLabel.setText(getString(R.string.common_cancel));

			backContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Goes through onBackPressed so the cancel button also reports
					// RESULT_CANCELED.
					onBackPressed();
				}
			});

			RelativeLayout rightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
			rightContainer.setVisibility(View.VISIBLE);
			TextView rightBtn = (TextView) findViewById(R.id.title_right_bar);
			rightBtn.setText(getString(R.string.common_ok));
			rightContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					done();
				}
			});
		}

		mEmptyText = (TextView) findViewById(R.id.forum_member_add_empty);
		mListView = (ListView) findViewById(R.id.forum_member_add_list);
		switch (mType) {
		case TYPE_SCOPE_SCHOOL:
			mAdapter = new ForumAddMemberAdapterSchoolScope(this);
			// Only school scope reacts to taps: the "allStaff" item opens staff scope, and any
			// other id is passed on as a class user id.
			mAdapter.setOnAccessibleItemClickListener(new AbstractSectionSelectAdapter.OnAccessibleItemClickListener() {

				@Override
				public void onItemClicked(View view, AbstractSectionSelectAdapter.Item item, int position) {
					if (item.getId().equals("allStaff")) {
						chooseStaff();
					} else {
						chooseClassMembers(item.getId());
					}
				}
			});
			break;
		case TYPE_SCOPE_CLASS:
			mAdapter = new ForumAddMemberAdapterClassScope(this, mClassUserId);
			break;
		case TYPE_SCOPE_STAFF:
			mAdapter = new ForumAddMembersAdapterStaff(this);
			break;
		default:
			finish();
			return;
		}

		// 初始化选中的联系人
		if (mType == TYPE_SCOPE_SCHOOL) {
			// School scope seeds from the full map; other scopes seed one list under mClassUserId,
			// which is "allStaff" in staff scope.
			@SuppressWarnings("unchecked")
			Map<String, List<String>> extraSelectedMap = (Map<String, List<String>>) extras.getSerializable(EXTRA_SELECTED_MAP);
			mAdapter.setSelection(extraSelectedMap);
		} else {
			List<String> extraSelectedList = extras.getStringArrayList(EXTRA_SELECTED_LIST);
			mAdapter.setSelection(mClassUserId, extraSelectedList);
		}

		mListView.setAdapter(mAdapter);
		// Loading is asynchronous; the list is filled only when mOnDataLoaded builds the sections.
		loadListData();
	}

	/**
	 * Class scope shows the class name from ClassDao and falls back to the generic title when no
	 * class matches.
	 */
	private String getTitleText() {
		String ret = null;
		switch (mType) {
		case TYPE_SCOPE_SCHOOL: {
			ret = getString(R.string.forum_members_add_title);
			break;
		}
		case TYPE_SCOPE_CLASS: {
			ClassEntity cls = ClassDao.getClassByUserId(mClassUserId);
			if (cls != null) {
				ret = cls.name;
			} else {
				ret = getString(R.string.forum_members_add_title);
			}
			break;
		}
		case TYPE_SCOPE_STAFF: {
			ret = getString(R.string.forum_members_add_all_staffs);
			break;
		}
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FORUM_ADD_MEMBER:
			// A child left with back or cancel reports RESULT_CANCELED, so only answers from its
			// OK button are merged.
			if (resultCode != RESULT_CANCELED && data != null) {
				Bundle bundle = data.getExtras();
				String clsUserId = bundle.getString(EXTRA_CLASS_USER_ID);
				List<String> selectedUserIds = bundle.getStringArrayList(EXTRA_SELECTED_LIST);
				boolean selectedAll = bundle.getBoolean(EXTRA_FLAG, false);
				// When the child reports all selected, its ids are dropped before merging; for
				// example ["u1","u2"] with the flag true is passed on as an empty list for that
				// class key.
				if (selectedUserIds != null && selectedAll) {
					// 如果全选，那么就不记录其他的数据了
					selectedUserIds.clear();
				}
				mAdapter.setSelection(clsUserId, selectedUserIds);
				// Redraws so the school list shows the merged picks.
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	private void chooseClassMembers(String classUserId) {
		Intent intent = new Intent(this, ForumAddMembersActivity.class);
		intent.putExtra(EXTRA_TYPE, TYPE_SCOPE_CLASS);
		intent.putExtra(EXTRA_CLASS_USER_ID, classUserId);
		intent.putExtra(EXTRA_STRING, mForumId);
		intent.putExtra(EXTRA_FLAG, mIsUploadWhenDone);
		// Hands the child this class's current picks so it opens with them already ticked.
		intent.putStringArrayListExtra(ForumAddMembersActivity.EXTRA_SELECTED_LIST, (ArrayList<String>) mAdapter.getSelected().get(classUserId));
		startActivityForResult(intent, REQUEST_FORUM_ADD_MEMBER);
	}

	private void chooseStaff() {
		Intent intent = new Intent(this, ForumAddMembersActivity.class);
		intent.putExtra(EXTRA_TYPE, TYPE_SCOPE_STAFF);
		intent.putExtra(EXTRA_STRING, mForumId);
		intent.putExtra(EXTRA_FLAG, mIsUploadWhenDone);
		intent.putStringArrayListExtra(ForumAddMembersActivity.EXTRA_SELECTED_LIST,
				(ArrayList<String>) mAdapter.getSelected().get("allStaff"));
		startActivityForResult(intent, REQUEST_FORUM_ADD_MEMBER);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Only school scope builds a JSON body; done() calls this only in that scope, and other types
	 * yield null.
	 */
	private JSONObject buildJSONResult() {
		switch (mType) {
		case TYPE_SCOPE_CLASS:
			break;
		case TYPE_SCOPE_SCHOOL:
			return ForumMembersProtocol.buildDataParamsFromMap(mAdapter.getSelected());
		}
		return null;
	}

	private void uploadResult(JSONObject obj) {
		// Sends the selection as a JSON string for mForumId.
		final ForumMembersProtocol protocol = ForumMembersProtocol.getAddMemberProtocol(mForumId, obj.toString());
		TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int result, HztException e) {
				closeLoadingLayer();
				// Result 0 returns the protocol's result count under EXTRA_INT and closes; 404,
				// 403 and 400 show a toast and leave the screen open for another try; other codes
				// go to onException.
				if (result == 0) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_INT, protocol.getResultCount());
					setResult(RESULT_OK, intent);
					finish();
				} else if (result == 404) {
					activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
				} else if (result == 403) {
					activityToast.show(R.string.forum_error_permission_denied, Toast.LENGTH_SHORT);
				} else if (result == 400) {
					activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
				} else {
					onException(result, e, -1);
				}
			}
		});
		// Shown right after queuing and closed in onComplete for every result.
		showLoadingLayer();
	}

	private void done() {
		if (mType == TYPE_SCOPE_SCHOOL) {
			if (mIsUploadWhenDone) {
				JSONObject obj = buildJSONResult();
				// If the protocol builds no body, nothing is sent and the screen stays open.
				if (obj != null) {
					uploadResult(obj);
				}
			} else {
				Intent intent = new Intent();
				// Without upload the caller receives the whole map and decides what to do with it.
				intent.putExtra(EXTRA_SELECTED_MAP, (Serializable) mAdapter.getSelected());
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (mType == TYPE_SCOPE_CLASS || mType == TYPE_SCOPE_STAFF) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CLASS_USER_ID, mClassUserId);
			List<String> selectedList = mAdapter.getSelected().get(mClassUserId);
			// An empty or absent selection adds no list extra, so the parent reads null for it.
			if (selectedList != null && selectedList.size() > 0) {

				// Works on a copy so removing entries leaves the adapter's own list untouched.
				ArrayList<String> filteredList = new ArrayList<String>(selectedList);
				// Drops the "all_parents" and "all_teachers" entries so only the other ids go
				// back.
				filteredList.remove("all_parents");
				filteredList.remove("all_teachers");
				intent.putStringArrayListExtra(EXTRA_SELECTED_LIST, filteredList);
			}
			// Tells the parent whether everything was picked; the parent then discards the list.
			intent.putExtra(EXTRA_FLAG, mAdapter.isSelectedAll());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			onBackPressed();
		}
	}

	/**
	 * School scope loads the current school's classes; class and staff scope load users; both end
	 * in mOnDataLoaded.
	 */
	private void loadListData() {
		if (mType == TYPE_SCOPE_SCHOOL) {
			fetchClasses();
		} else if (mType == TYPE_SCOPE_CLASS || mType == TYPE_SCOPE_STAFF) {
			fetchClassUsers();
		} else {
			finish();
		}
	}

	private void fetchClasses() {
		TaskUtil.executeProtocol(ClassProtocol.getFetchClassBySchoolProtocol(AccountDao.getCurrentSchoolId()), mOnDataLoaded);
		showLoadingLayer();
	}

	private void fetchClassUsers() {
		// Both protocols run in sequence inside one task, so mOnDataLoaded fires once after all of
		// them finish.
		TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				// Staff scope ("allStaff" names no class) fetches the staff alone. If no class
				// matches mClassUserId otherwise, neither protocol runs. mOnDataLoaded still
				// fires and builds sections.
				ClassEntity ce = ClassDao.getClassByUserId(mClassUserId);
				if (ce != null) {
					UserProtocol.getSchoolStaffProtocol().execute();
					StudentProtocol.getFetchAllProtocol(ce.id).execute();
				} else if (mType == TYPE_SCOPE_STAFF) {
					UserProtocol.getSchoolStaffProtocol().execute();
				}
			}
		}, mOnDataLoaded);
		showLoadingLayer();
	}

	/**
	 * Shared by both loads and reads neither result nor e, so even a failed fetch leads to
	 * buildSections and may simply show the empty text.
	 */
	private TaskUtil.ProtocolCompletion mOnDataLoaded = new TaskUtil.ProtocolCompletion() {

		@Override
		public void onComplete(int result, HztException e) {
			closeLoadingLayer();
			// The number of sections built decides between showing the list and the empty text.
			int count = mAdapter.buildSections();
			if (count > 0) {
				mEmptyText.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			} else {
				// show empty view
				mEmptyText.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		}
	};

}
