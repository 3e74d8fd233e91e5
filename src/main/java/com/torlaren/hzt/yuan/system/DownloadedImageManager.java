package com.torlaren.hzt.yuan.system;

import android.net.Uri;

import com.torlaren.hzt.yuan.util.ImageUtil;

import java.io.File;

/**
 * Where images are kept on the device: downloaded ones by url, and new camera photos.
 */
public class DownloadedImageManager {
    private static DownloadedImageManager instance;

    public static synchronized DownloadedImageManager getInstance() {
        if (instance == null) {
            instance = new DownloadedImageManager();
        }
        return instance;
    }

    /**
     * The local file of a downloaded image.
     */
    public File getFile(String url) {
        return new File(ImageUtil.imageDir, Integer.toHexString(url.hashCode()) + ".img");
    }

    /**
     * A new file for the system camera to write a photo to.
     */
    public Uri createPhotoUri() {
        ImageUtil.imageDir.mkdirs();
        return Uri.fromFile(new File(ImageUtil.imageDir, "photo_" + System.currentTimeMillis() + ".jpg"));
    }
}
