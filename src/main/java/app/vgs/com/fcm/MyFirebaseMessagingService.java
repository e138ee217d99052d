/*
 * Receives pushed data messages and, only when an activation code is stored, saves each one to the
 * local database, broadcasts an inbox refresh, and shows a status-bar notification. A message
 * whose SMSTYPE field is "1" goes to the notification table, also shows a toast, and is not
 * acknowledged. Any other message goes to the message table and is acknowledged to the server
 * through sendAck. notification keeps a running text of earlier lines in shared preferences,
 * joined by "<<>>", and rebuilds one inbox-style notification under a fixed tag and id on each
 * push.
 */
package app.vgs.com.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.vgs.com.R;
import app.vgs.com.database.Database;
import app.vgs.com.util.CommonUtils;
import app.vgs.com.util.CustomRequest;
import app.vgs.com.util.NotificationToMain;
import app.vgs.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Fixed id, used with a fixed tag in notify, so each new message replaces the one visible
     * notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 237;
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message Notification Body:  " + remoteMessage.getData());

        // Nothing is stored or shown until an activation code exists; the same code later builds
        // the acknowledgement URL.
        if (!SharedPreference.getActivationCode(this).isEmpty()) {

            // A missing key makes get return null, so equals or parseInt throws. The catch then
            // drops the rest of the message after any steps already done, for example a row
            // inserted but no broadcast or notification.
            try {
                // SMSTYPE "1" takes the notification-table path; any other value takes the
                // ordinary inbox path.
                if (remoteMessage.getData().get("SMSTYPE").equals("1")) {
                    Log.d(TAG, "Message Notification Body:  " );

                    Database db = Database.getDatabase(this);
                    // FW "YES" is stored as 1 and anything else as 0. READSTATUS must parse as an
                    // int, or the catch skips everything after this call. The fourth column is
                    // always an empty string.
                    db.insertNotiMsg(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"),
                            "", remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"), remoteMessage.getData().get("FW").equals("YES") ? 1 : 0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    // The ID field travels under the extra key "Notificaion", the same key
                    // notification() puts on its tap intent.
                    Intent i = new Intent("app.ndrosms.com.REFRESHINBOX");
                    i.putExtra("Notificaion", remoteMessage.getData().get("ID"));
                    this.sendBroadcast(i);

                    // onMessageReceived runs off the main thread, so the toast is posted to the
                    // main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this, " RO Noitification \n" + remoteMessage.getData().get("sub"), Toast.LENGTH_LONG).show();
                        }
                    });

                    // A fixed title replaces the sender here. true keeps the message id out of the
                    // stored notification id and puts it on the tap intent instead.
                    this.notification("Notifcation", remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), true);

                } else {
                    Database db = Database.getDatabase(this);
                    db.insert(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"),
                            "", remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"), remoteMessage.getData().get("FW").equals("YES") ? 1 : 0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    // Unlike the notification path, this refresh broadcast carries no extra.
                    this.sendBroadcast(new Intent("app.ndrosms.com.REFRESHINBOX"));
                    this.notification(remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), false);
                    // Sent last, so an exception in the insert, broadcast or notification skips
                    // the acknowledgement.
                    this.sendAck(remoteMessage.getData().get("MSGID"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a delivery report for one message id, with the stored credentials and device id, to a
     * URL derived from the activation code. Both callbacks are empty, so success and failure are
     * ignored and nothing retries.
     */
    public void sendAck(String msgid) {

        HashMap<String, String> map = new HashMap<>();

        map.put("G_PIN", SharedPreference.getPin(this));
        map.put("G_DEVICE", CommonUtils.getDeviceId(this));
        map.put("G_PASS", SharedPreference.getPassword(this));
        map.put("G_MSGID", msgid);
        map.put("G_DLR", "Yes");
        map.put("G_USERNAME", SharedPreference.getUserName(this));
        map.put("app_name", getPackageName());

        new CustomRequest().newStringRequest(this, false, CommonUtils.getDLR(SharedPreference.getActivationCode(this)), map,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Builds the single summary notification. Earlier lines come from the stored preference text.
     * The first five become inbox lines, a "+N more" summary counts the rest, and the new line is
     * appended both to the stored text and as the last inbox line.
     */
    public void notification(String from, String message, String msg_id, boolean isNotification) {

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        String data = SharedPreference.getNotification(this);
        // Title used when nothing is stored yet; for from "A" it reads "1 A Messages".
        String msgTitle = "1 " + from + " Messages";

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

        if (!data.isEmpty()) {
            String[] lines = data.split("<<>>");
            // The count includes the new message: int addition runs before the string join, so 3
            // stored lines give "4 messages".
            msgTitle = lines.length + 1 + " messages";

            // Only five stored lines are shown; with 8 stored, the summary reads "+3 more".
            if (lines.length > 5)
                inboxStyle.setSummaryText("+" + (lines.length - 5) + " more");

            for (int i = 0; i < lines.length && i < 5; i++)
                inboxStyle.addLine(lines[i]);

            data = data + "<<>>" + from + " - " + message;
            // Once more than one message is pending, the stored notification id is blanked, so no
            // single message id stays tied to the notification.
            SharedPreference.setNotificationId(this, "");
        } else {
            data = from + " - " + message;
            // Only an ordinary first message records its id; a notification-type message leaves
            // the stored id as it was.
            if (!isNotification)
                SharedPreference.setNotificationId(this, msg_id);
        }

        SharedPreference.setNotification(this, data);
        inboxStyle.setBigContentTitle("");
        inboxStyle.addLine(from + " - " + message);

        NotificationManager nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted before posting the rebuilt one.
        nManager.cancelAll();

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(msgTitle);
        builder.setContentText("RO");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(bitmap);
        builder.setAutoCancel(true);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);

        // A tap sends a broadcast to NotificationToMain. Only notification-type messages carry
        // their id, placed both through a bundle and directly under the same key.
        Intent resultIntent = new Intent(this, NotificationToMain.class);
        if (isNotification) {
            Bundle b = new Bundle();
            b.putString("Notificaion", msg_id);
            resultIntent.putExtra("Notificaion", msg_id);
            resultIntent.putExtras(b);
        }

        // The current time cast to int is the request code, so it usually differs between posts
        // and each post gets its own PendingIntent with its own extras.
        PendingIntent piResult = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                resultIntent, 0);

        builder.setContentIntent(piResult);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        builder.setStyle(inboxStyle);

        // The tag and NOTIFICATION_ID together name the one notification that each call replaces.
        nManager.notify("app.ndrosms.com", NOTIFICATION_ID, builder.build());
    }
}
