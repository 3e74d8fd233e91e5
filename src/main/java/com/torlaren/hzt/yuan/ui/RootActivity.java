package com.torlaren.hzt.yuan.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * Bottom of the app's task. ExitApp brings it forward with EXTRA_FLAG true, and then the app ends.
 */
public class RootActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitIfAsked(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        exitIfAsked(intent);
    }

    private void exitIfAsked(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_FLAG, false)) {
            finishAffinity();
        }
    }
}
