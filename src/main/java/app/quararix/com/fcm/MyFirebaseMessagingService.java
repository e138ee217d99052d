/*
 * Handles incoming push data messages for an activated device. Each payload is saved to the local
 * database, a refresh broadcast tells the inbox to reload, and one grouped inbox-style
 * notification is posted. Payloads whose SMSTYPE is "1" go to the notification-message table, show
 * a toast on the main thread and are flagged as notifications. All others go to the message table
 * and are then acknowledged to the server through sendAck. notification keeps the text of earlier
 * entries in shared preferences, so each new message rebuilds the same notification with the
 * earlier lines plus the new one.
 */
package app.quararix.com.fcm;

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

import app.quararix.com.R;
import app.quararix.com.database.Database;
import app.quararix.com.util.CommonUtils;
import app.quararix.com.util.CustomRequest;
import app.quararix.com.util.NotificationToMain;
import app.quararix.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * A fixed id used with a fixed tag in notify, so each post replaces the previous notification
     * instead of adding another.
     */
    private final int NOTIFICATION_ID = 237;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message Notification Body:  " + remoteMessage.getData());

        // Messages are ignored until an activation code is stored; the same code also selects the
        // acknowledgement URL in sendAck.
        if(!SharedPreference.getActivationCode(this).isEmpty()) {


            // A missing key throws inside this block: a null SMSTYPE or FW fails on equals, and a
            // missing or non-numeric READSTATUS fails in parseInt before the insert runs. The
            // catch below then only prints the stack trace and skips the rest of the handling.
            try {
                if (remoteMessage.getData().get("SMSTYPE").equals("1")) {

                    Log.d(TAG, "Message Notification Body:  ");
                    Database database = Database.getDatabase(this);
                    // FW equal to "YES" is stored as 1 and anything else as 0, READSTATUS is
                    // stored as parsed, and the fourth field is passed as an empty string.
                    database.insertNotiMsg(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"), "",
                            remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"), remoteMessage.getData().get("time"), remoteMessage.getData().get("FW").equals("YES") ? 1 : 0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));

                    // The extra carries the payload's ID key, not MSGID, for this message type.
                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    intent.putExtra("Notificaion", remoteMessage.getData().get("ID"));
                    sendBroadcast(intent);

                    // onMessageReceived runs off the main thread, so the toast is posted to the
                    // main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this, " RO Noitification \n" + remoteMessage.getData().get("sub"), Toast.LENGTH_LONG).show();
                        }
                    });

                    // Passing true makes the tap intent carry MSGID and stops notification from
                    // storing a notification id.
                    notification("Notifcation", remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), true);
                } else {
                    // Same field rules and failure cases as the notification-table insert above.
                    Database.getDatabase(this).insert(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"), "",
                            remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"), remoteMessage.getData().get("time"), remoteMessage.getData().get("FW").equals("YES") ? 1 : 0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    sendBroadcast(new Intent("app.ndrosms.com.REFRESHINBOX"));
                    notification(remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), false);
                    // Only this branch acknowledges, and only after the message has been stored
                    // and the notification posted.
                    sendAck(remoteMessage.getData().get("MSGID"));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports delivery of one message id to the server. It posts the stored credentials, device id
     * and package name to the URL built from the activation code. Both listeners ignore the
     * outcome, so a failed acknowledgement is not retried here.
     */
    public void sendAck(String msgid){
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_MSGID", msgid);
        input.put("G_DLR", "Yes");
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("app_name", this.getPackageName());

        CustomRequest request = new CustomRequest();
        request.newStringRequest(MyFirebaseMessagingService.this, false, CommonUtils.getDLR(SharedPreference.getActivationCode(this)), input, new Response.Listener<String>() {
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
     * Earlier entries come from shared preferences as one string joined by "<<>>". Up to five
     * become inbox lines, the new "from - message" line is added last, and the appended string is
     * saved back for the next call. With seven stored entries, the first five are shown, the
     * summary reads "+2 more", and the title is "8 messages".
     */
    public void notification(String from, String message, String msg_id, boolean isNotification){

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        String data =  SharedPreference.getNotification(this);

        // With no pending data the title is "1 <from> Messages". With stored "A - x<<>>B - y",
        // lines.length is 2, so the title becomes "3 messages".
        String msgTitle = "1 " +  from + " Messages";
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

        String lines[];
        if(!data.isEmpty()){
            lines = data.split("<<>>");
             msgTitle =  (lines.length + 1 )  + " messages";

            if(lines.length > 5){
                inboxStyle.setSummaryText("+" + (lines.length  - 5 ) + " more");
            }

            for(int i = 0 ; i < lines.length && i < 5 ; i++){
                inboxStyle.addLine(lines[i]);
            }

            // The new entry is appended after the stored lines were added, so it appears only
            // once, through the addLine call below.
            data = data + "<<>>" + from + " - " + message;

            // When two or more entries are pending, the stored notification id is cleared; only a
            // lone non-notification message keeps its id.
            SharedPreference.setNotificationId(this, "");
        }
        else{
            data = from + " - " + message;

            if(!isNotification)
                SharedPreference.setNotificationId(this, msg_id);
        }

        SharedPreference.setNotification(this, data);

        inboxStyle.setBigContentTitle("");
        inboxStyle.addLine(from + " - " + message);

        NotificationManager nManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification this app has showing, so only the rebuilt one remains.
        nManager.cancelAll();

        Notification.Builder builder = new Notification.Builder(this);

        builder.setContentTitle(msgTitle);
        builder.setContentText("RO");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(bitmap);
        builder.setAutoCancel(true);
        Uri alarmSound =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);

        Intent resultIntent = new Intent(this, NotificationToMain.class);

        if(isNotification) {
            Bundle bundle = new Bundle();
            bundle.putString("Notificaion", msg_id);
            resultIntent.putExtra("Notificaion",msg_id);
            resultIntent.putExtras(bundle);
        }
        // The tap is delivered as a broadcast to NotificationToMain. The current time cast to int
        // gives a new request code on each post, so an earlier PendingIntent with different extras
        // is not matched and reused.
        PendingIntent piResult = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), resultIntent, 0);
        builder.setContentIntent(piResult);

        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setStyle(inboxStyle);

        nManager.notify("app.ndrosms.com", NOTIFICATION_ID, builder.build());
    }
}
