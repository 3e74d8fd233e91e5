package com.torlaren.hzt.yuan.util;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.task.AbstractTask;
import com.torlaren.hzt.yuan.task.util.TaskUtil;

import java.io.File;

/**
 * Removes cached files older than a number of days.
 */
public class StorageCleanHelper {

    public interface OnStorageCleanedListener {
        void onStorageCleaned();
    }

    /**
     * Starts the clean of files in the cache folder last changed more than keepDays days ago.
     *
     * @return the cleaning thread, or null when there is no cache folder to clean.
     */
    public static TaskUtil.TaskThread cleanOldCachedFiles(int keepDays, final OnStorageCleanedListener listener) {
        final File dir = HztApp.context.getCacheDir();
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        final long before = System.currentTimeMillis() - keepDays * 86400000L;
        return TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() {
                clean(dir, before);
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException e) {
                if (code == 0 && listener != null) {
                    listener.onStorageCleaned();
                }
            }
        });
    }

    private static void clean(File dir, long before) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                clean(files[i], before);
            } else if (files[i].lastModified() < before) {
                files[i].delete();
            }
        }
    }
}
