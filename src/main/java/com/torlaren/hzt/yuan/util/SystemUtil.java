package com.torlaren.hzt.yuan.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;

import com.torlaren.hzt.yuan.HztApp;

/**
 * Facts about this build and device.
 */
public class SystemUtil {

    public static String getPackageName() {
        return HztApp.context.getPackageName();
    }

    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * A beta build carries "beta" in its version name.
     */
    public static boolean isBeta() {
        return getCurrentVersionName().contains("beta");
    }

    /**
     * A dev build is a debuggable one.
     */
    public static boolean isDev() {
        return (HztApp.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getCurrentVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getCurrentVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Photos are taken by the system camera app when the device has one, else by the app's own
     * camera screen.
     */
    public static boolean useSystemCamera() {
        return HztApp.context.getPackageManager().resolveActivity(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0) != null;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return HztApp.context.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
