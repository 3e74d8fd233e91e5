package com.torlaren.hzt.yuan.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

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

    private static PackageInfo getPackageInfo() {
        try {
            return HztApp.context.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
