/*
 * Stores the app's settings as key/value pairs in one private SharedPreferences file named by
 * shname. Each setter opens that file, writes one key through an editor and commits it. Each
 * getter reads the same key back, with a fixed default when the key was never written: an empty
 * string, false, -1 or 0. The methods keep no state in memory and share only the stored file, so a
 * value written through one Context can be read through any other Context of the app. clearAll
 * wipes the file but keeps the user name under a separate key and restores the FCM id.
 */
package app.dorviza.com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    /**
     * Name of the preferences file opened by every method here. Changing it would point all reads
     * at a new, empty file, so earlier values would no longer be found.
     */
    public static final String shname = "com.staffmonitoring";

    /**
     * Writes the string under "DATA". commit() writes to disk on the calling thread and returns
     * only after the write, so the value is stored when this method returns.
     */
    public static void setDATA(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("DATA", value);

        ed.commit();
    }

    public static String getDATA(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        // Returns "" rather than null when nothing is stored. Callers therefore test for emptiness
        // instead of null.
        return preferences.getString("DATA", "");
    }

    /**
     * The video screens read this code back to build both the list request URL and the viewer URL.
     */
    public static void setActivationCode(Context mContext,
                                         String id) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("ACTIVATION_CODE", id);

        ed.commit();
    }

    public static String getActivationCode(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("ACTIVATION_CODE", "");
    }

    public static void setUserName(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("USER_NAME", value);

        ed.commit();
    }

    public static String getUserName(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("USER_NAME", "");
    }

    /**
     * Sent as G_PIN with video list requests and added, percent-encoded, to the viewer URL.
     */
    public static void setPin(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("USER_PIN", value);

        ed.commit();
    }

    public static String getPin(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("USER_PIN", "");
    }

    /**
     * Sent as G_PASS with video list requests and added, percent-encoded, to the viewer URL.
     */
    public static void setPassword(Context mContext, String value) {

        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("USER_PASS", value);

        ed.commit();
    }

    public static String getPassword(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("USER_PASS", "");
    }

    /**
     * The viewer URL reads the device id from here. The list request instead takes it from
     * CommonUtils.getDeviceId.
     */
    public static void setDeviceID(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("DEVICE_ID", value);

        ed.commit();
    }

    public static String getDeviceID(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("DEVICE_ID", "");
    }

    /**
     * This id and the user name are the only values that survive clearAll.
     */
    public static void setFCMID(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("FCM_ID", value);
        ed.commit();
    }

    public static String getFCMID(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("FCM_ID", "");
    }

    /**
     * Can only set "FCM_SEND" to true. It returns to false only when clearAll wipes the file,
     * after which getGCMSend falls back to its default of false.
     */
    public static void setGCMSend(Context mContext) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putBoolean("FCM_SEND", true);
        ed.commit();
    }

    public static boolean getGCMSend(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getBoolean("FCM_SEND", false);
    }

    /**
     * Sets "CALL_BY_DIAL" to true. removeCallByNDDIAL writes false instead of deleting the key,
     * and the getter reads both the same way.
     */
    public static void setCallByNDDIAL(Context mContext) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putBoolean("CALL_BY_DIAL", true);
        ed.commit();
    }

    public static void removeCallByNDDIAL(Context mContext) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putBoolean("CALL_BY_DIAL", false);
        ed.commit();
    }

    public static boolean getCallByNDDIAL(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname,
                Context.MODE_PRIVATE);
        return preferences.getBoolean("CALL_BY_DIAL", false);
    }


    public static void setSilent(Context mContext, boolean silent) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putBoolean("SILENT", silent);

        ed.commit();
    }

    public static boolean getSilent(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getBoolean("SILENT", false);
    }


    public static void setSubCall(Context mContext, boolean subCall) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putBoolean("SUB_CALL", subCall);

        ed.commit();
    }

    public static boolean getSubCall(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getBoolean("SUB_CALL", false);
    }

    /**
     * The getter returns -1 when no id has been stored, so -1 means "no id".
     */
    public static void setId(Context mContext, long id) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putLong("CUR_CALL_ID", id);

        ed.commit();
    }

    public static long getId(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getLong("CUR_CALL_ID", -1);
    }

    /**
     * Stored under the key "setCallMsg", with 0 returned when it is unset.
     */
    public static void setCallMsg(Context mContext, int id) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putInt("setCallMsg", id);

        ed.commit();
    }

    public static int getCallMsg(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getInt("setCallMsg", 0);
    }


    public static void setUserData(Context mContext, String data) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("USER_DATA", data);

        ed.commit();
    }

    public static String getUserData(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("USER_DATA", "");
    }

    public static void setSupport(Context mContext, String data) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("SUPPORT_DATA", data);

        ed.commit();
    }

    public static String getSupport(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("SUPPORT_DATA", "");
    }

    /**
     * clearAll writes this key with the user name from before the wipe. This lets the previous
     * user name be read after getUserName has started returning "".
     */
    public static void setTempUserName(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("TUSER_NAME", value);

        ed.commit();
    }

    public static String getTempUserName(Context mContext) {
        SharedPreferences preferences= mContext.getSharedPreferences(shname,
                Context.MODE_PRIVATE);
        return preferences.getString("TUSER_NAME", "");
    }


    /**
     * The stored value is keyed by the exact spelling "NATIFICATION". Changing that literal would
     * leave values already on the device unreadable.
     */
    public static void setNotification(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("NATIFICATION", value);

        ed.commit();
    }

    public static String getNotification(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("NATIFICATION", "");
    }

    public static void setNotificationId(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("NATIFICATION_ID", value);

        ed.commit();
    }

    public static String getNotificationId(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("NATIFICATION_ID", "");
    }

    /**
     * Holds the raw JSON text of the last video list response that parsed. VideoActivity and
     * VideoShow share it. It is "" until the first successful fetch.
     */
    public static String getVideoList(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("VIDEO_LIST", "");
    }

    public static void setVideoList(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("VIDEO_LIST", value);

        ed.commit();
    }

    public static String getAudioList(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return preferences.getString("AUDIO_LIST", "");
    }

    public static void setAudioList(Context mContext, String value) {
        SharedPreferences sh = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed
                = sh.edit();
        ed.putString("AUDIO_LIST", value);

        ed.commit();
    }

    /**
     * Reads the user name and FCM id before clearing, because afterwards both getters would return
     * "". The user name is restored under "TUSER_NAME", not "USER_NAME". So getUserName then
     * returns "" while getTempUserName returns the old name. The FCM id goes back under its own
     * key. Each restore commits on its own, so the method makes three separate disk writes.
     */
    public static void clearAll(Context mContext) {

        String olduser = getUserName(mContext);
        String fcm = getFCMID(mContext);
        SharedPreferences preferences = mContext.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear() takes effect at commit and removes every key, including the flags, the call id
        // and the cached lists.
        editor.clear().commit();
        setTempUserName(mContext, olduser);
        setFCMID(mContext, fcm);
    }
}
