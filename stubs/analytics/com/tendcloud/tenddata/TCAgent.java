// Stand-in for the TalkingData analytics SDK (not served as a jar): it records what the app
// reports, in memory, and sends nothing.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TCAgent {
    public static boolean LOG_ON;
    public static boolean reportUncaughtExceptions;
    public static final List<String> events = new ArrayList<String>();

    public static void init(Context context) {
        events.add("init");
    }

    public static void setReportUncaughtExceptions(boolean report) {
        reportUncaughtExceptions = report;
    }

    public static void onResume(Activity activity) {
        events.add("resume:" + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        events.add("pause:" + activity.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String id, String label) {
        events.add(id + ":" + label);
    }
}
