/*
 * Receives Firebase Cloud Messaging data messages and handles them only when an activation code is
 * stored. Each message is saved in the local Database, an inbox-refresh broadcast is sent, and one
 * grouped notification is posted. The payload field SMSTYPE picks the path. "1" goes to the
 * notification-message table, shows a toast, and posts a notification whose tap intent carries the
 * message id. Any other value goes to the regular inbox table, and sendAck then reports delivery
 * to a URL derived from the activation code. notification keeps a running text of earlier entries
 * in SharedPreference, joined by "<<>>", and rebuilds the single notification from it on every
 * message.
 */
package app.dorviza.com.fcm;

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

import app.dorviza.com.R;
import app.dorviza.com.database.Database;
import app.dorviza.com.util.CommonUtils;
import app.dorviza.com.util.CustomRequest;
import app.dorviza.com.util.NotificationToMain;
import app.dorviza.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Used with a fixed tag in every notify call, so each new message replaces the one visible
     * notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 237;


    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message Notification Body:  " + remoteMessage.getData());


        // With no stored activation code the message is not stored, broadcast, notified or
        // acknowledged.
        if(!SharedPreference.getActivationCode(this).isEmpty()) {

            // A missing payload key makes get return null, so the following equals or parseInt
            // throws. The catch only prints it, and every step after the failing one is skipped.
            try {
                if (remoteMessage.getData().get("SMSTYPE").equals("1")) {
                    Log.d(TAG, "Message Notification Body:  ");
                    Database db = Database.getDatabase(this);
                    // FW equal to "YES" is stored as 1 and any other value as 0. READSTATUS must
                    // be a decimal integer string, or NumberFormatException stops the handler
                    // before the broadcast and notification.
                    db.insertNotiMsg(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"),
                            remoteMessage.getData().get("FROM"), "", remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"), remoteMessage.getData().get("time"),
                            remoteMessage.getData().get("FW").equals("YES") ? 1 : 0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));

                    // The extra key is spelled "Notificaion", and readers of this broadcast must
                    // use exactly that string to get the ID value.
                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    intent.putExtra("Notificaion", remoteMessage.getData().get("ID"));
                    sendBroadcast(intent);

                    // onMessageReceived runs on a background thread, and a Toast needs a Looper,
                    // so the toast is posted to the main thread.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this, " RO Noitification \n" +
                                    remoteMessage.getData().get("sub"), Toast.LENGTH_LONG).show();
                        }
                    });
                    // Passing true keeps this id out of the stored notification id and instead
                    // puts it on the tap intent as an extra.
                    notification("Notifcation", remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), true);

                } else {

                    Database db = Database.getDatabase(this);
                    db.insert(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"),
                            remoteMessage.getData().get("FROM"), "", remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"), remoteMessage.getData().get("time"),
                            remoteMessage.getData().get("FW").equals("YES") ? 1 : 0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));

                    sendBroadcast(new Intent("app.ndrosms.com.REFRESHINBOX"));
                    notification(remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), false);
                    // Only regular inbox messages are acknowledged, and only after they are stored
                    // and notified.
                    sendAck(remoteMessage.getData().get("MSGID"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts a delivery report for msgid, with stored credentials and the device id, to the URL
     * that CommonUtils.getDLR builds from the activation code. Both listeners are empty, so
     * success and failure are both ignored.
     */
    public void sendAck(String msgid) {

        HashMap<String, String> input = new HashMap<String, String>();
        input.put("G_PIN", SharedPreference.getPin(MyFirebaseMessagingService.this));
        input.put("G_DEVICE", CommonUtils.getDeviceId(MyFirebaseMessagingService.this));
        input.put("G_PASS", SharedPreference.getPassword(MyFirebaseMessagingService.this));
        input.put("G_MSGID", msgid);
        input.put("G_DLR", "Yes");
        input.put("G_USERNAME", SharedPreference.getUserName(MyFirebaseMessagingService.this));
        input.put("app_name", getPackageName());

        CustomRequest customRequest = new CustomRequest();
        customRequest.newStringRequest(this, false,
                CommonUtils.getDLR(SharedPreference.getActivationCode(MyFirebaseMessagingService.this)), input, new Response.Listener<String>() {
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
     * Builds one inbox-style notification covering every entry in the stored history plus the new
     * one. For example, a stored history of "A - hi<<>>B - yo" splits into 2 lines, which gives
     * the title "3 messages", the two old lines, and then the new line. With 7 stored lines the
     * title is "8 messages", the summary is "+2 more", and only the first 5 stored lines are shown
     * before the new one.
     */
    public void notification(String from, String message, String msg_id, boolean isNotification) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        String data = SharedPreference.getNotification(this);
        // Title used when there is no history yet, e.g. "1 Bob Messages".
        String msgTitle = "1" + " " + from + " Messages";
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        if(!data.isEmpty()) {
            String[] lines = data.split("<<>>");
            // The additions run left to right, so lines.length + 1 is an integer sum before the
            // text is appended: 2 lines give "3 messages".
            msgTitle = lines.length + 1 + " messages";

            if(lines.length > 5)
                inboxStyle.setSummaryText("+" + (lines.length - 5) + " more");

            for (int i = 0; i < lines.length && i < 5; i++) {
                inboxStyle.addLine(lines[i]);
            }

            data += "<<>>" + from + " - " + message;
            // Once more than one entry is pending, the stored notification id is cleared, because
            // a tap no longer refers to a single message.
            SharedPreference.setNotificationId(this, "");
        }
        else {
            data = from + " - " + message;
            // Only the first message on the inbox path records its id; notification-type messages
            // never do.
            if(!isNotification)
                SharedPreference.setNotificationId(this, msg_id);
        }

        // This method only appends to the stored history; nothing here shortens or resets it.
        SharedPreference.setNotification(this, data);

        inboxStyle.setBigContentTitle("");
        inboxStyle.addLine(from + " - " + message);

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app posted, so only the rebuilt one remains.
        nManager.cancelAll();
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(msgTitle);
        builder.setContentText("RO");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(icon);
        builder.setAutoCancel(true);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);

        Intent resultIntent = new Intent(this, NotificationToMain.class);
        if(isNotification) {
            Bundle bundle = new Bundle();
            bundle.putString("Notificaion", msg_id);
            resultIntent.putExtra("Notificaion", msg_id);
            resultIntent.putExtras(bundle);
        }
        // The request code is the current time truncated to int, so each PendingIntent differs and
        // a new one's extras are not matched to an older one. getBroadcast delivers the tap to
        // NotificationToMain as a broadcast.
        PendingIntent piResult = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), resultIntent, 0);
        builder.setContentIntent(piResult);

        builder.setDefaults(Notification.DEFAULT_SOUND);

        builder.setStyle(inboxStyle);
        // The same tag and NOTIFICATION_ID on every call make this replace the previous
        // notification.
        nManager.notify("app.ndrosms.com", NOTIFICATION_ID, builder.build());
    }
}
