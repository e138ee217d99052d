/*
 * Static helpers that read the device id, check connectivity and build the server endpoint URLs.
 * Each endpoint is SERVER_URL plus the activation code and a page name ending in ".php". Before a
 * request is sent, server() can swap the scheme and host of any such URL for a base taken from a
 * property.
 */
package app.valnebex.com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class CommonUtils {
    // The host of the login URL in LoginActivity.
    static final String SERVER_URL = "https://app-server.example/ROSMS/";

    public static String getDeviceId(Context context) {
        // Returns the Settings.Secure.ANDROID_ID string that Android keeps for the device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The server setting: when the system property "ro.server" holds a base such as
     * http://127.0.0.1:8080, it replaces the scheme and host of url. Unset, url stands.
     */
    public static String server(String url) {
        // System.getProperty reads the Java process properties; the default "" means unset.
        String base = System.getProperty("ro.server", "");
        if (base.isEmpty()) {
            return url;
        }
        // Skips past "://" and finds the first '/' after the host, so only the path from that
        // slash on is kept. With no "://", indexOf gives -1 and the search starts at index 2. With
        // no slash after the host, base alone is returned.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }

    static String getUrl(String activationCode, String name) {
        // For activation code A and name DLR this yields SERVER_URL + "A/DLR.php"; the code is
        // inserted as it is, without URL encoding.
        return SERVER_URL + activationCode + "/" + name + ".php";
    }

    public static String getMessageView(String activationCode) {
        return getUrl(activationCode, "MessageView");
    }

    public static String getNotificationView(String activationCode) {
        return getUrl(activationCode, "NotificationView");
    }

    public static String getFWDMessageView(String activationCode) {
        return getUrl(activationCode, "FWDMessageView");
    }

    public static String getFwd(String activationCode) {
        return getUrl(activationCode, "Fwd");
    }

    public static String getNotiFwd(String activationCode) {
        return getUrl(activationCode, "NotiFwd");
    }

    public static String getDLR(String activationCode) {
        return getUrl(activationCode, "DLR");
    }

    public static String getAudioList(String activationCode) {
        return getUrl(activationCode, "AudioList");
    }

    public static String getVideoList(String activationCode) {
        return getUrl(activationCode, "VideoList");
    }

    // The callers append the query.
    public static String getAudioView(String activationCode) {
        return getUrl(activationCode, "AudioView") + "?";
    }

    public static String getVideoView(String activationCode) {
        return getUrl(activationCode, "VideoView") + "?";
    }
}
