// Stand-in for the Umeng update SDK (not served as a jar): an update check is answered, on the
// main thread, from what a test or the start sets here; nothing is downloaded.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    public static final int STATUS_YES = 0;
    public static final int STATUS_NO = 1;
    public static final int STATUS_TIMEOUT = 3;

    /** The newer version the service offers; null: the app is the latest. */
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
        final int status = unreachable ? STATUS_TIMEOUT : version == null ? STATUS_NO : STATUS_YES;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onUpdateReturned(status, version);
                }
            }
        });
    }
}
