/*
 * Screen for recording a daily health check for each student of one class, picked by the class id
 * passed in the intent. On each resume, and whenever a connectivity broadcast reports a
 * connection, a background task fetches check-in status and health checks. If the network fails it
 * falls back to empty lists, then builds adapter items from the locally stored, sorted students.
 * The completion callback pushes those items into the adapter and recomputes the three status
 * counters. Health-type changes and detail edits made through a separate editor activity set the
 * modified flag, which guards leaving the screen. The confirm action sends the whole list with one
 * protocol call.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ClassDao;
import com.torlaren.hzt.yuan.dao.StudentDao;
import com.torlaren.hzt.yuan.entity.ClassEntity;
import com.torlaren.hzt.yuan.entity.HealthCheck;
import com.torlaren.hzt.yuan.entity.Student;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.exception.HztNetworkException;
import com.torlaren.hzt.yuan.protocol.DailyCheckProtocol;
import com.torlaren.hzt.yuan.protocol.StudentProtocol;
import com.torlaren.hzt.yuan.task.AbstractTask;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.adapter.HealthCheckAdapter;
import com.torlaren.hzt.yuan.util.LogUtils;
import com.torlaren.hzt.yuan.util.ToastTextUtil;
import com.torlaren.hzt.yuan.views.LettersSelectionBar;
import com.torlaren.hzt.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HealthCheckActivity extends BaseActivity implements LettersSelectionBar.OnLetterSelectedListener {
	/**
	 * Bundle keys for state that survives recreation; the key named as an index actually stores
	 * the user id of the row being edited.
	 */
	private static final String SAVED_BUNDLE_EDITING_INDEX = "com.torlaren.hzt.health_check_activity.editing_index";
	private static final String SAVED_BUNDLE_EDITING_POSITION = "com.torlaren.hzt.health_check_activity.editing_position";
	private static final String SAVED_BUNDLE_HEALTH_CHECK_LIST = "com.torlaren.hzt.health_check_activity.health_check_list";
	private static final String SAVED_BUNDLE_HEALTH_CHECK_MODIFIED = "com.torlaren.hzt.health_check_activity.health_check_modified";
	
	/**
	 * Static, so shared by every instance; it serialises the load task's list building with
	 * updateUI reading the built items.
	 */
	private static final Object LOCK = new Object();

	private String mClassId;
	private String mClassName;
    
    private TitleActionBar mTitleActionBar;
    
    private TextView mTextDesc;
	private TextView mTextEmpty;
	private ListView mListView;
	private HealthCheckAdapter mAdapter;
    
	private LettersSelectionBar letterIndexBar;
	private int toastLetterMarginLeft;
	private TextView toastTv;
	
	/**
	 * Set when a network call inside the load task threw HztNetworkException and an empty list was
	 * used instead; it disables submit and switches the description to the load-failure text.
	 */
	private boolean isLoadedFromLocal = false;
	/**
	 * Counters for health types 0, 1 and 2, filled from the adapter on refresh and adjusted one
	 * step at a time by onItemHealthChanged.
	 */
	private int[] mCounts = new int[] { 0, 0, 0 };
	private boolean modified = false;
	/**
	 * Position to scroll back to after editing a detail; -1 means none.
	 */
	private int mEditingPosition = -1;
	private String mEditingUserId = null;

	private final List<Student> mStudents = new ArrayList<Student>();
	/**
	 * Null means health checks still need fetching; the load task skips the fetch while this is
	 * non-null, so edits kept here or restored from the bundle survive a reload.
	 */
	private List<HealthCheck> mHealthCheckList = null;
	/**
	 * Null means check-in status still needs fetching; once fetched it is reused by later loads
	 * unless the fallback flag is set.
	 */
	private List<String> mCheckedInIds = null;
	/**
	 * Built on the task thread and consumed by updateUI, both under LOCK.
	 */
	private List<HealthCheckAdapter.HealthCheckItem> mAdapterItemsTemp = null;
	
    private final NetworkStateListener mListener = new NetworkStateListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_check_activity);
        
    	if (mInitViewFail) {
			return;
		}
    	
    	mClassId = getIntent().getStringExtra(EXTRA_STRING);
        modified = false;
        if (savedInstanceState != null) {
			mClassId = savedInstanceState.getString(EXTRA_STRING);
			// A restored list is kept by the next load instead of being refetched, and it also
			// suppresses the progress bar in loadStudents.
			mHealthCheckList = (List<HealthCheck>) savedInstanceState.getSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST);
			modified = savedInstanceState.getBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, false);
			mEditingPosition = savedInstanceState.getInt(SAVED_BUNDLE_EDITING_POSITION, -1);
			mEditingUserId = savedInstanceState.getString(SAVED_BUNDLE_EDITING_INDEX);
		}
        
        // A missing or empty id ends the screen with a toast; an id with no stored class still
        // proceeds, showing an empty class name.
        if (mClassId != null && mClassId.length() > 0) {
        	ClassEntity cls = ClassDao.getClassById(mClassId);
        	if (cls != null) {
        		mClassName = cls.name;
        	} else {
        		mClassName = "";
        	}
        } else {
        	Toast.makeText(this, getString(R.string.check_health_error_no_class_specified), Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        
        curTitle = getString(R.string.check_health_title);
        mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBar(1, null,
                R.drawable.ic_menu, curTitle, 0, getString(R.string.check_health_done), 0);
        mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
				switch (clicked) {
				case LEFT:
					onBackPressed();
					break;
				case RIGHT:
					// The right title button opens the submit confirmation.
					confirmSubmit();
					break;
				default:
					break;
				}

			}
		});

        mTextDesc = (TextView) findViewById(R.id.health_check_desc);
        mTextDesc.setText(R.string.check_health_loading);
        
        mTextEmpty = (TextView) findViewById(R.id.health_check_no_item);
        mListView = (ListView) findViewById(R.id.health_check_list);
        mAdapter = new HealthCheckAdapter(this);
        mListView.setAdapter(mAdapter);
        
        letterIndexBar = (LettersSelectionBar) findViewById(R.id.people_select_bar);
        letterIndexBar.setOnLetterSelectedListener(this);
        letterIndexBar.setBarTextColor(Color.BLACK);
        toastTv = (TextView) findViewById(R.id.toastLetter);
        initToastLetter();
        setToastLetterParas();
    }
    
    /** 读取字母的左边界栏宽度*/
	private void initToastLetter() {
		toastLetterMarginLeft = ToastTextUtil.getToastTextLeftMargin();
	}
	
	private void setToastLetterParas() {
		toastTv.setTextSize(30);
		toastTv.setTypeface(Typeface.DEFAULT_BOLD);
		toastTv.setTextColor(Color.BLACK);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Registered here and unregistered in onPause, so reloads triggered by the network happen
        // only while the screen is in the foreground.
        registerReceiver(mListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs on every resume, including the return from the detail editor; unchanged lists are
        // not refetched (see LoadStudentTask).
        loadStudents();
    }

    @Override 
    public void onPause() {
        try {
            // Unregistering a receiver that is not registered throws, so the failure is only
            // logged.
            unregisterReceiver(mListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_STRING, mClassId);
        outState.putSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST, (Serializable) mHealthCheckList);
        outState.putBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, modified);
        // The editing entries are written only when set, and the reads fall back to -1 and null.
        if (mEditingPosition != -1) {
			outState.putInt(SAVED_BUNDLE_EDITING_POSITION, mEditingPosition);
		}
        if (mEditingUserId != null) {
			outState.putString(SAVED_BUNDLE_EDITING_INDEX, mEditingUserId);
		}
    }
    
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Same restoration as in onCreate; this runs after onCreate and before onResume, so the
        // load started in onResume sees these values.
        mClassId = savedInstanceState.getString(EXTRA_STRING);
        mHealthCheckList = (List<HealthCheck>) savedInstanceState.getSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST);
        modified = savedInstanceState.getBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, false);
        mEditingPosition = savedInstanceState.getInt(SAVED_BUNDLE_EDITING_POSITION, -1);
        mEditingUserId = savedInstanceState.getString(SAVED_BUNDLE_EDITING_INDEX);
    }
	
	@Override
	public void onBackPressed() {
		// Unsaved health changes ask for confirmation before leaving.
		if (modified) {
			showDialogEx(DIALOG_ID_UNSAVED_EXIT_CONFIRMATION);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The new detail is written to the HealthCheck looked up by user id rather than by
		// position, so it reaches the edited student even if the list was rebuilt meanwhile.
		switch (requestCode) {
	    case REQUEST_MULTILINE_INPUT:
	    	// Cancelling leaves both the detail and the modified flag untouched.
	    	if( resultCode == RESULT_CANCELED )	 return;
	    	if(data != null) {
				String newText = data.getStringExtra(EXTRA_STRING);
				// A result without text clears the detail to an empty string.
				if (newText == null) newText = "";
				if (mEditingUserId != null) {
					HealthCheck hc = mAdapter.getHealthCheckByUserId(mEditingUserId);
					if (hc != null) {
						hc.detail = newText;
						modified = true;
					}
				}
			} else {
				LogUtils.e("No data.");
			}
	    	break;
    	default:
    		break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public Dialog onCreateDialog(int id){
		Dialog dialog = null;
		
		switch(id){
		case DIALOG_ID_UNSAVED_EXIT_CONFIRMATION:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.check_health_exit_confirmation)
			.setPositiveButton(R.string.check_in_out_i_will_leave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Leaving through this button discards the unsaved changes.
					finish();
					dialogInterface.dismiss();
				}
			})
			.setNegativeButton(R.string.check_in_out_stay_here, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
    
	private void confirmSubmit() {
		submitResult();
	}

	private void submitResult() {
		// With nothing loaded, only a toast appears and no request is sent.
		if (mHealthCheckList == null || mHealthCheckList.size() == 0) {
			activityToast.show(R.string.check_health_no_student_selected, Toast.LENGTH_SHORT);
		} else {
			new AlertDialog.Builder(this)
			.setMessage(
					getString(R.string.check_health_confirm_message_format, mCounts[0],
							mCounts[1], mCounts[2]))
			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The request starts only after confirmation. Code 0 and 403 close the screen,
					// 400 keeps it open with the edits, and any other code goes to onException.
					DailyCheckProtocol dcProtocol = DailyCheckProtocol.submitHealthCheckProtocol(mClassId, mHealthCheckList);
					TaskUtil.executeProtocol(dcProtocol, new TaskUtil.ProtocolCompletion(){
						@Override
						public void onComplete(int code, HztException exception) {
							if (code == 0) {
								Toast.makeText(HealthCheckActivity.this, R.string.check_health_submitted, Toast.LENGTH_LONG).show();
								HealthCheckActivity.this.finish();
							} else if (code == 400) {
								activityToast.show(R.string.check_health_error_bad_param, Toast.LENGTH_LONG);
							} else if (code == 403) {
								Toast.makeText(HealthCheckActivity.this, R.string.check_health_error_not_charge_of,
										Toast.LENGTH_LONG).show();
								HealthCheckActivity.this.finish();
							} else {
								HealthCheckActivity.this.onException(code, exception, -1);
							}
						}
					});
				}
			}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}
    
	/**
	 * Picks among three texts: load failure, class size with no checked students, or class size
	 * with checked count and the three status counts.
	 */
	void setTextDesc() {
		if (!isLoadedFromLocal) {
			int checkedCount = mAdapter.getStudentCount();
			if (checkedCount != 0) {
				mTextDesc.setText(getString(R.string.check_health_desc_format, mClassName, mStudents.size(), checkedCount,
						mCounts[0], mCounts[1],
						mCounts[2]));
			} else {
				mTextDesc.setText(getString(R.string.check_health_desc_empty_format, mClassName, mStudents.size()));
			}
		} else {
			mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
		}
	}
	
	void setSubmitButtonStatus() {
		// Submitting is allowed only when data came from the server and the list has rows.
		mTitleActionBar.setRightButtonClickable(!isLoadedFromLocal && mAdapter.getCount() != 0);
	}
	
	private void updateUI() {
		// The returned list replaces mHealthCheckList, so submission and detail edits then work on
		// whatever setItems returns.
		mHealthCheckList = mAdapter.setItems(mAdapterItemsTemp, mHealthCheckList);

	    mAdapter.notifyDataSetChanged();
	    setSubmitButtonStatus();
	    if (mAdapter.getCount() == 0) {
		    // After a fallback load the "no item" text stays hidden, because the description
		    // already shows the load-failure message.
		    mTextEmpty.setVisibility(isLoadedFromLocal ? View.GONE : View.VISIBLE);
			mListView.setVisibility(View.GONE);
			letterIndexBar.setVisibility(View.GONE);
			// An empty, non-null list makes submit show its toast, and later loads skip refetching
			// health checks unless the fallback flag is set.
			mHealthCheckList = new ArrayList<HealthCheck>();
	    } else {
	    	mTextEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			letterIndexBar.setVisibility(View.VISIBLE);
			// Counts are recomputed from the adapter on each refresh, replacing any incremental
			// changes.
			mCounts = mAdapter.countStatus();
			if (mEditingPosition != -1) {
				// Brings the row whose detail was just edited back into view.
				mListView.smoothScrollToPosition(mEditingPosition);
			}
	    }
	    setTextDesc();
	}
	
	private void loadStudents() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new LoadStudentTask(),
	            new TaskUtil.ProtocolCompletion() {
	                @Override
	                public void onComplete(int code, HztException exception) {
	                    // The progress bar is closed on both success and failure.
	                    closeProgressBar();
	                    if (code == 0) {
	                        // Same lock as the task, so the temporary items are not read while
	                        // another load rebuilds them.
	                        synchronized (LOCK) {
	                            updateUI();
	                        }
	                    } else {
	                        onException(code, exception, -1);
	                        
	                        mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
	                    }
	                }
	            });

	    // The spinner appears only on a first load; reloads with data already present run without
	    // blocking the screen.
	    if (mHealthCheckList == null || mHealthCheckList.size() <= 0) {
	    	startProgressBar(R.string.check_health_loading, thread);
	    }
	}
	
	/**
	 * Runs through TaskUtil and fills the shared lists that updateUI later hands to the adapter.
	 */
	private class LoadStudentTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            synchronized (LOCK) {
                // A previous load that fell back to empty lists after a network error is discarded
                // here, so the next run fetches from the server again instead of keeping the empty
                // results. Under the lock, so an overlapping load never resets what another builds.
                if (isLoadedFromLocal) {
                    mCheckedInIds = null;
                    mHealthCheckList = null;
                }
                isLoadedFromLocal = false;
                if (mCheckedInIds == null) {
                	DailyCheckProtocol checkInProtocol = DailyCheckProtocol.getCheckInStatusProtocol(mClassId);
					try {
						checkInProtocol.execute();
						mCheckedInIds = checkInProtocol.getUserIdResult();
					} catch (HztNetworkException e) {
						isLoadedFromLocal = true;
						mCheckedInIds  = new ArrayList<String>();
					}
                } 
                if (mHealthCheckList == null) {
                	StudentProtocol protocol = StudentProtocol.getFetchAllProtocol(mClassId);
                	DailyCheckProtocol healthProtocol = DailyCheckProtocol.getHealthCheckProtocol(mClassId);
                	try {
						// The student protocol's result is not read here; the students shown come
						// from StudentDao below.
						protocol.execute();
						healthProtocol.execute();
						mHealthCheckList = healthProtocol.getHealthCheckResult();
					} catch (HztNetworkException e) {
						isLoadedFromLocal = true;
						mHealthCheckList = new ArrayList<HealthCheck>();
					}
                }

                // Students are always re-read from local storage, even after a fallback, so the
                // list can show local students with empty health data.
                mStudents.clear();
                mStudents.addAll(StudentDao.getStudentByClassIdSorted(mClassId));
                // Keeps buildItems from receiving a null id list.
                if (mCheckedInIds == null) mCheckedInIds = new ArrayList<String>();
                mAdapterItemsTemp = mAdapter.buildItems(mStudents, mHealthCheckList, mCheckedInIds);
            }
        }
    }
	
	public void editDetail(int position) {
		// A null item means nothing is edited and the editing state stays as it was.
		HealthCheckAdapter.HealthCheckItem item = mAdapter.getRealItem(position);
		if (item != null) {
			mEditingPosition = position;
			mEditingUserId = item.healthCheck.userId;
			Intent intent = new Intent(this, MultilineEditorActivity.class);
			intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_TITLE_TEXT, getString(R.string.check_health_edit_title));
			intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_BRIEF_TEXT, getString(R.string.check_health_edit_brief_format, item.name));
			intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_HINT_TEXT, getString(R.string.check_health_edit_hint));

			intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_INPUT_TEXT, item.healthCheck.detail);
			// Caps the detail at 500 characters in the editor.
			intent.putExtra(MultilineEditorActivity.EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
			startActivityForResult(intent, REQUEST_MULTILINE_INPUT);
		}
	}
	
	/**
	 * Moves one student between counters; a type outside 0..2 on either side is skipped. For
	 * example, counts {5,1,0} with old type 0 and new type 2 become {4,1,1}, and old type -1 with
	 * new type 1 only raises counts[1].
	 */
	public void onItemHealthChanged(int typeOld, int typeNew) {
		if (typeOld >= 0 && typeOld < 3) {
			mCounts[typeOld]--;
		}
		if (typeNew >= 0 && typeNew < 3) {
			mCounts[typeNew]++;
		}
		setTextDesc();
		// Health type changes and detail edits (onActivityResult) set this flag.
		modified = true;
	}
	
	@Override
	public void onLetterSelected(char letter, int top) {
		// Hidden first so that a bubble already showing is repositioned and shown again.
		if(toastTv.getVisibility() == View.VISIBLE) {
			toastTv.setVisibility(View.GONE);
		    
		}
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) toastTv
				.getLayoutParams();
		rl.leftMargin = toastLetterMarginLeft;
		// '#' and z sit at the bottom of the bar, so their bubble is raised 40 instead of 10; with
		// top 300 that gives 260 versus 290.
		if(letter == '#' || Character.toLowerCase(letter) == 'z')
			rl.topMargin = top - 40;
		else
			rl.topMargin = top - 10;
		toastTv.setLayoutParams(rl);
		toastTv.setText("" + letter);
		toastTv.setVisibility(View.VISIBLE);
		// Hides the bubble 400 ms later even if the finger is still held.
		HztApp.handler.postDelayed(new Runnable() {
			public void run() {
				toastTv.setVisibility(View.GONE);
			}
		}, 400);
		// -1 means no row starts with that letter, and the list does not move.
		int position = mAdapter.getSelectedPosition(letter);
		if (position != -1) {
			mAdapter.setSelection(position, mListView);
		}
	}
	
	@Override
	public void onLetterUp(char letter, int top) {
		// Releasing the bar hides the bubble right away.
		toastTv.setVisibility(View.GONE);
	}
	
	/**
	 * Reloads on any connectivity broadcast that does not report a lost connection; a fallback
	 * load then refetches from the server.
	 */
	private class NetworkStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (!noConnectivity) {
                    loadStudents();
                }
            }
        }        
    };
}
