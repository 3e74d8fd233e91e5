/*
 * Tests the image-choose flow that other screens start with EXTRA_TYPE and EXTRA_FLAG. A
 * three-item source dialog (camera, gallery, third source) leads to a picker, then to a crop
 * screen, a filter, PublishActivity, a direct return, or a cancel. The test plays each child
 * screen itself: it takes the next started intent, runs the crop, filter or camera activity
 * through run() or buildActivity, and feeds the result back with receiveResult. Types 20, 30 and
 * 31 open the camera or gallery without the dialog.
 */
package com.torlaren.hzt.yuan.ui.activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.torlaren.hzt.yuan.ui.BaseActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class ImageChooseActivityTest extends AppTestBase {

    /**
     * For the publishing types, EXTRA_FLAG decides whether the picked file goes on to
     * PublishActivity (true) or back to the caller (false).
     */
    private ImageChooseActivity start(int type, boolean flag) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageChooseActivity.class)
                .putExtra(EXTRA_TYPE, type).putExtra(EXTRA_FLAG, flag);
        return Robolectric.buildActivity(ImageChooseActivity.class, i).setup().get();
    }

    private void pick(int position) {
        // performItemClick with a null view selects by position: 0 is the camera, 1 the gallery, 2
        // the third source.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals(3, list.getCount());
        list.performItemClick(null, position, position);
    }

    /** A 40x20 picture at the path. */
    private File image(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // 40 by 20 pixels, so a square crop comes out 20 by 20, the shorter side.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new File(path);
    }

    private File file(String name, long length) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength gives the file its size without writing data. That suffices for the size
            // checks, such as 50 MiB plus one byte, and for a zero-length file that image()
            // overwrites.
            r.setLength(length);
        }
        return f;
    }

    /** Answers the picker the activity started last with the file. */
    private Intent answer(Activity a, File f) {
        // The file goes back as the result's data Uri. The returned intent is whatever the chooser
        // started next (crop, filter or publish), or null.
        shadowOf(a).receiveResult(next(a), RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return next(a);
    }

    private Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Runs the crop or filter screen and presses Done (or Back); returns its result. */
    private Intent run(Class<? extends Activity> c, Intent it, int button) {
        // re_right_container is Done and re_common_cancel is Back; either one must finish the
        // screen.
        Activity s = Robolectric.buildActivity(c, it).setup().get();
        s.findViewById(button).performClick();
        assertTrue(s.isFinishing());
        return shadowOf(s).getResultIntent();
    }

    @Test
    public void iconFromGalleryIsCroppedSquareAndReturnedWithType() throws Exception {
        ImageChooseActivity a = start(1, true);
        pick(1);
        // peek leaves the gallery intent queued so that answer() can still take it.
        assertEquals("image/*", shadowOf(a).peekNextStartedActivity().getType());
        File img = image(file("g.png", 0).getPath());
        Intent crop = answer(a, img);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(img.getPath(), crop.getStringExtra(EXTRA_IMAGE_PATH));
        Intent cropped = run(CropImageActivity.class, crop, R.id.re_right_container);
        Bitmap b = BitmapFactory.decodeFile(cropped.getStringExtra(EXTRA_STRING));
        assertEquals(20, b.getWidth());
        assertEquals(20, b.getHeight());
        // Passing the crop result back makes the chooser return RESULT_OK with type 1 and the
        // cropped path.
        shadowOf(a).receiveResult(crop, RESULT_OK, cropped);
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra(EXTRA_TYPE, -1));
        assertEquals(cropped.getStringExtra(EXTRA_STRING), shadowOf(a).getResultIntent().getStringExtra(EXTRA_STRING));

        a = start(0, true); // a cover: the third item opens the system covers
        pick(2);
        Intent covers = next(a);
        assertEquals(SystemCoversActivity.class.getName(), covers.getComponent().getClassName());
        shadowOf(a).receiveResult(covers, RESULT_OK, new Intent().putExtra(EXTRA_STRING, "http://covers/1.jpg"));
        assertEquals(ImageChooseActivity.IMAGE_DEST_SYSTEM_COVER, shadowOf(a).getResultIntent().getIntExtra(EXTRA_TYPE, -1));
        assertEquals("http://covers/1.jpg", shadowOf(a).getResultIntent().getStringExtra(EXTRA_STRING));
    }

    @Test
    public void cameraPhotoIsCroppedAndBackingOutOfCropReopensCamera() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "cam";
        camera.activityInfo.name = "cam.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Mounted storage and a resolvable camera app make pick(0) start the system capture with
        // an EXTRA_OUTPUT Uri. The photo is written there before the result comes back with no
        // data.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageChooseActivity a = start(1, true);
        pick(0);
        Intent crop = null;
        for (int i = 0; i < 2; i++) {
            Intent capture = next(a);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            image(out.getPath());
            shadowOf(a).receiveResult(capture, RESULT_OK, null);
            crop = next(a);
            assertEquals(out.getPath(), crop.getStringExtra(EXTRA_IMAGE_PATH));
            // Backing out of crop returns REQUEST_CAMERA_WITH_DATA as the image source. Given back
            // as a cancel, it makes the chooser start a fresh capture, which the second pass
            // checks before pressing Done.
            if (i == 0) {
                Intent back = run(CropImageActivity.class, crop, R.id.re_common_cancel);
                assertEquals(REQUEST_CAMERA_WITH_DATA, back.getIntExtra(EXTRA_IMAGE_SOURCE, -1));
                shadowOf(a).receiveResult(crop, RESULT_CANCELED, back);
            }
        }
        shadowOf(a).receiveResult(crop, RESULT_OK, run(CropImageActivity.class, crop, R.id.re_right_container));
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra(EXTRA_TYPE, -1));
        assertTrue(new File(shadowOf(a).getResultIntent().getStringExtra(EXTRA_STRING)).exists());
    }

    @Test
    public void inAppCameraShutterReturnsThePhotoAndBackCancels() throws Exception {
        // Camera permission is granted and two cameras are registered, with id 1 facing front; the
        // front device flag must make CameraActivity open camera 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageChooseActivity.class).putExtra(EXTRA_TYPE, 1)
                .putExtra(ImageChooseActivity.IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG, ImageChooseActivity.CAMERA_DEVICE_FRONT);
        ImageChooseActivity a = Robolectric.buildActivity(ImageChooseActivity.class, i).setup().get();
        pick(0);
        Intent cam = next(a);
        CameraActivity c = Robolectric.buildActivity(CameraActivity.class, cam).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Button shutter = c.findViewById(R.id.camera_shutter);
        assertEquals("拍照", shutter.getText().toString());
        shutter.performClick();
        Intent photo = shadowOf(c).getResultIntent();
        assertEquals(RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(1, photo.getIntExtra(EXTRA_TYPE, -1));
        assertTrue(new File(photo.getStringExtra(EXTRA_STRING)).exists());
        shadowOf(a).receiveResult(cam, RESULT_OK, photo);
        // The in-app camera's photo path goes on to crop as EXTRA_IMAGE_PATH.
        assertEquals(photo.getStringExtra(EXTRA_STRING), next(a).getStringExtra(EXTRA_IMAGE_PATH));

        a = start(1, true);
        pick(0);
        cam = next(a);
        c = Robolectric.buildActivity(CameraActivity.class, cam).setup().get();
        // Back in the camera cancels, and that cancel carries through to finish the chooser.
        c.onBackPressed();
        assertEquals(RESULT_CANCELED, shadowOf(c).getResultCode());
        shadowOf(a).receiveResult(cam, RESULT_CANCELED, shadowOf(c).getResultIntent());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancellingTheSourceListOrThePickerCancels() throws Exception {
        ImageChooseActivity a = start(1, true);
        // Cancelling the source dialog finishes the chooser with RESULT_CANCELED.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        a = start(30, true);
        // Type 30 opens the gallery directly, so a cancelled gallery result finishes the chooser.
        shadowOf(a).receiveResult(next(a), RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        // unusable answers cancel too: a crop without data, a gallery video with no file behind it
        a = start(1, true);
        pick(1);
        // The crop result arrives as RESULT_OK but with null data, and the chooser treats it as a
        // cancel.
        shadowOf(a).receiveResult(answer(a, image(file("c.png", 0).getPath())), RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        a = start(31, false);
        // The Uri names a file that does not exist, so the chooser toasts and cancels.
        answer(a, new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mp4"));
        assertEquals("无法加载图片", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void publishingImagesGoThroughFilterVideosStraightOrBackToCaller() throws Exception {
        // type 20 with no camera app: the in-app camera hands back a picture
        ImageChooseActivity a = start(20, true);
        Intent cam = next(a);
        assertEquals(CameraActivity.class.getName(), cam.getComponent().getClassName());
        assertEquals(8, cam.getIntExtra(EXTRA_FLAG, -1));
        File img = image(file("p.png", 0).getPath());
        // The in-app camera hands back a picture path, which goes through the filter to
        // PublishActivity with FLAG false. A video reaches PublishActivity with FLAG true.
        shadowOf(a).receiveResult(cam, RESULT_OK, new Intent().putExtra(EXTRA_STRING, img.getPath()));
        Intent filter = next(a);
        assertEquals(FilterImageActivity.class.getName(), filter.getComponent().getClassName());
        shadowOf(a).receiveResult(filter, RESULT_OK, run(FilterImageActivity.class, filter, R.id.re_right_container));
        Intent publish = next(a);
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals(img.getPath(), publish.getStringExtra(EXTRA_STRING));
        assertFalse(publish.getBooleanExtra(EXTRA_FLAG, true));
        assertTrue(a.isFinishing());

        a = start(31, true);
        assertEquals("video/*", shadowOf(a).peekNextStartedActivity().getType());
        publish = answer(a, file("v.mp4", 1000));
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertTrue(publish.getBooleanExtra(EXTRA_FLAG, false));

        // Type 30 with FLAG false runs gallery, then filter, then returns type 30 and the path,
        // starting nothing further.
        a = start(30, false);
        filter = answer(a, img);
        shadowOf(a).receiveResult(filter, RESULT_OK, run(FilterImageActivity.class, filter, R.id.re_right_container));
        assertNull(next(a));
        assertEquals(30, shadowOf(a).getResultIntent().getIntExtra(EXTRA_TYPE, -1));
        assertEquals(img.getPath(), shadowOf(a).getResultIntent().getStringExtra(EXTRA_STRING));
    }

    @Test
    public void videoOver50MiBIsRefused() throws Exception {
        ImageChooseActivity a = start(31, false);
        // One byte over 50 MiB (52,428,801 bytes) is refused with the upload_video_too_large
        // toast, while the 1000-byte video earlier is accepted.
        answer(a, file("big.mp4", 50L * 1024 * 1024 + 1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_video_too_large),
                ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
