// Stand-in for the Umeng update SDK (not served as a jar): an update check compares the app's
// version with the newest one published here (by a test or the start) and answers on the main
// thread; nothing is downloaded.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    public static final int STATUS_YES = 0;
    public static final int STATUS_NO = 1;
    public static final int STATUS_TIMEOUT = 3;

    /** The newest version the service has; null: none published. */
    public static String latestVersion;
    /** true: the service can't be reached. */
    public static boolean unreachable;

    private static UmengUpdateListener listener;

    public interface UmengUpdateListener {
        void onUpdateReturned(int status, String version);
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        final UmengUpdateListener l = listener;
        final String version = latestVersion;
        String current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            current = "";
        }
        final int status = unreachable ? STATUS_TIMEOUT
                : version != null && newer(version, current) ? STATUS_YES : STATUS_NO;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onUpdateReturned(status, version);
                }
            }
        });
    }

    /** Whether version a is newer than b, comparing the dot-separated numbers in turn. */
    private static boolean newer(String a, String b) {
        String[] aParts = a.split("\\."), bParts = b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            int aNumber = i < aParts.length ? Integer.parseInt(aParts[i]) : 0;
            int bNumber = i < bParts.length && !bParts[i].isEmpty() ? Integer.parseInt(bParts[i]) : 0;
            if (aNumber != bNumber) {
                return aNumber > bNumber;
            }
        }
        return false;
    }
}
