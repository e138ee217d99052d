/*
 * Stores the app's login details, device and messaging ids, call flags and cached JSON text as
 * key/value pairs in one private preferences file named by shname. Each setter opens that file,
 * writes one key and commits it. Each getter reads the same key back with a fixed default: "" for
 * strings, false for booleans, -1 for the call id and 0 for the call message type. Callers share
 * state only through this file; for example, the video screens write the fetched list with
 * setVideoList and read it back with getVideoList on their next start. clearAll wipes every key
 * but carries the user name and messaging id across the wipe.
 */
package app.vvs.com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

	/**
	 * Name of the single preferences file that every method here reads and writes; changing it
	 * hides all values stored under the old name from these methods.
	 */
	public static final String shname = "com.staffmonitoring";

	/**
	 * Every setter in this class follows this pattern: commit() writes to storage synchronously on
	 * the calling thread, and its boolean success result is not checked.
	 */
	public static void setDATA(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("DATA", value);
		ed.commit();

	}

	/**
	 * Returns "" both when DATA was never set and when it was set to an empty string, so callers
	 * cannot tell those two cases apart.
	 */
	public static String getDATA(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("DATA", "");
	}


	/**
	 * The video screens pass this value to CommonUtils to build both the list request address and
	 * the video view address.
	 */
	public static void setActivationCode(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("ACTIVATION_CODE", value);
		ed.commit();

	}

	public static String getActivationCode(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("ACTIVATION_CODE", "");
	}

	/**
	 * clearAll copies this value into TUSER_NAME before it wipes the file, so after a wipe this
	 * getter returns "".
	 */
	public static void setUserName(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("USER_NAME", value);
		ed.commit();

	}

	public static String getUserName(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("USER_NAME", "");
	}

	/**
	 * Sent as G_PIN, URI-encoded, in the video view URL and sent as-is in the video list request.
	 */
	public static void setPin(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("USER_PIN", value);
		ed.commit();

	}

	public static String getPin(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("USER_PIN", "");
	}

	public static void setPassword(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("USER_PASS", value);
		ed.commit();

	}

	public static String getPassword(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("USER_PASS", "");
	}

	/**
	 * The video view URL sends this stored value as G_DEVICE, while the video list request takes
	 * G_DEVICE from CommonUtils.getDeviceId instead.
	 */
	public static void setDeviceID(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("DEVICE_ID", value);
		ed.commit();

	}

	public static String getDeviceID(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("DEVICE_ID", "");
	}

	/**
	 * One of the two values that clearAll writes back after clearing, so it survives a wipe.
	 */
	public static void setFCMID(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("FCM_ID", value);
		ed.commit();

	}

	public static String getFCMID(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("FCM_ID", "");
	}

	/**
	 * Only ever writes true. clearAll does not restore this key, so getGCMSend reads false again
	 * after a wipe.
	 */
	public static void setGCMSend(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putBoolean("FCM_SEND", true);
		ed.commit();

	}

	public static boolean getGCMSend(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getBoolean("FCM_SEND", false);
	}

	/**
	 * setCallByNDDIAL and removeCallByNDDIAL write true and false to the same key. The remove
	 * method stores false rather than deleting the key, and getCallByNDDIAL returns false either
	 * way.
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
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getBoolean("CALL_BY_DIAL", false);
	}
	
	/**
	 * Stores the given flag as it is; getSilent returns false when it was never stored or after
	 * clearAll.
	 */
	public static void setSilent(Context context,boolean ring) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putBoolean("SILENT", ring);
		ed.commit();
	}
	
	public static boolean getSilent(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getBoolean("SILENT", false);
	}

	public static void setSubCall(Context context,boolean ring) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putBoolean("SUB_CALL", ring);
		ed.commit();
	}

	public static boolean getSubCall(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getBoolean("SUB_CALL", false);
	}

	/**
	 * Stored as a long. getId returns -1 when nothing has been stored, which callers cannot tell
	 * apart from a stored value of -1.
	 */
	public static void setId(Context context,long id) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putLong("CUR_CALL_ID", id);
		ed.commit();
	}

	public static long getId(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getLong("CUR_CALL_ID", -1);
	}

	/**
	 * The key string is literally "setCallMsg"; getCallMsg returns 0 when it is absent.
	 */
	public static void setCallMsg(Context context, int type) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putInt("setCallMsg", type);
		ed.commit();
	}

	public static int getCallMsg(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getInt("setCallMsg", 0);
	}

	public static void setUserData(Context context, String data) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("USER_DATA", data);
		ed.commit();
	}
	
	public static String getUserData(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("USER_DATA", "");
	}

	public static void setSupport(Context context, String data) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("SUPPORT_DATA", data);
		ed.commit();
	}

	public static String getSupport(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("SUPPORT_DATA", "");
	}

	/**
	 * Besides direct calls, clearAll writes this key, filling it from USER_NAME as it was just
	 * before the wipe.
	 */
	public static void setTempUserName(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("TUSER_NAME", value);
		ed.commit();

	}

	public static String getTempUserName(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("TUSER_NAME", "");
	}

	/**
	 * Setter and getter must use exactly the same key literal, here and in the other pairs, or
	 * values saved earlier are no longer found.
	 */
	public static void setNotification(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("NATIFICATION", value);
		ed.commit();

	}

	public static String getNotification(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("NATIFICATION", "");
	}

	public static void setNotificationId(Context context, String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("NATIFICATION_ID", value);
		ed.commit();

	}

	public static String getNotificationId(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("NATIFICATION_ID", "");
	}


	/**
	 * Holds the raw JSON array text of the last video list response that parsed, written by
	 * VideoActivity and VideoShow. An empty result makes those screens skip parsing the cache.
	 */
	public static String getVideoList(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("VIDEO_LIST", "");
	}

	public static void setVideoList(Context context,String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("VIDEO_LIST", value);
		ed.commit();
	}

	/**
	 * Read and written as plain text with no parsing here; "" means nothing is cached.
	 */
	public static String getAudioList(Context context) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		return sh.getString("AUDIO_LIST", "");
	}

	public static void setAudioList(Context context,String value) {
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();
		ed.putString("AUDIO_LIST", value);
		ed.commit();

	}


	/**
	 * The user name and messaging id are read first because the clear erases them. Example: with
	 * USER_NAME "u1" and FCM_ID "f1", afterwards getUserName returns "", getTempUserName returns
	 * "u1" and getFCMID returns "f1".
	 */
	public static void clearAll(Context context) {
		String olduser = getUserName(context);
		String fcm= getFCMID(context);
		SharedPreferences sh = context.getSharedPreferences(shname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sh.edit();

		ed.clear();
		ed.commit();
		// These two writes use their own editors and commits after the clear has been committed,
		// so the clear does not remove them.
		setTempUserName(context,olduser);
		setFCMID(context,fcm);
	}

}
