package com.torlaren.hzt.yuan.util;

import com.torlaren.hzt.yuan.HztApp;

import java.io.File;

/**
 * The folder that downloaded and prepared images are kept in.
 */
public class ImageUtil {
    public static File imageDir;

    public static void initialize() {
        imageDir = new File(HztApp.context.getCacheDir(), "images");
        imageDir.mkdirs();
    }
}
