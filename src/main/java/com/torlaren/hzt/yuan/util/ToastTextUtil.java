package com.torlaren.hzt.yuan.util;

import android.util.DisplayMetrics;

import com.torlaren.hzt.yuan.HztApp;

/**
 * Where the big letter shown while a letter bar is touched goes.
 */
public class ToastTextUtil {

    /** The letter's left margin in pixels: 80dp left of the screen's right edge, beside the bar. */
    public static int getToastTextLeftMargin() {
        DisplayMetrics dm = HztApp.context.getResources().getDisplayMetrics();
        return dm.widthPixels - (int) (80 * dm.density);
    }
}
