/*
 * Wraps the SharePrefDb singleton for the application context with static typed getters and
 * setters for string, boolean, int and long values. Each call fetches the singleton again, so no
 * state lives here beyond the store itself. Each put builds an editor, sets one key and commits
 * it, returning the commit result as its own.
 */
package com.proxy.browser.base.prefs;

import android.content.SharedPreferences;

import com.common.mm.lib.sharedb.SharePrefDb;
import com.proxy.browser.app.App;

public final class Prefs {

    public static boolean putString(String key, String value){
        SharePrefDb sharePrefDb = SharePrefDb.getInstance(App.getAppContext());
        SharedPreferences.Editor editor = sharePrefDb.edit();
        editor.putString(key, value);
        // commit rather than apply, so the caller receives the success of the write as the return
        // value.
        return editor.commit();
    }

    /**
     * defValue is passed through to the store as the fallback for a missing key.
     */
    public static String getString(String key, String defValue) {
        SharePrefDb sharePrefDb = SharePrefDb.getInstance(App.getAppContext());
        return sharePrefDb.getString(key, defValue);
    }

    /**
     * Overload whose fallback is null, so callers must handle a null result for a missing key.
     */
    public static String getString(String key){
        return getString(key, null);
    }

    public static boolean putBoolean(String key, boolean value){
        SharePrefDb sharePrefDb = SharePrefDb.getInstance(App.getAppContext());
        SharedPreferences.Editor editor = sharePrefDb.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * Same pattern as getString: the store is looked up on each call and defValue is handed to it
     * unchanged.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        SharePrefDb sharePrefDb = SharePrefDb.getInstance(App.getAppContext());
        return sharePrefDb.getBoolean(key, defValue);
    }

    public static boolean putInt(String key, int value){
        SharePrefDb sharePrefDb = SharePrefDb.getInstance(App.getAppContext());
        SharedPreferences.Editor editor = sharePrefDb.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static int getInt(String key, int defValue) {
        SharePrefDb sharePrefDb = SharePrefDb.getInstance(App.getAppContext());
        return sharePrefDb.getInt(key, defValue);
    }

    public static boolean putLong(String key, long value){
        SharePrefDb sharePrefDb = SharePrefDb.getInstance(App.getAppContext());
        SharedPreferences.Editor editor = sharePrefDb.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static long getLong(String key, long defValue) {
        SharePrefDb sharePrefDb = SharePrefDb.getInstance(App.getAppContext());
        return sharePrefDb.getLong(key, defValue);
    }
}
