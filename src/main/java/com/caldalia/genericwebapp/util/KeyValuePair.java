/*
 * Persists string key-value pairs in the private preferences of the activity given to the
 * constructor; get falls back to the caller's default for keys never stored.
 */
package com.caldalia.genericwebapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class for saving and retrieving user-related preferences.
 * Usage:
 * KeyValuePair kvp = new KeyValuePair( activity );
 * kvp.put( "my_status", "complete" );
 * String status = kvp.get( "my_status", "incomplete" );
 */
public class KeyValuePair {

    private static final String PREFS_NAME = "preferences";

    public static final String PREFS_VALUE_REVIEW_RENEW_TIME = "0";

    public static final String PREFS_VALUE_ENVIRONMENT = "environment";
    public static final String PREFS_VALUE_ROOT_URL = "root_url";
    public static final String PREFS_VALUE_OFFLINE_CACHE_URL = "offline_cache_url";

    private SharedPreferences mSharedPref;

    public KeyValuePair( Activity activity ) {
        // getPreferences names the file after the activity class, so instances built from
        // different activities see separate stores.
        mSharedPref = activity.getPreferences( Context.MODE_PRIVATE );

    }

    public String get( String key, String defaultValue ) {
        return mSharedPref.getString( key, defaultValue );
    }

    public void put( String key, String value ) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString( key, value );
        // apply updates memory at once and writes to disk in the background, reporting no failure.
        editor.apply();
    }
}
