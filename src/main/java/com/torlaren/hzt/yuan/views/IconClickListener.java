package com.torlaren.hzt.yuan.views;

import android.content.Intent;

import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.activity.UserProfileActivity;

/**
 * What a tap on a user's icon or name does: opens that user's profile.
 */
public class IconClickListener {

    public static void onClickAction(BaseActivity activity, String userId) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra(BaseActivity.EXTRA_STRING, userId);
        activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
    }
}
