package com.torlaren.hzt.yuan.util;

import android.os.Environment;
import android.os.StatFs;

import com.torlaren.hzt.yuan.HztApp;

/**
 * Storage checks.
 */
public class StorageUtil {
    /**
     * Below this many free bytes the storage counts as nearly full.
     */
    public static final long NEARLY_FULL_BYTES = 10L * 1024 * 1024;

    public static boolean isStorageNearlyFull() {
        StatFs stat = new StatFs(HztApp.context.getFilesDir().getPath());
        return stat.getAvailableBytes() < NEARLY_FULL_BYTES;
    }

    /**
     * Whether the external storage is mounted and writable.
     */
    public static boolean isExtMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
