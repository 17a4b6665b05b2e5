/*
 * Wraps the private preferences file named "app"; setUserId writes the "userId" key with apply,
 * which commits in the background, and the login test reads that key back.
 */
package com.drarilia.myapplication.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences store.
 */
public class SharedPreferencesDB {

    private final SharedPreferences preferences;

    public SharedPreferencesDB(Context context) {
        preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public void setUserId(String userId) {
        preferences.edit().putString("userId", userId).apply();
    }
}
