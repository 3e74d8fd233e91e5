package com.torlaren.hzt.yuan.system;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows images in views, keeping decoded bitmaps in memory.
 */
public class ImageLoader {
    private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * Drops the bitmaps kept in memory.
     */
    public static synchronized void clear() {
        cache.clear();
    }
}
