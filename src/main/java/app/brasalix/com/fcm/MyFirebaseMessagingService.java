/*
 * Handles incoming push messages on an activated device. Each payload is stored in the local
 * database, the inbox is told to refresh by broadcast, and one grouped system notification is
 * rebuilt. Payloads with SMSTYPE "1" go to the notification table, get a toast, and produce a
 * notification whose tap carries their MSGID. All other payloads go to the message table and are
 * acknowledged to the server through sendAck. notification keeps a running history, joined by
 * "<<>>", in SharedPreference, so each new alert replaces the previous one with an inbox-style
 * list.
 */
package app.brasalix.com.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import app.brasalix.com.R;
import app.brasalix.com.database.Database;
import app.brasalix.com.util.CommonUtils;
import app.brasalix.com.util.CustomRequest;
import app.brasalix.com.util.NotificationToMain;
import app.brasalix.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * This is one fixed id, used with a fixed tag in notify, so each call to notification replaces
     * the earlier alert instead of adding another one.
     */
    private final int NOTIFICATION_ID = 237;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Message Notification Body:  " + remoteMessage.getData());

        // Payloads are ignored until an activation code is stored; sendAck also uses that code to
        // build its acknowledgement URL.
        if (!SharedPreference.getActivationCode(this).isEmpty())
            try {
                // If SMSTYPE, FW or READSTATUS is missing, or READSTATUS is not an integer, an
                // exception is thrown before the insert. The catch at the end swallows it, so
                // nothing is stored, shown or acknowledged.
                if (remoteMessage.getData().get("SMSTYPE").equals("1")) {
                    // RO Messaging
                    Log.d(TAG, "Message Notification Body:  ");
                    Database db = Database.getDatabase(this);
                    // An FW value of exactly "YES" becomes 1 and anything else becomes 0;
                    // READSTATUS is parsed as an int.
                    db.insertNotiMsg(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID") , remoteMessage.getData().get("FROM") , "" , remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"),remoteMessage.getData().get("time"), remoteMessage.getData().get("FW").equals("YES") ? 1:0,  Integer.parseInt(remoteMessage.getData().get("READSTATUS")));

                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    intent.putExtra("Notificaion", remoteMessage.getData().get("ID"));
                    sendBroadcast(intent);

                    // FCM runs this callback off the main thread, so the toast is posted to the
                    // main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this, " RO Noitification \n" + remoteMessage.getData().get("sub"), Toast.LENGTH_LONG).show();
                        }
                    });

                    // Passing true makes a tap on the notification carry MSGID and leaves the
                    // stored notification id untouched.
                    notification("Notifcation", remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"),true);
                } else {

                    Database db = Database.getDatabase(this);
                    db.insert(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID") , remoteMessage.getData().get("FROM") , "" , remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"),remoteMessage.getData().get("time"), remoteMessage.getData().get("FW").equals("YES") ? 1:0,  Integer.parseInt(remoteMessage.getData().get("READSTATUS")));

                    sendBroadcast(new Intent("app.ndrosms.com.REFRESHINBOX"));
                    notification(remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"),false);
                    // Only regular messages are acknowledged, and only after they have been stored
                    // and notified.
                    sendAck(remoteMessage.getData().get("MSGID"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Posts a delivery report to the URL derived from the activation code, using the stored
     * credentials and the device id. Both the response and the error are ignored, so an
     * acknowledgement that fails is not sent again.
     */
    public void sendAck(String msgid) {

        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_MSGID", msgid);
        input.put("G_DLR", "Yes");
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("app_name",getPackageName());

        new CustomRequest().newStringRequest(this, false,CommonUtils.getDLR(SharedPreference.getActivationCode(this)), input, new Response.Listener<String>() {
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
     * Previous lines come from SharedPreference, and at most five of them are shown above the new
     * line. The history plus the new line is written back before the notification is posted.
     */
    public void notification(String from, String message, String msg_id,boolean isNotification) {

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        String data = SharedPreference.getNotification(this);
        // This title is used only when no history is stored; for example, from "HR" gives "1 HR
        // Messages".
        String msgTitle = "1 " + from + " Messages";

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        // Example: stored "A - x<<>>B - y" gives lines.length 2 and the title "3 messages", counting
        // the new one. The summary counts the stored lines not shown: "+2 more" at 7.
        if (!data.isEmpty()) {
            String[] lines = data.split("<<>>");
            msgTitle = (lines.length + 1) + " messages";
            if (lines.length > 5) {
                inboxStyle.setSummaryText("+" + (lines.length - 5) + " more");
            }
            for (int i = 0; i < lines.length && i < 5; i++) {
                inboxStyle.addLine(lines[i]);
            }
            data += ("<<>>" + from + " - " + message);
            // Once more than one message is pending, the stored single-message id is cleared.
            SharedPreference.setNotificationId(this, "");
        } else {
            data = from + " - " + message;
            if (!isNotification) {
                // When only one regular message is pending, its id is remembered.
                SharedPreference.setNotificationId(this, msg_id);
            }
        }
        SharedPreference.setNotification(this, data);

        inboxStyle.setBigContentTitle("");
        inboxStyle.addLine(from + " - " + message);
        NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // All shown notifications are cleared before the merged one is posted.
        nManager.cancelAll();
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(msgTitle);
        builder.setContentText("RO");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(icon);
        builder.setAutoCancel(true);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);

        // A tap broadcasts to NotificationToMain. Only the notification-table path adds the
        // message id, both as a direct extra and through a bundle under the same key.
        Intent resultIntent = new Intent(this, NotificationToMain.class);
        if (isNotification) {
            Bundle b = new Bundle();
            b.putString("Notificaion", msg_id);
            resultIntent.putExtra("Notificaion", msg_id);
            resultIntent.putExtras(b);
        }
        // Using the current time as the request code gives each alert its own pending intent, so a
        // newer alert's extras are not merged into an older one.
        PendingIntent piResult = PendingIntent.getBroadcast(this,  (int) System.currentTimeMillis(), resultIntent, 0);
        builder.setContentIntent(piResult);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setStyle(inboxStyle);

        nManager.notify("app.ndrosms.com", NOTIFICATION_ID, builder.build());
    }
}
