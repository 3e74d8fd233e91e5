/*
 * Collects user feedback (required content, optional email and phone) and submits it through
 * TaskUtil.executeProtocol with MyFeedBackProtocol.feedback. A submit click passes through a
 * time-based throttle, then requestSubmit, which validates with judge and starts the request only
 * if every check passes. On a successful response the fields are cleared and the screen closes; on
 * failure a toast is shown and the input stays.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.MyFeedBackProtocol;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.widget.ElasticRefreshView;
import com.torlaren.hzt.yuan.views.TitleActionBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 意见反馈
 */
public class MyFeedBackActivity extends BaseActivity implements AdapterView.OnItemClickListener, ElasticRefreshView.OnRefreshListener, ElasticRefreshView.OnScrollOverListener, TitleActionBar.TitleActionBarListener{
    
    /**
     * Feedback body; judge rejects the submission when it is empty.
     */
    private EditText mInputAdviceEditText;
    private Button mBtn;
    private EditText mInputEmail;
    private EditText mInputMobile;
    private TextView titleBar;
    private View back_btn;
    /**
     * Time of the last click whose input passed validation; it starts at 0.
     */
    private long lastClicktime;
    private boolean isFlag= false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ideaback);
        initUI();
        // Set after initUI because mBtn is only assigned there.
        mBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	boolean state = false;
            	// A click 5 s after the recorded time is refused with the "too frequent" toast. A
            	// click 21 s after it tries to submit.
            	if(System.currentTimeMillis()-lastClicktime > HztApp.FREQUENTLY_CLICK_TIME && !isFlag){
            		// The return value reports only whether validation passed, not whether the
            		// server accepted the feedback.
            		state = requestSubmit(mInputAdviceEditText.getText().toString(), mInputEmail.getText().toString(), mInputMobile.getText().toString());
            		if(state){
            			// Only valid submissions restart the throttle, so a click rejected by
            			// validation can be retried at once. The time is recorded before the
            			// request completes.
            			lastClicktime = System.currentTimeMillis();
                		HztApp.clickEReport("意见反馈"+ getString(R.string.survey_submit));
            		}
            	}else{
                    if(!state){
                        Toast.makeText(BaseActivity.mActivity, getString(R.string.feedback_submitfrequently), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        
    }

    
    private void initUI() {
    	mInputAdviceEditText = (EditText) findViewById(R.id.edittext_idea);
    	mInputEmail = (EditText) findViewById(R.id.email_idea);
        mInputMobile = (EditText) findViewById(R.id.phone_idea);
        mBtn = (Button) findViewById(R.id.button_ideaback);
        ScrollView mScrollView = (ScrollView) findViewById(R.id.ideaback_scrollview);
        // Starts the form scrolled to the top.
        mScrollView.smoothScrollTo(0, 0);
        titleBar = (TextView) findViewById(R.id.title_bar_name);
        back_btn = findViewById(R.id.re_common_cancel);
        findViewById(R.id.btn_back_img).setVisibility(View.VISIBLE);
        TextView textViewLabel = (TextView) findViewById(R.id.back_label_text);
        textViewLabel.setText(getString(R.string.more_group_name));
        back_btn.setVisibility(View.VISIBLE);
        titleBar.setText("意见反馈");
        
        back_btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager)
                		MyFeedBackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before leaving so it does not stay open over the previous
                // screen.
                imm.hideSoftInputFromWindow(mInputAdviceEditText.getWindowToken(), 0);
                onBackPressed();
            }
            
        });
        
    }
    
    private String encodeStr(String str){
    	try {
			str = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
    }
    
	private void sendInfo(final String adviceInfo) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }

    @Override
    public void onScrollOvered() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            // The left title button acts as back.
            case LEFT:
                onBackPressed();
                break;
            default:
                // Do nothing
                break;
        }
    }
	/**
	 * 验证邮箱是否合法
	 */
	private boolean isEmail(String email) {
		if (email == null) {
			return false;
		}
		String regex = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		return email.matches(regex);
	}
	/**
	 * 验证手机号码是否合法
	 */
	private boolean isPhone(String phone) {
		if (phone == null) {
			return false;
		}
		// Because matches() needs the whole string, either alternative must cover it all.
		// "010-12345678", "12345678", "0755-1234567" and "1234567" all pass.
		String regex1 = "^(\\d{3}-)?\\d{8}|(\\d{4}-)?\\d{7}$"; // 座机
		// Exactly 11 digits starting with 1, for example "12345678901".
		String regex2 = "^1\\d{10}$"; // 手机
		return phone.matches(regex1) || phone.matches(regex2);
	}
    private boolean requestSubmit(String content, String email, String phone){
	    		// On failure judge has already shown the matching toast, so nothing more is shown
	    		// here.
	    		boolean valid = judge(content, email, phone);
	    		if(valid){
	    			// Asynchronous: this method returns true right away and the outcome arrives in
	    			// onComplete.
	    			TaskUtil.executeProtocol(MyFeedBackProtocol.feedback(
		    			content, email, phone), new TaskUtil.ProtocolCompletion() {
		    				
		    			@Override
		    			public void onComplete(int resultCode, HztException ex) {
		    				// Only resultCode 0 counts as success; any other code keeps the user's
		    				// input so they can retry.
		    				if (resultCode == 0) {
		    					Toast.makeText(BaseActivity.mActivity, "提交成功！", Toast.LENGTH_SHORT).show();
		    					mInputAdviceEditText.setText("");
		    					mInputEmail.setText("");
		    					mInputMobile.setText("");
		    					finish();
		    				} else {
		    					Toast.makeText(BaseActivity.mActivity, "提交失败！", Toast.LENGTH_SHORT).show();
		    				}
		    			}
	    			});
	    		}
    		return valid;
    }
	private boolean judge(String content, String email, String phone){
		// Checked in order (content, then email, then phone), and only the first failure is
		// reported. Empty email or phone is allowed, but a non-empty one must match its pattern.
		if(TextUtils.isEmpty(content)){
			Toast.makeText(mActivity, "请输入反馈内容，谢谢！", Toast.LENGTH_SHORT).show();
			return false;
		}else if(!TextUtils.isEmpty(email) && !isEmail(email)){
			Toast.makeText(mActivity, "邮箱格式不正确！", Toast.LENGTH_SHORT).show();
			return false;
		}else if(!TextUtils.isEmpty(phone) && !isPhone(phone)){
			Toast.makeText(mActivity, "联系电话格式不正确！", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
