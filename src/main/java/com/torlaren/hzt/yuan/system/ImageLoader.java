package com.torlaren.hzt.yuan.system;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.protocol.ImageProtocol;
import com.torlaren.hzt.yuan.task.util.TaskUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows images in views: downloaded from the file server, or local ones, keeping decoded
 * bitmaps in memory; a default picture stands in while there is none.
 */
public class ImageLoader {
    private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * Drops the bitmaps kept in memory.
     */
    public static synchronized void clear() {
        cache.clear();
    }

    /**
     * Shows a user's icon, or the default one of the user's gender (1 female) when it has none.
     */
    public static void loadUserIcon(ImageView view, Activity activity, String icon, int gender) {
        load(DownloadedImageManager.getInstance(), icon, ImageProtocol.Shrink.THUMBNAIL, view, activity,
                gender == 1 ? R.drawable.default_icon_female : R.drawable.default_icon_male);
    }

    /**
     * Shows the image of url, downloading it first when it is not on the device yet.
     */
    public static void load(DownloadedImageManager manager, final String url, final ImageProtocol.Shrink shrink,
                            final ImageView view, final Activity activity, int defaultResId) {
        view.setTag(url);
        if (url == null || url.length() == 0) {
            view.setImageResource(defaultResId);
            return;
        }
        final File file = manager.getFile(url);
        Bitmap bitmap = file.exists() ? loadLocalImage(manager, file.getPath(), shrink) : null;
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        view.setImageResource(defaultResId);
        TaskUtil.executeProtocol(ImageProtocol.download(url, file), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException e) {
                if (code == 0 && !activity.isFinishing() && url.equals(view.getTag())) {
                    Bitmap downloaded = loadLocalImage(null, file.getPath(), shrink);
                    if (downloaded != null) {
                        view.setImageBitmap(downloaded);
                    }
                }
            }
        });
    }

    /**
     * Decodes a local image scaled down to the shrink's size, or null when it can't be read.
     */
    public static synchronized Bitmap loadLocalImage(DownloadedImageManager manager, String path, ImageProtocol.Shrink shrink) {
        String key = shrink + ":" + path;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null && path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= shrink.maxSide) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                cache.put(key, bitmap);
            }
        }
        return bitmap;
    }
}
