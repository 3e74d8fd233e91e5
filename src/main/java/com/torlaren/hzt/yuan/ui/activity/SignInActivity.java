/*
 * Collects an account and password, runs the sign-in protocol as a background task behind a
 * progress bar, and reacts to the result code it returns. On code 0 it sets RESULT_OK, starts the
 * app's background services, opens the main menu only when EXTRA_FLAG is true, and finishes. Any
 * other code goes to onException. The two EditText fields are bound in onCreate and read only by
 * signIn, so signIn depends on onCreate having found them.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.AccountProtocol;
import com.torlaren.hzt.yuan.task.util.TaskUtil;
import com.torlaren.hzt.yuan.ui.BaseActivity;

/**
 * Signs in with an account and password. EXTRA_STRING prefills the account; EXTRA_FLAG true
 * means the start opened it: it then goes on to the menu.
 */
public class SignInActivity extends BaseActivity {
    private EditText mAccount;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_activity);
        // When mInitViewFail is set, onCreate returns before any view lookup, which leaves both
        // fields null and binds no click listener.
        if (mInitViewFail) {
            return;
        }
        mAccount = (EditText) findViewById(R.id.sign_in_account);
        mPassword = (EditText) findViewById(R.id.sign_in_password);
        // When no account was passed, getStringExtra answers null and the field starts empty.
        mAccount.setText(getIntent().getStringExtra(EXTRA_STRING));
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        // The account is trimmed, so an account made only of spaces counts as empty below. The
        // password is kept exactly as typed, spaces included.
        String account = mAccount.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (account.length() == 0 || password.length() == 0) {
            activityToast.show(R.string.sign_in_empty, Toast.LENGTH_SHORT);
            return;
        }
        startProgressBar(R.string.sign_in_progress, TaskUtil.executeProtocol(
                AccountProtocol.signIn(account, password), new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, HztException e) {
                        // The progress bar closes before either branch runs, so it does not stay
                        // up after a failure.
                        closeProgressBar();
                        if (code == 0) {
                            setResult(RESULT_OK);
                            HztApp.startAllBackgroundServices();
                            // The flag defaults to false, so a caller that does not pass it just
                            // gets RESULT_OK back and no menu is opened.
                            if (getIntent().getBooleanExtra(EXTRA_FLAG, false)) {
                                startActivity(new Intent(SignInActivity.this, MainMenuActivity.class));
                            }
                            finish();
                        } else {
                            onException(code, e, 0);
                        }
                    }
                }));
    }
}
