/*
 * Stores and reads this app's settings and cached data as key–value pairs in one private Android
 * SharedPreferences file. Each setter opens the file, writes one key through an Editor and calls
 * commit(), which writes synchronously before returning. Each getter reads one key and returns a
 * default when it is absent: "" for strings, false for flags, -1 for the call id and 0 for the
 * message value. clearAll() wipes the whole file but carries the user name and FCM id across the
 * wipe, so it must read both before clearing.
 */
package app.valnebex.com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
    /**
     * Name of the one preferences file that every method opens; values written under one name
     * cannot be read under another, so changing it would orphan everything already stored.
     */
    public static final String shname = "com.staffmonitoring";

    /**
     * commit() blocks the caller until the write finishes, so a get right after a set from the
     * same process sees the new value.
     */
    public static void setDATA(Context context, String value) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("DATA", value);

        ed.commit();
    }

    /**
     * Returns "" both when the key was never written and when "" was stored, so callers cannot
     * tell those two cases apart.
     */
    public static String getDATA(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getString("DATA", "");


    }


    /**
     * The activation code is what CommonUtils turns into the video list and video view endpoints
     * used by the video screens.
     */
    public static void setActivationCode(Context context, String value) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("ACTIVATION_CODE", value);

        ed.commit();
    }

    public static String getActivationCode(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getString("ACTIVATION_CODE", "");


    }

    public static void setUserName(Context context, String value) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("USER_NAME", value);

        ed.commit();
    }

    public static String getUserName(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getString("USER_NAME", "");


    }

    /**
     * The PIN, password, user name and device id are read back by the video screens and sent as
     * G_PIN, G_PASS, G_USERNAME and G_DEVICE.
     */
    public static void setPin(Context context, String value) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("USER_PIN", value);

        ed.commit();
    }

    public static String getPin(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getString("USER_PIN", "");


    }

    public static void setPassword(Context context, String value) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("USER_PASS", value);

        ed.commit();
    }

    public static String getPassword(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getString("USER_PASS", "");


    }

    public static void setDeviceID(Context context, String value) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("DEVICE_ID", value);

        ed.commit();
    }

    public static String getDeviceID(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getString("DEVICE_ID", "");


    }

    /**
     * FCM_ID is one of the two values clearAll() restores after wiping the file.
     */
    public static void setFCMID(Context context, String value) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("FCM_ID", value);

        ed.commit();
    }

    public static String getFCMID(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getString("FCM_ID", "");


    }

    /**
     * Only ever writes true under the key FCM_SEND; the only way in this class to return it to
     * false is clearAll().
     */
    public static void setGCMSend(Context context) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putBoolean("FCM_SEND", true);

        ed.commit();
    }

    public static boolean getGCMSend(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getBoolean("FCM_SEND", false);


    }

    /**
     * Sets the CALL_BY_DIAL flag; removeCallByNDDIAL writes false rather than removing the key,
     * and getCallByNDDIAL returns false when it was never set.
     */
    public static void setCallByNDDIAL(Context context) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putBoolean("CALL_BY_DIAL", true);

        ed.commit();
    }

    public static void removeCallByNDDIAL(Context context) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putBoolean("CALL_BY_DIAL", false);

        ed.commit();
    }

    public static boolean getCallByNDDIAL(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getBoolean("CALL_BY_DIAL", false);


    }

    /**
     * The boolean parameter is stored as-is under the SILENT key.
     */
    public static void setSilent(Context context, boolean ring) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putBoolean("SILENT", ring);

        ed.commit();
    }

    public static boolean getSilent(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getBoolean("SILENT", false);


    }


    public static void setSubCall(Context context, boolean ring) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putBoolean("SUB_CALL", ring);

        ed.commit();
    }

    public static boolean getSubCall(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getBoolean("SUB_CALL", false);


    }


    /**
     * getId returns -1 when CUR_CALL_ID was never written, so -1 serves as the "no current call"
     * value.
     */
    public static void setId(Context context, long id) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putLong("CUR_CALL_ID", id);

        ed.commit();
    }

    public static long getId(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getLong("CUR_CALL_ID", -1);


    }

    /**
     * The key is the literal string "setCallMsg"; getCallMsg returns 0 when it is absent.
     */
    public static void setCallMsg(Context context, int id) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putInt("setCallMsg", id);

        ed.commit();
    }

    public static int getCallMsg(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getInt("setCallMsg", 0);


    }

    public static void setUserData(Context context, String data) {
        SharedPreferences sh = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("USER_DATA", data);

        ed.commit();
    }

    public static String getUserData(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);
        return prefs.getString("USER_DATA", "");


    }

    public static void setSupport(Context context, String data) {
        SharedPreferences sh = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("SUPPORT_DATA", data);

        ed.commit();
    }

    public static String getSupport(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);
        return prefs.getString("SUPPORT_DATA", "");


    }


    /**
     * TUSER_NAME is filled by clearAll() with the user name that was stored before the wipe.
     */
    public static void setTempUserName(Context context, String value) {

        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("TUSER_NAME", value);

        ed.commit();
    }

    public static String getTempUserName(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        return prefs.getString("TUSER_NAME", "");


    }

    /**
     * The stored key is spelled NATIFICATION; renaming it would stop existing saved data from
     * being found.
     */
    public static void setNotification(Context context, String data) {
        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("NATIFICATION", data);

        ed.commit();
    }

    public static String getNotification(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);
        return prefs.getString("NATIFICATION", "");


    }

    public static void setNotificationId(Context context, String data) {
        SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("NATIFICATION_ID", data);

        ed.commit();
    }

    public static String getNotificationId(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);
        return prefs.getString("NATIFICATION_ID", "");


    }


    /**
     * VIDEO_LIST holds the raw JSON array text of the last successfully parsed video list, which
     * the video screens show before their network reply arrives.
     */
    public static String getVideoList(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);
        return prefs.getString("VIDEO_LIST", "");


    }

    public static void setVideoList(Context context, String data) {
        SharedPreferences sh = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("VIDEO_LIST", data);

        ed.commit();
    }

    public static String getAudioList(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);
        return prefs.getString("AUDIO_LIST", "");


    }

    public static void setAudioList(Context context, String data) {
        SharedPreferences sh = context.getSharedPreferences(shname,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sh.edit();

        ed.putString("AUDIO_LIST", data);

        ed.commit();
    }

    /**
     * Wipes every key, then rewrites the previous user name under TUSER_NAME (not USER_NAME) and
     * the previous FCM id. Example: with USER_NAME "amy", after this call getUserName returns ""
     * and getTempUserName returns "amy".
     */
    public static void clearAll(Context context) {

        // Both values are read before clear() because clear() removes them.
        String olduser = getUserName(context);
        String fcm = getFCMID(context);
        SharedPreferences preferences = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The clear and the two restoring writes are three separate commits, not one atomic edit.
        editor.clear();
        editor.commit();
        setTempUserName(context, olduser);
        setFCMID(context, fcm);
    }
}
