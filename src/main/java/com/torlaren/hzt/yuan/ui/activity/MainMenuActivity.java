/*
 * Shows the main menu for the current profile: a title area with name, number and icon, a security
 * notice icon, shortcut icons and a grid of menu items, most of which open another screen.
 * onCreate binds the views and listeners, and onResume reloads the profile, title, class list and
 * unread counts. The class list mClasses is shared state, filled from ClassDao locally or after a
 * network fetch. selectClassAndGo, handleMedalItem and startManagerClassIconAndCover read it to
 * decide which class a launched screen works on. Grid clicks go through startActivityEntry, which
 * either starts a screen or opens a sub-menu picker whose clicks loop back into
 * startActivityEntry.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.ClassDao;
import com.torlaren.hzt.yuan.dao.DictionaryDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.dao.SchoolDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.entity.ClassEntity;
import com.torlaren.hzt.yuan.entity.Profile;
import com.torlaren.hzt.yuan.entity.PushNotification;
import com.torlaren.hzt.yuan.entity.School;
import com.torlaren.hzt.yuan.entity.User;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ClassProtocol;
import com.torlaren.hzt.yuan.protocol.UnreadProtocol;
import com.torlaren.hzt.yuan.system.ImageLoader;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.adapter.MenuItemAdapter;
import com.torlaren.hzt.yuan.ui.emotion.EmotionManager;
import com.torlaren.hzt.yuan.ui.grid_item.MenuGridItem;
import com.torlaren.hzt.yuan.ui.widget.GridMenuPicker;
import com.torlaren.hzt.yuan.util.ConnectivityUtil;
import com.torlaren.hzt.yuan.util.LogUtils;

import java.util.Arrays;
import java.util.List;

public class MainMenuActivity extends BaseActivity {

	private static final String TAG = MainMenuActivity.class.getSimpleName();

	/**
	 * Key under which menuStatus is saved and restored; in this class menuStatus is written only
	 * by its initializer and by onRestoreInstanceState.
	 */
	private static final String EXTRA_KEY_CURRENT_MENU_STATUS = "com.torlaren.hzt.menu.status";
	private static final int STATUS_MAIN = 1;

	private TextView mMainMenuTitleText;
	private TextView mMainMenuTitleNumber;
	private ImageView mTitleIcon;

	private ImageView mSecurityIcon;

	private LinearLayout ll_menu_desc;

	private MenuItemAdapter mAdapter;
	private GridView mGrid_MenuItems;

	private GridMenuPicker mGridSubPicker;

	/**
	 * Holds the school's classes when the profile manages a school, otherwise the user's own
	 * classes; when it is null or empty, the class selectors fall back to the profile's chargeOf
	 * list.
	 */
	private List<ClassEntity> mClasses;
	private Profile mProfile;
	private int menuStatus = STATUS_MAIN;

	/**
	 * Set true only by a successful school class fetch, which lets prepareData read locally
	 * instead of fetching again; the non-school branch of getClasses never sets it.
	 */
	private boolean isLoadFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_activity);
		// All view binding is skipped when mInitViewFail is set, so the view fields and mAdapter
		// stay null in that case.
		if (!mInitViewFail) {
			curTitlePicId = R.drawable.ic_menu;

			mProfile = ProfileDao.getCurrent();
			// Without a current profile the menu cannot be built, so a generic error is shown and
			// the screen closes with the slide animation from the finish override.
			if (mProfile == null) {
				Toast.makeText(HztApp.context, R.string.err_generic_error_message, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				mMainMenuTitleText = (TextView) findViewById(R.id.menu_title_name);
				mMainMenuTitleNumber = (TextView) findViewById(R.id.menu_title_number);

				mTitleIcon = (ImageView) findViewById(R.id.menu_title_user_icon);
				mTitleIcon.setOnClickListener(new UserIconOnClickListener());

				mSecurityIcon = (ImageView) findViewById(R.id.se_qu_enable);

				ll_menu_desc = (LinearLayout) findViewById(R.id.ll_menu_desc);
				ll_menu_desc.setOnClickListener(new UserIconOnClickListener());

				View iv = findViewById(R.id.menu_icon_setting);
				iv.setOnClickListener(new SettingOnClickListener());
				iv = findViewById(R.id.menu_icon_account);
				iv.setOnClickListener(new AccountManageOnClickListener());
				iv = findViewById(R.id.menu_icon_notify);
				iv.setOnClickListener(new NotifyOnClickListener());

				// Loads classes from the local store right away, before any network fetch; this
				// needs mProfile, which is known to be non-null here.
				getLocalClasses();

				mGrid_MenuItems = (GridView) findViewById(R.id.gv_mainmenu);
				mAdapter = new MenuItemAdapter(false);
				mGrid_MenuItems.setAdapter(mAdapter);
				mGrid_MenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						MenuGridItem menuItem = mAdapter.getItem(position);
						// A null item from the adapter is ignored rather than dispatched.
						if (menuItem != null) {
							startActivityEntry(menuItem);
						}
					}

				});
				// The sub-menu picker opened by showSubMenu; onBackPressed closes it before
				// leaving the screen.
				mGridSubPicker = (GridMenuPicker) findViewById(R.id.gv_submenu);
			}
		}
	}

	private void setTitleArea() {
		// Needs a non-null mProfile; callers only reach this after the profile check in onResume.
		EmotionManager.dealContent(mMainMenuTitleText, mProfile.getFullName());
		mMainMenuTitleNumber.setText(mProfile.doudouNo);
		ImageLoader.loadUserIcon(mTitleIcon, this, mProfile.icon, mProfile.gender);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The profile is read again on every resume, so the title and security icon follow the
		// stored profile rather than the copy taken in onCreate.
		mProfile = ProfileDao.getCurrent();
		if (mProfile == null) {
			LogUtils.e("Can't get user's profile, exiting!");
			finish();
		} else {
			setTitleArea();

			prepareData();

			// mAdapter is null when view initialisation failed in onCreate.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			refreshMessageUnread();

			setSecurityNoticeIcon();
		}
	}

	private void setSecurityNoticeIcon() {
		// The notice icon is hidden only when questionsEnabled equals 1; any other value, 0
		// included, shows it.
		if (mProfile != null && mProfile.questionsEnabled==1) {
			mSecurityIcon.setVisibility(View.GONE);
		} else {
			mSecurityIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open sub-menu first and leaves the activity only when no sub-menu is
		// showing.
		if (mGridSubPicker.isOpened()) {
			mGridSubPicker.close();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_KEY_CURRENT_MENU_STATUS, menuStatus);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getInt returns 0 when the key is absent, which is not STATUS_MAIN.
		menuStatus = savedInstanceState.getInt(EXTRA_KEY_CURRENT_MENU_STATUS);
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit plays the slide animation, including the error exits in onCreate and
		// onResume.
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	private void startActivityEntry(MenuGridItem menuItem) {
		if (menuItem != null) {
			// Dispatches on the item type. Multi types open a sub-menu, and the credit sub types
			// map to flags: my credits 3, teacher 1, class 2, parents 4. Types with no case do
			// nothing.
			MenuGridItem.MenuItemType type = menuItem.mMenuType;
			switch (type) {
			case HOME:
				startHomeTimelineActivity();
				break;
			case SCHOOL_MANAGE:
				startSchoolManageActivity();
				break;
			case NOTIFY:
				startNoticeTimelineActivity();
				break;
			case SECRETARY:
				String userId = AccountDao.secretaryId;
				// The service note count is cleared before the timeline opens, so it is reset even
				// when secretaryId is null and nothing is started.
				DictionaryDao.setServiceNoteCount(0);
				startUserTimelineActivity(userId);
				break;
			case MEDAL:
				handleMedalItem();
				break;
			case FAVORITE:
				startFavoriteTimelineActivity();
				break;
			case COMMU_SUB_CHAT:
				startConversationActivity();
				break;
			case COMMU_SUB_FORUM:
				startForumListActivity();
				break;
			case POINT_MULTI:
				showSubMenu(menuItem);
				break;
			case POINT_MY_SUB:
				startCreditsActivity(3);
				break;
			case POINT_TEACHER_SUB:
				startCreditsActivity(1);
				break;
			case POINT_CLASS_SUB:
				startCreditsActivity(2);
				break;
			case POINT_Parents_SUB:
				startParentCredits(4);
				break;
			case DAILY_CHECK_SUB_IN:
				startCheckInActivity();
				break;
			case DAILY_CHECK_SUB_OUT:
				startCheckOutActivity();
				break;
			case DAILY_CHECK_SUB_HEALTH:
				startCheckHealthActivity();
				break;
			case COMMU_MULTI:
				showSubMenu(menuItem);
				break;
			case DAILY_CHECK_MULTI:
				// Master, admin and form-master profiles skip the check sub-menu and go straight
				// to the daily check history.
				if (mProfile.isMaster() || mProfile.isAdmin() || mProfile.isFormMaster()) {
					startDailyCheckHistoryActivity();
				} else {
					showSubMenu(menuItem);
				}
				break;
			case CLASS_MANAGER:
				startManagerClassIconAndCover();
				break;
			default:
				break;
			}
		}
	}

	private void startParentCredits(int flag) {
		Intent intent = new Intent(this, ParentsCreditsActivity.class);
		// Flag 4 from the parents credit item; the chosen class id is added under EXTRA_STRING by
		// selectClassAndGo.
		intent.putExtra(EXTRA_FLAG, flag);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		selectClassAndGo(intent, EXTRA_STRING, true);

	}

	private void startManagerClassIconAndCover() {
		// Needs a non-empty local class list. Otherwise the toast text depends on whether the
		// network is available.
		if (mClasses != null && mClasses.size() > 0) {
			Intent intent = new Intent(this, TeacherClassManageActivity.class);
			startActivity(intent);
		} else {

			if (!ConnectivityUtil.isNetworkAvailable()) {
				activityToast.show(getString(R.string.view_parent_active_get_failed),
						Toast.LENGTH_LONG);
			} else {
				activityToast.show(getString(R.string.menu_toast_none_manage_class),
						Toast.LENGTH_LONG);
			}

		}

	}

	private void startDailyCheckHistoryActivity() {
		Intent intent = new Intent(this, DailyCheckHistoryActivity.class);
		// EXTRA_TYPE is 0 for the history screen, 1 for check-in and 2 for check-out.
		intent.putExtra(EXTRA_TYPE, 0);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		selectClassAndGo(intent, EXTRA_STRING, true);
	}

	private void startCheckInActivity() {
		Intent intent = new Intent(this, CheckInOutActivity.class);
		intent.putExtra(EXTRA_TYPE, 1);
		selectClassAndGo(intent, EXTRA_STRING, true);
	}

	private void startCheckOutActivity() {
		Intent intent = new Intent(this, CheckInOutActivity.class);
		intent.putExtra(EXTRA_TYPE, 2);
		selectClassAndGo(intent, EXTRA_STRING, true);
	}

	private void startCheckHealthActivity() {
		Intent intent = new Intent(this, HealthCheckActivity.class);
		selectClassAndGo(intent, EXTRA_STRING, true);
	}

	/**
	 * @param needClassId
	 *            true : intent gets the class id; false : intent gets the class user id
	 */
	private void selectClassAndGo(Intent intent, String classIdExtra, boolean needClassId) {
		// Builds parallel arrays of labels and ids, taken from mClasses first and otherwise from
		// the profile's chargeOf list. Zero entries show a toast, one entry launches directly and
		// two or more show a picker dialog.
		String[] dialogItems = null;
		String[] ids = null;
		int count = 0;
		if (mClasses != null && mClasses.size() > 0) {
			count = mClasses.size();
			if (count > 0) {
				dialogItems = new String[count];
				ids = new String[count];
				ClassEntity ce;
				for (int i = 0; i < count; i++) {
					ce = mClasses.get(i);
					if (needClassId) {
						ids[i] = ce.id;
						dialogItems[i] = ce.name;
					} else {
						// With needClassId false, both the label and the id come from the user
						// record looked up by the class's userId.
						User user = UserDao.getUserByID(ce.userId);
						dialogItems[i] = user.getFullName();
						ids[i] = user.id;
					}
				}
			}
		} else if (mProfile.hasChargeOf()) {
			count = mProfile.chargeOf.size();
			if (count > 0) {
				dialogItems = new String[count];
				ids = new String[count];
				// Classes with no local record are left out of the list.
				int found = 0;
				for (int i = 0; i < count; i++) {
					String classUserId = mProfile.chargeOf.get(i);
					if (needClassId) {
						ClassEntity classEntity = ClassDao.getClassByUserId(classUserId);
						if (classEntity != null) {
							dialogItems[found] = classEntity.name;
							ids[found++] = classEntity.id;
						}
					} else {
						User user = UserDao.getUserByID(classUserId);
						dialogItems[found] = user.getFullName();
						ids[found++] = user.id;
					}
				}
				// Example: chargeOf holds 3 ids and one has no local class, so found is 2. The
				// dialog lists 2 labels, and a click on index 0 or 1 reads ids[0] or ids[1], so
				// the untrimmed tail of ids is never read.
				count = found;
				dialogItems = Arrays.copyOf(dialogItems, count);
			}
		} else {
			activityToast.show(R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT);
			return;
		}

		// Reached when every chargeOf entry was filtered out.
		if (count == 0) {
			activityToast.show(R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT);

		} else if (count == 1) {
			// With one class no dialog is shown and its id goes straight into the intent.
			intent.putExtra(classIdExtra, ids[0]);
			startActivity(intent);

		} else {
			// The same intent object is filled and started from the dialog callback, so it must
			// not be reused by the caller after this returns.
			final String[] finalIds = ids;
			if (dialogItems != null) {
				showListDialog(dialogItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						intent.putExtra(classIdExtra, finalIds[which]);
						startActivity(intent);
					}
				});
			}
		}
	}

	private void handleMedalItem() {
		// Master profiles get no medal action; only other profiles build the class list below.
		if (mProfile.isMaster()) {
			// do nothing now.
		} else {
			int count = 0;
			String[] dialogItems = null;
			String[] userIds = null;
			if (mClasses != null && mClasses.size() > 0) {
				count = mClasses.size();
				if (count > 0) {
					dialogItems = new String[count];
					userIds = new String[count];
					for (int i = 0; i < count; i++) {
						// The value passed on is the id of the user record found by the class's
						// userId, and issueMedals sends it under EXTRA_CLASS_USER_ID.
						String classId = mClasses.get(i).userId;
						User user = UserDao.getUserByID(classId);
						dialogItems[i] = user.getFullName();
						userIds[i] = user.id;
					}
				}
			} else if (mProfile.chargeOf != null && mProfile.chargeOf.size() > 0) {
				count = mProfile.chargeOf.size();
				if (count > 0) {
					dialogItems = new String[count];
					userIds = new String[count];
					// Classes with no local record are left out of the list.
					int found = 0;
					for (int i = 0; i < count; i++) {
						String classId = mProfile.chargeOf.get(i);
						User user = UserDao.getUserByID(classId);
						if (user != null) {
							// Labels here use user.name, while the mClasses branch above uses
							// getFullName.
							dialogItems[found] = user.name;
							userIds[found++] = user.id;
						}
					}
					count = found;
					dialogItems = Arrays.copyOf(dialogItems, count);
				}
			} else {
				activityToast.show(R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT);
				return;
			}

			if (count == 0) {
				activityToast.show(R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT);
			} else if (count == 1) {
				issueMedals(userIds[0]);
			} else {
				final String[] ids = userIds;
				if (dialogItems != null) {
					showListDialog(dialogItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The class list is reloaded from the local store when a class is
							// picked, and medals are issued only if that load returns a non-null
							// list.
							getLocalClasses();
							if (mClasses != null) {
								issueMedals(ids[which]);
							}
						}
					});
				}
			}
		}
	}

	private void startHomeTimelineActivity() {
		Intent intent = new Intent(this, HomeTimelineActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing home timeline instance forward instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Every launched screen receives the current title and curTitlePicId, which onCreate sets
		// to the menu icon.
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	private void startSchoolManageActivity() {
		Intent intent = new Intent(this, SchoolManageActivity.class);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	private void startConversationActivity() {
		Intent intent = new Intent(this, ChatListActivity.class);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	private void startForumListActivity() {
		Intent intent = new Intent(this, ForumListActivity.class);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	private void startUserTimelineActivity(String userId) {
		if (userId != null) {
			Intent intent = new Intent(this, UserTimelineActivity.class);
			intent.putExtra(EXTRA_STRING, userId);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
		}
	}

	private void startNoticeTimelineActivity() {
		Intent it = new Intent(this, UserTimelineActivity.class);
		Profile pf = ProfileDao.getCurrent();
		// The post unread count is cleared before the school lookup, so it resets even when no
		// school is found and nothing opens.
		DictionaryDao.setPostUnreadCount(0);
		if (pf.getCurrentSchoolId() != null) {
			School school = SchoolDao.getSchoolByID(pf.getCurrentSchoolId());
			if (school != null) {
				it.putExtra(EXTRA_STRING, school.userId);
				// EXTRA_INT 5 selects the notice timeline for the school's user id; the favorites
				// launcher passes 12 with the profile id instead.
				it.putExtra(EXTRA_INT, 5);
				startActivityWithTitle(it, curTitle, curTitlePicId);
			}
		}
	}

	private void showSubMenu(MenuGridItem item) {
		// Two or more sub items open the picker, exactly one launches that item directly, and zero
		// does nothing.
		if (item.getSubItemCount() > 1) {
			mGridSubPicker.setItems(item.getSubItemAsArray());
			mGridSubPicker.setItemOnClickListener(new MenuItemOnClickListener());
			mGridSubPicker.open();
		} else if (item.getSubItemCount() == 1) {
			startActivityEntry(item.getSubItemAt(0));
		}
	}

	private void startFavoriteTimelineActivity() {
		Intent intent = new Intent(this, UserTimelineActivity.class);
		intent.putExtra(EXTRA_STRING, mProfile.id);
		intent.putExtra(EXTRA_INT, 12);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	private void startCreditsActivity(int flag) {
		// Flag 3 opens the details screen for the user's own profile with EXTRA_FLAG 1. Flags 1
		// and 2 pass straight through to CreditsActivity, and any other flag starts nothing but
		// still plays the animation.
		if (flag == 3) {
			Intent intent = new Intent(this, CreditsDetailsActivity.class);
			intent.putExtra(EXTRA_FLAG, 1);
			intent.putExtra(EXTRA_STRING, mProfile.id);
			startActivityWithTitle(intent, curTitle, curTitlePicId);

		} else if (flag == 2) {
			Intent intent = new Intent(this, CreditsActivity.class);
			intent.putExtra(EXTRA_FLAG, flag);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
		} else if (flag == 1) {
			Intent intent = new Intent(this, CreditsActivity.class);
			intent.putExtra(EXTRA_FLAG, flag);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
		}

		overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
	}

	private void issueMedals(String classId) {
		Intent intent = new Intent(this, StudentSelectActivity.class);
		intent.putExtra(EXTRA_CLASS_USER_ID, classId);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
	}

	/**
	 * Used by both the title icon and the description area, so either opens the home timeline.
	 */
	private class UserIconOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startHomeTimelineActivity();
		}
	}

	private class NotifyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent it = new Intent(MainMenuActivity.this, ActivityActivity.class);
			startActivityWithTitle(it, curTitle, curTitlePicId);
		}
	}

	private class AccountManageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent it = new Intent(MainMenuActivity.this, AccountManageActivity.class);
			startActivityWithTitle(it, curTitle, curTitlePicId);
		}
	}

	private class SettingOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainMenuActivity.this, SettingActivity.class);
			startActivityWithTitle(intent, curTitle, curTitlePicId);
			overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
		}
	}

	private class MenuItemOnClickListener implements GridMenuPicker.MenuItemOnClickListener {
		@Override
		public void onClick(GridMenuPicker menu, Object item, int position) {
			// The picker is closed before dispatch so it is not left open behind the launched
			// screen; a multi sub item can still reopen it with its own items.
			mGridSubPicker.close();
			startActivityEntry((MenuGridItem) item);
		}
	}

	private void showListDialog(String[] items, DialogInterface.OnClickListener onClickListener) {
		// The click index matches the position in items, and the cancel button dismisses without a
		// callback.
		new AlertDialog.Builder(this).setAdapter(
				new ArrayAdapter<String>(this, R.layout.common_string_menu_item, R.id.menu_item_text, items),
				onClickListener).setNegativeButton(getString(R.string.common_cancel), null).show();
	}

	private void prepareData() {
		// After a successful school fetch, later resumes read locally; otherwise every resume
		// fetches again.
		if (isLoadFinished) {
			getLocalClasses();
		} else {
			getClasses();
		}
	}

	private void getLocalClasses() {
		if (mProfile.isManagingSchool()) {
			mClasses = ClassDao.getSchoolClasses(true);
		} else {
			mClasses = ClassDao.getMyClasses(true);
		}
	}

	private void getClasses() {
		if (mProfile.isManagingSchool()) {
			// The local list is used right away and replaced when the fetch succeeds; a failure
			// keeps the local list and clears the flag so the next resume fetches again.
			mClasses = ClassDao.getSchoolClasses(true);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
					ClassProtocol.getFetchClassBySchoolProtocol(mProfile.getCurrentSchoolId()),
					new TaskUtil.ProtocolCompletion() {
						@Override
						public void onComplete(int code, HztException exception) {
							if (code == 0) {
								mClasses = ClassDao.getSchoolClasses(true);
								isLoadFinished = true;
							} else {
								isLoadFinished = false;
								onException(code, exception, -1);
							}
						}
					});
			// The fetch thread is handed to the base activity through registerThread.
			registerThread(thread);
		} else {
			// This branch keeps the list from the last local load until the fetch finishes, then
			// reloads from the local store whether it succeeded or failed.
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(ClassProtocol.getFetchMyClassProtocol(),
					new TaskUtil.ProtocolCompletion() {
						@Override
						public void onComplete(int code, HztException exception) {
							if (code == 0) {
								mClasses = ClassDao.getMyClasses(true);
							} else {
								mClasses = ClassDao.getMyClasses(true);
								onException(code, exception, -1);
							}
						}
					});
			registerThread(thread);
		}
	}

	private void refreshMessageUnread() {
		registerThread(TaskUtil.executeProtocol(new UnreadProtocol(), new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					// The grid is redrawn only after the unread fetch succeeds; failures go to the
					// base exception handler.
					mAdapter.notifyDataSetChanged();
				} else {
					onException(code, exception, -1);
				}
			}
		}));
	}

	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		boolean result = false;
		// Only a push with a non-empty chatId or topicId triggers an unread refresh and a true
		// result; any other push returns false.
		if ((push.chatId != null && push.chatId.length() > 0)
				|| (push.topicId != null && push.topicId.length() > 0)) {
			refreshMessageUnread();

			result = true;
		}
		return result;
	}

}
