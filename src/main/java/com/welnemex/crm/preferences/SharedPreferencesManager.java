/*
 * Stores and reads app settings as key/value pairs in one private SharedPreferences file named
 * "preferences". Typed getters open the file and return the stored value or a default. Typed
 * setters log the key and value at warn level, then write one entry and commit it. The named
 * helpers for permission and privacy flags, token, user id, domain and server location only bind a
 * KEY_ constant to one of these generic calls, so each key must be read back with the type it was
 * written with.
 */
package com.welnemex.crm.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.welnemex.crm.util.StringUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPreferencesManager {

    /**
     * Shared by all the static methods; every setter logs through it at warn level, so stored
     * values appear in the log unless masked.
     */
    private static Logger log = LoggerFactory.getLogger(SharedPreferencesManager.class);

    /**
     * These are the entry names inside the "preferences" file; renaming one makes values saved
     * under the old name unreachable.
     */
    public static final String KEY_IS_PRIVACY_ACCEPTED = "is_privacy_accepted";
    public static final String KEY_IS_STORAGE_PERMITTED = "is_storage_permitted";
    public static final String KEY_IS_CACHE_ENABLED = "is_cache_enabled";
    public static final String KEY_IS_PHOTO_PERMITTED = "is_photo_permitted";
    public static final String KEY_IS_LOCATION_PERMITTED = "is_location_permitted";
    /**
     * Only this key has its value replaced by "***" in setString's log line.
     */
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_CALL_LOG_UPLOADING_TIMESTAMP = "call_log_uploading_timestamp";
    public static final String KEY_CALL_LOG_UPLOADED_TIMESTAMP = "call_log_uploaded_timestamp";

    /**
     * Returns null when the key has never been written.
     */
    public static String getString(Context context, String name) {
        return getString(context, name, null);
    }

    /**
     * Reading a key that was stored with another type, for example one written by setBoolean,
     * throws ClassCastException from SharedPreferences.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void setString(Context context, String name, String value) {
        // the token is not written to the log
        log.warn("set string. key: {}, value: {}", name, KEY_TOKEN.equals(name) ? "***" : value);
        // Each call opens its own editor, so one setter writes exactly one entry; commit() writes
        // synchronously and its boolean result is not checked.
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit();
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * Unset keys read as false, so every is...Permitted and isPrivacyAccepted check reports false
     * until its setter has stored true.
     */
    public static boolean getBoolean(Context context, String name) {
        return getBoolean(context, name, false);
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        return context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).getBoolean(name, defaultValue);
    }

    public static void setBoolean(Context context, String name, boolean value) {
        log.warn("set boolean. key: {}, value: {}", name, value);
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * Unset keys read as 0L.
     */
    public static long getLong(Context context, String name) {
        return getLong(context, name, 0L);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public static void setLong(Context context, String name, long value) {
        log.warn("set long. key: {}, value: {}", name, value);
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit();
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * Unset keys read as 0.
     */
    public static int getInt(Context context, String name) {
        return getInt(context, name, 0);
    }

    public static int getInt(Context context, String name, int defaultValue) {
        return context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).getInt(name, defaultValue);
    }

    public static void setInt(Context context, String name, int value) {
        log.warn("set int. key: {}, value: {}", name, value);
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public static boolean isStoragePermitted(Context context) {
        return getBoolean(context, KEY_IS_STORAGE_PERMITTED);
    }

    public static void setStoragePermitted(Context context, boolean isStoragePermitted) {
        setBoolean(context, KEY_IS_STORAGE_PERMITTED, isStoragePermitted);
    }

    public static boolean isCacheEnabled(Context context) {
        return getBoolean(context, KEY_IS_CACHE_ENABLED);
    }

    public static void setCacheEnabled(Context context, boolean isCacheEnabled) {
        setBoolean(context, KEY_IS_CACHE_ENABLED, isCacheEnabled);
    }

    public static boolean isPhotoPermitted(Context context) {
        return getBoolean(context, KEY_IS_PHOTO_PERMITTED);
    }

    public static void setPhotoPermitted(Context context, boolean isPhotoPermitted) {
        setBoolean(context, KEY_IS_PHOTO_PERMITTED, isPhotoPermitted);
    }

    public static boolean isLocationPermitted(Context context) {
        return getBoolean(context, KEY_IS_LOCATION_PERMITTED);
    }

    public static void setLocationPermitted(Context context, boolean isLocationPermitted) {
        setBoolean(context, KEY_IS_LOCATION_PERMITTED, isLocationPermitted);
    }

    public static boolean isPrivacyAccepted(Context context) {
        return getBoolean(context, KEY_IS_PRIVACY_ACCEPTED);
    }

    public static void setPrivacyAccepted(Context context, boolean isPrivacyAccepted) {
        setBoolean(context, KEY_IS_PRIVACY_ACCEPTED, isPrivacyAccepted);
    }

    /**
     * Returns every entry in the file, keyed by name, with each value in its stored type; the raw
     * Map type leaves casting to the caller.
     */
    public static Map getAll(Context context) {
        return context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).getAll();
    }

    /**
     * Goes through setString, which logs this value as "***".
     */
    public static void setToken(Context context, String token) {
        setString(context, KEY_TOKEN, token);
    }

    public static String getToken(Context context) {
        return getString(context, KEY_TOKEN);
    }

    public static void setUserId(Context context, String userId) {
        setString(context, KEY_USER_ID, userId);
    }

    public static String getUserId(Context context) {
        return getString(context, KEY_USER_ID);
    }

    public static void setDomain(Context context, String domain) {
        setString(context, KEY_DOMAIN, domain);
    }

    public static String getDomain(Context context) {
        return getString(context, KEY_DOMAIN);
    }

    public static String getLocation(Context context) {
        String location = getString(context, KEY_LOCATION, "https://portal.example/crm/");

        if(location.contains("oldhost.example")) {
            location = "https://portal.example/crm/";
        }

        return location;
    }

    public static void setLocation(Context context, String location) {
        setString(context, KEY_LOCATION, location);
    }

    /**
     * Works on getLocation's result after its fallback and substitution, so the old host never
     * reaches StringUtils.
     */
    public static String getHostPortWithScheme(Context context) {
        return StringUtils.getHostPortWithScheme(getLocation(context));
    }

}
