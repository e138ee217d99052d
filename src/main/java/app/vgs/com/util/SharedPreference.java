/*
 * Reads and writes values under fixed keys in one private SharedPreferences file named by shname.
 * Each setter opens an editor and commits it, so the value is on disk before the setter returns.
 * Each getter returns an empty string, or false, when the key was never stored. Pending
 * notification values are cleared by storing empty strings, so a cleared value reads the same as
 * one never set.
 */
package app.vgs.com.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, in the same preference file and under the same keys as the other apps.
 */
public class SharedPreference {
    /**
     * Renaming this points every getter at a new, empty file, so all stored values would read as
     * unset.
     */
    public static final String shname = "com.staffmonitoring";

    public static void setActivationCode(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(shname, Context.MODE_PRIVATE).edit();
        editor.putString("ACTIVATION_CODE", value);
        // Unlike apply, commit writes before it returns, so a get straight after this sees the new
        // value.
        editor.commit();
    }

    public static String getActivationCode(Context context) {
        // Returns an empty string when no activation code has been saved yet.
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("ACTIVATION_CODE", "");
    }

    public static void setUserName(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(shname, Context.MODE_PRIVATE).edit();
        editor.putString("USER_NAME", value);
        editor.commit();
    }

    public static String getUserName(Context context) {
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("USER_NAME", "");
    }

    public static void setPin(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(shname, Context.MODE_PRIVATE).edit();
        editor.putString("USER_PIN", value);
        editor.commit();
    }

    public static String getPin(Context context) {
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("USER_PIN", "");
    }

    public static void setPassword(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(shname, Context.MODE_PRIVATE).edit();
        editor.putString("USER_PASS", value);
        editor.commit();
    }

    public static String getPassword(Context context) {
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("USER_PASS", "");
    }

    public static void setDeviceID(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(shname, Context.MODE_PRIVATE).edit();
        editor.putString("DEVICE_ID", value);
        editor.commit();
    }

    public static String getDeviceID(Context context) {
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("DEVICE_ID", "");
    }

    public static String getFCMID(Context context) {
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("FCM_ID", "");
    }

    /**
     * Reads FCM_SEND as a boolean that defaults to false; if a value of another type were stored
     * under that key, getBoolean would throw ClassCastException.
     */
    public static boolean getGCMSend(Context context) {
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getBoolean("FCM_SEND", false);
    }

    public static String getTempUserName(Context context) {
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("TUSER_NAME", "");
    }

    public static void setNotification(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(shname, Context.MODE_PRIVATE).edit();
        // The value is found only under this exact key string, so changing its spelling loses what
        // is already saved.
        editor.putString("NATIFICATION", value);
        editor.commit();
    }

    public static String getNotification(Context context) {
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("NATIFICATION", "");
    }

    public static void setNotificationId(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(shname, Context.MODE_PRIVATE).edit();
        editor.putString("NATIFICATION_ID", value);
        editor.commit();
    }

    public static String getNotificationId(Context context) {
        // NotificationToMain reads this to choose the inbox message to open, then stores an empty
        // string to clear it.
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("NATIFICATION_ID", "");
    }

    public static String getAudioList(Context context) {
        // Returns the whole stored string, or an empty one when nothing has been saved.
        return context.getSharedPreferences(shname, Context.MODE_PRIVATE).getString("AUDIO_LIST", "");
    }

    public static void setAudioList(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(shname, Context.MODE_PRIVATE).edit();
        editor.putString("AUDIO_LIST", value);
        editor.commit();
    }
}
