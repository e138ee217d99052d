/*
 * Takes incoming push data messages and, only when the device has an activation code saved, stores
 * each one in the local database, broadcasts an inbox refresh and posts one combined system
 * notification. Messages with SMSTYPE "1" go to the notification table, show a toast and put their
 * MSGID on the notification tap; all others go to the main table and are then acknowledged to the
 * server through sendAck. notification() keeps the text of the notifications shown so far in
 * shared preferences, joined by "<<>>", and rebuilds a single inbox-style notification from it
 * each time. Any exception while handling a message is caught and printed, so that message is
 * dropped.
 */
package app.cylavan.com.fcm;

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

import app.cylavan.com.R;
import app.cylavan.com.database.Database;
import app.cylavan.com.util.CommonUtils;
import app.cylavan.com.util.CustomRequest;
import app.cylavan.com.util.NotificationToMain;
import app.cylavan.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    public MyFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message Notification Body:  " + remoteMessage.getData());


        // With no activation code saved, the message is ignored completely: nothing is stored,
        // shown or acknowledged.
        if(!SharedPreference.getActivationCode(this).isEmpty()){
            try {

                // A payload with no SMSTYPE key makes get() return null, and the resulting
                // exception goes to the catch below, so nothing is stored.
                if(remoteMessage.getData().get("SMSTYPE").equals("1")){

                    Log.d(TAG, "Message Notification Body:  ");

                    Database database = Database.getDatabase(this);
                    // All arguments are evaluated before the insert runs, so a missing FW key or a
                    // non-numeric READSTATUS throws before anything is written. FW is stored as 1
                    // only for exactly "YES"; any other value is stored as 0.
                    database.insertNotiMsg( remoteMessage.getData().get("COMPOSEID"),
                            remoteMessage.getData().get("MSGID"),
                            remoteMessage.getData().get("FROM"),
                            "",
                            remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"),
                            remoteMessage.getData().get("FW").equals("YES") ? 1: 0,
                            Integer.parseInt( remoteMessage.getData().get("READSTATUS") ) );
                    // The ID field rides along under the key "Notificaion", spelled as it is, and
                    // receivers must use that same spelling.
                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    intent.putExtra("Notificaion",remoteMessage.getData().get("ID"));
                    sendBroadcast(intent);

                    // onMessageReceived runs on a worker thread, so the toast is posted to the
                    // main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this,
                                    " RO Noitification \n" + remoteMessage.getData().get("sub"),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                // Passing true keeps the MSGID out of the saved notification id and puts it on the
                // tap intent instead.
                notification("Notifcation", remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("MSGID"), true );

                }else{
                    Database database = Database.getDatabase(this);
                    database.insert( remoteMessage.getData().get("COMPOSEID"),
                            remoteMessage.getData().get("MSGID"),
                            remoteMessage.getData().get("FROM"),
                            "",
                            remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"),
                            remoteMessage.getData().get("FW").equals("YES") ? 1: 0,
                            Integer.parseInt( remoteMessage.getData().get("READSTATUS") ) );
                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    sendBroadcast(intent);
                    notification( remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("MSGID"), false );
                    // The acknowledgement is sent only after the insert and the notification have
                    // both succeeded; any earlier exception skips it.
                    sendAck( remoteMessage.getData().get("MSGID") );
                }

            }catch (Exception e){
                e.printStackTrace();

            }
        }

    }

    /**
     * Sends the delivery receipt as form fields built from the stored credentials, the device id
     * and the MSGID, to the URL derived from the activation code. Both listeners are empty, so
     * success and failure look the same to the caller and nothing is retried.
     */
    public void sendAck(String msgid) {
        final HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_MSGID", msgid);
        input.put("G_DLR", "Yes");
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("app_name", getPackageName());
        new CustomRequest().newStringRequest(this, false, CommonUtils.getDLR(SharedPreference.getActivationCode(this)), input,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }


    /**
     * A fixed id, used together with a fixed tag when posting, makes each new notification replace
     * the one before.
     */
    private final int NOTIFICATION_ID = 237;
    /**
     * Example: stored data "A - x<<>>B - y" gives two lines, so the title is "3 messages" and the
     * notification shows A, B, then the new line. With seven stored lines the title is "8
     * messages", the summary is "+2 more", and only the first five old lines plus the new one are
     * shown.
     */
    public void notification(String from, String message, String msg_id, boolean isNotification) {

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


        String data = SharedPreference.getNotification(this);
        // Used only when nothing is pending. For example, from "X" gives "1 X Messages".
        String msgTitle = "1 " + from + " Messages";
        final Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

        if (!data.isEmpty()) {
            String[] lines = data.split("<<>>");
            msgTitle = (lines.length + 1) + " messages";
            if (lines.length > 5)
                inboxStyle.setSummaryText("+" + (lines.length - 5) + " more");
            for (int i = 0; i < lines.length && i < 5; i++) {
                inboxStyle.addLine(lines[i]);
            }
            data += ("<<>>") + from + " - " + message;
            // Once more than one message is pending, the saved single-message id is cleared.
            SharedPreference.setNotificationId(this, "");
        }else{
            data = from + " - " + message;
            if(!isNotification){
                // Only the first pending message of the main type records its id;
                // notification-type messages carry theirs on the tap intent.
                SharedPreference.setNotificationId(this, msg_id);
            }
        }
        // The joined text is saved before posting, so the next call counts this message among the
        // pending ones.
        SharedPreference.setNotification(this,data);
        inboxStyle.setBigContentTitle("");
        inboxStyle.addLine(from + " - " + message);

        final NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes every notification this app is showing before posting the rebuilt one.
        nManager.cancelAll();
        final Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(msgTitle);
        builder.setContentText("RO");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(bitmap);
        builder.setAutoCancel(true);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);

        // A tap sends a broadcast to NotificationToMain. Extras are added only for
        // notification-type messages.
        Intent resultIntent = new Intent(this, NotificationToMain.class);
        if(isNotification) {
            Bundle b = new Bundle();
            b.putString("Notificaion", msg_id);
            resultIntent.putExtra("Notificaion",msg_id);
            resultIntent.putExtras(b);
        }

        // Taking the request code from the current time keeps each PendingIntent distinct, so an
        // older one with different extras is not reused.
        PendingIntent piResult = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), resultIntent, 0);

        builder.setContentIntent(piResult);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        builder.setStyle(inboxStyle);

        nManager.notify("app.ndrosms.com", NOTIFICATION_ID, builder.build());

    }
}
