package com.torlaren.hzt.yuan.ui.activity;

import com.torlaren.hzt.yuan.ui.BaseActivity;

public class SettingActivity extends BaseActivity {
}
