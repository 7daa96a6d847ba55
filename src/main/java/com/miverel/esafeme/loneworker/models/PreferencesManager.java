/*
 * Wraps one private SharedPreferences file that holds four app settings: the medallion and
 * smartband SOS strings and two boolean flags. Every accessor is static, takes a Context and
 * fetches the file by PREF_NAME on each call. The getters fall back to an empty string or false
 * when a key was never written.
 */
package com.miverel.esafeme.loneworker.models;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    /**
     * Changing this name or any key below makes values stored earlier unreachable.
     */
    private static final String PREF_NAME = "eSafeMeLONEWORKER";
    private static final String KEY_MEDALLION_SOS = "MedallionSos";
    private static final String KEY_SMARTBAND_SOS = "SmartbandSos";
    private static final String KEY_LOCK_CONFIG = "LockConfig";
    private static final String KEY_DO_NOT_DISPLAY_POPUP_SCREEN_OFF_DISABLED = "DoNotDisplayPopupScreenOffDisabled";

    /**
     * A private constructor means only the static methods are used.
     */
    private PreferencesManager() {}

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setMedallionSos(Context context, String medallionSos) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_MEDALLION_SOS, medallionSos);
        // apply updates the in-memory values at once and writes to disk in the background. A
        // getter called right after sees the new value, but a process killed just afterwards may
        // lose it; the other setters behave the same way.
        editor.apply();
    }

    public static String getMedallionSos(Context context) {
        return getSharedPreferences(context).getString(KEY_MEDALLION_SOS, "");
    }

    public static void setSmartbandSos(Context context, String smartbandSos) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_SMARTBAND_SOS, smartbandSos);
        editor.apply();
    }

    public static String getSmartbandSos(Context context) {
        return getSharedPreferences(context).getString(KEY_SMARTBAND_SOS, "");
    }

    public static void setDoNotDisplayPopupScreenOffDisabled(Context context, boolean doNotDisplay) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_DO_NOT_DISPLAY_POPUP_SCREEN_OFF_DISABLED, doNotDisplay);
        editor.apply();
    }

    public static boolean getDoNotDisplayPopupScreenOffDisabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_DO_NOT_DISPLAY_POPUP_SCREEN_OFF_DISABLED, false);
    }

    public static void setLockConfig(Context context, boolean lockConfig) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_LOCK_CONFIG, lockConfig);
        editor.apply();
    }

    public static boolean getLockConfig(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_LOCK_CONFIG, false);
    }
}
