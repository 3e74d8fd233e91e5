/*
 * Opens a camera once the CAMERA permission is held, asking for it first when it is not. The
 * preview goes in a SurfaceView added as the first child of camera_preview. The shutter takes one
 * picture, and savePhoto writes the bytes to the path DownloadedImageManager.createPhotoUri gives.
 * It finishes either with that path or after a toast on failure. mCamera is set in openCamera and
 * released in onDestroy.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.system.DownloadedImageManager;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The in-app camera, used when the device has no camera app: shows the preview (the front camera
 * when bit 1 of EXTRA_FLAG is set), 拍照 writes the JPEG to a new photo file and returns its path
 * with type 1 (an image). Back returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity {
    /**
     * This is null until openCamera runs, and onDestroy releases it only when set, so a screen
     * closed before permission was granted releases nothing.
     */
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        if (!mInitViewFail) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // This uses request code 0; the answer arrives in onRequestPermissionsResult,
                // which does not check the code.
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a refusal and
        // closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            activityToast.show(R.string.camera_open_failed, Toast.LENGTH_SHORT);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            mCamera.release();
        }
        super.onDestroy();
    }

    private void openCamera() {
        // The & 1 tests the lowest bit: EXTRA_FLAG 3 picks the front camera, 2 the back.
        int facing = (getIntent().getIntExtra(EXTRA_FLAG, 0) & 1) != 0
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop counts down, so the lowest matching index wins. For example, with 0 back, 1
        // front, 2 front and front wanted, i=2 sets id 2, then i=1 sets 1. With no match, id stays
        // 0.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        mCamera = Camera.open(id);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The preview can only start once the surface exists, hence inside
                    // surfaceCreated; a failure here is only logged.
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                } catch (Exception e) {
                    LogUtils.e("CameraActivity", "cannot show the preview", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        ((ViewGroup) findViewById(R.id.camera_preview)).addView(preview, 0);
        findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap can't call takePicture during a
                // capture. It is never re-enabled because savePhoto finishes the screen on both
                // paths.
                v.setEnabled(false);
                // Only the JPEG callback is given; the shutter and raw callbacks are null.
                mCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        savePhoto(data);
                    }
                });
            }
        });
    }

    private void savePhoto(byte[] data) {
        // The uri's path is used directly as a file path.
        File file = new File(DownloadedImageManager.getInstance().createPhotoUri().getPath());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception e) {
            LogUtils.e("CameraActivity", "cannot write " + file, e);
            activityToast.show(R.string.err_save_file_failed, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_TYPE, 1);
        result.putExtra(EXTRA_STRING, file.getPath());
        setResult(RESULT_OK, result);
        finish();
    }
}
