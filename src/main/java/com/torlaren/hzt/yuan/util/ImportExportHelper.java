package com.torlaren.hzt.yuan.util;

import android.content.Context;

import com.torlaren.hzt.yuan.HztApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the database out to, or in from, the app's external files folder: a dev build exports
 * it as hzt.db.export, and a file hzt.db.import found there replaces it.
 */
public class ImportExportHelper {
    private static final String DATABASE = "hzt.db";
    private static File databaseFile;
    private static File folder;

    public static void init(Context context) {
        databaseFile = context.getDatabasePath(DATABASE);
        folder = context.getExternalFilesDir(null);
    }

    public static boolean isExportEnabled() {
        return SystemUtil.isDev();
    }

    public static boolean isImportEnabled() {
        return new File(HztApp.context.getExternalFilesDir(null), DATABASE + ".import").exists();
    }

    public static void export() {
        copy(databaseFile, new File(folder, DATABASE + ".export"));
    }

    /**
     * Replaces the database with the import file, which is then removed so it is imported once.
     */
    public static void importFromDefault() {
        File source = new File(folder, DATABASE + ".import");
        copy(source, databaseFile);
        source.delete();
    }

    private static void copy(File from, File to) {
        if (from == null || to == null || !from.exists()) {
            return;
        }
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LogUtils.e("ImportExportHelper", e.getMessage(), e);
        }
    }
}
