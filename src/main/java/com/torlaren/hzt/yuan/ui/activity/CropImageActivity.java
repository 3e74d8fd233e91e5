package com.torlaren.hzt.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.protocol.ImageProtocol;
import com.torlaren.hzt.yuan.system.DownloadedImageManager;
import com.torlaren.hzt.yuan.system.ImageLoader;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.util.ImageUtil;
import com.torlaren.hzt.yuan.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the chosen image; Done writes a cropped copy (the centre square for an icon, the whole
 * image otherwise) and returns its path, Back returns where the image came from.
 */
public class CropImageActivity extends BaseActivity {
    private Bitmap mBitmap;
    private int mCropType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        if (!mInitViewFail) {
            mCropType = getIntent().getIntExtra(EXTRA_CROP_TYPE, ImageChooseActivity.IMAGE_DEST_ICON);
            mBitmap = loadImage(this);
            ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(mBitmap);
            initTitleBar(getString(R.string.crop_image_title), R.string.image_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    crop();
                }
            });
            if (mBitmap == null) {
                activityToast.show(R.string.cannot_loading_picture, Toast.LENGTH_SHORT);
                onBackPressed();
            }
        }
    }

    private void crop() {
        Bitmap cropped = mBitmap;
        if (mCropType == ImageChooseActivity.IMAGE_DEST_ICON) {
            int size = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
            cropped = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - size) / 2,
                    (mBitmap.getHeight() - size) / 2, size, size);
        }
        returnPath(this, saveImage(cropped));
    }

    @Override
    public void onBackPressed() {
        backToSource(this);
    }

    /**
     * The image under image_path, or else under uri, scaled to a medium size; null when it can't
     * be read.
     */
    static Bitmap loadImage(Activity activity) {
        String path = activity.getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (path != null) {
            return ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), path,
                    ImageProtocol.Shrink.MEDIUM);
        }
        Uri uri = activity.getIntent().getParcelableExtra(EXTRA_URI);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtils.e("CropImageActivity", "cannot read " + uri, e);
            return null;
        }
    }

    /**
     * Writes the image to a new file among the app's images and returns its path, or null when
     * it can't be written.
     */
    static String saveImage(Bitmap bitmap) {
        ImageUtil.imageDir.mkdirs();
        File file = new File(ImageUtil.imageDir, "edited_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getPath();
        } catch (Exception e) {
            LogUtils.e("CropImageActivity", "cannot write " + file, e);
            return null;
        }
    }

    /**
     * Finishes with the path under EXTRA_STRING, or says the file could not be saved.
     */
    static void returnPath(BaseActivity activity, String path) {
        if (path == null) {
            activity.activityToast.show(R.string.err_save_file_failed, Toast.LENGTH_SHORT);
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_STRING, path);
        activity.setResult(RESULT_OK, data);
        activity.finish();
    }

    /**
     * Finishes cancelled, naming the image's source so the chooser can go back to it.
     */
    static void backToSource(Activity activity) {
        Intent data = new Intent();
        data.putExtra(EXTRA_IMAGE_SOURCE, activity.getIntent().getIntExtra(EXTRA_IMAGE_SOURCE, -1));
        activity.setResult(RESULT_CANCELED, data);
        activity.finish();
    }
}
