/*
 * Sets the layout and gives the title bar the settings title with no right button (0 and a null
 * listener). The feedback row opens the next screen with this title.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.ui.BaseActivity;

/**
 * The settings: one row, feedback, which opens MyFeedBackActivity.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        // The title is kept in curTitle so startActivityWithTitle can hand it to the feedback
        // screen.
        curTitle = getString(R.string.setting_title);
        initTitleBar(curTitle, 0, null);
        findViewById(R.id.setting_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTitle(new Intent(SettingActivity.this, MyFeedBackActivity.class), curTitle);
            }
        });
    }
}
