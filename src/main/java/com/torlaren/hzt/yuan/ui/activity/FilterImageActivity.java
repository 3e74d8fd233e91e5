/*
 * Loads the image through CropImageActivity.loadImage and uses its returnPath and backToSource
 * helpers, so its results take the same form as the crop screen's. Done passes the incoming
 * EXTRA_IMAGE_PATH on unchanged when there is one; otherwise it saves the decoded bitmap as a new
 * JPEG. An image that can't be loaded makes the screen leave at once, as if Back were pressed.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.ui.BaseActivity;

/**
 * Shows the chosen image before publishing; Done returns its path (a copy when it came only as
 * a uri), Back returns where the image came from.
 */
public class FilterImageActivity extends BaseActivity {
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_image_activity);
        if (!mInitViewFail) {
            mBitmap = CropImageActivity.loadImage(this);
            ((ImageView) findViewById(R.id.filter_image)).setImageBitmap(mBitmap);
            initTitleBar(getString(R.string.filter_image_title), R.string.image_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Given a path, the file is returned as it is, with nothing written. A failed
                    // save gives null, which returnPath reports with a toast while the screen
                    // stays open.
                    String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
                    CropImageActivity.returnPath(FilterImageActivity.this,
                            path != null ? path : CropImageActivity.saveImage(mBitmap));
                }
            });
            if (mBitmap == null) {
                activityToast.show(R.string.cannot_loading_picture, Toast.LENGTH_SHORT);
                onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        CropImageActivity.backToSource(this);
    }
}
