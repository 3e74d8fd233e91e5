/*
 * Reads and writes string values in a private SharedPreferences file named at construction.
 */
package com.torlaren.hzt.yuan.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in one named preferences file.
 */
public class SpfUtil {
    private final SharedPreferences prefs;

    public SpfUtil(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getPrefsStr(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putStringPrefs(String key, String value) {
        // commit writes synchronously, so this call blocks until the value is stored.
        prefs.edit().putString(key, value).commit();
    }
}
