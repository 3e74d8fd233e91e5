// Stand-in for the Umeng analytics SDK (not served as a jar): it records what the app reports,
// in memory, and sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    public static boolean debugMode;
    public static final List<String> events = new ArrayList<String>();
    public static final List<String> errors = new ArrayList<String>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void onResume(Context context) {
        events.add("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        events.add("pause:" + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String id, String label) {
        events.add(id + ":" + label);
    }

    public static void reportError(Context context, String error) {
        errors.add(error);
    }
}
