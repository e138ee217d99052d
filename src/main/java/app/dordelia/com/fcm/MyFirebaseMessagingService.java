/*
 * Receives Firebase Cloud Messaging data messages and acts on them only while an activation code
 * is stored: it saves each message locally, tells the inbox to refresh and shows one stacked
 * system notification. onMessageReceived picks the path from the SMSTYPE field. Type "1" goes to
 * the notification table, shows a toast and a notification whose tap carries the message id. Any
 * other type goes to the regular message table, puts the sender in the notification title and then
 * calls sendAck to report delivery. notification keeps the pending lines in shared preferences,
 * joined by "<<>>", so each new message rebuilds a single inbox-style notification from all lines
 * not yet cleared.
 */
package app.dordelia.com.fcm;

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

import app.dordelia.com.R;
import app.dordelia.com.database.Database;
import app.dordelia.com.util.CommonUtils;
import app.dordelia.com.util.CustomRequest;
import app.dordelia.com.util.NotificationToMain;
import app.dordelia.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Fixed id used with a fixed tag in notify, so each post replaces the previous notification
     * instead of adding another.
     */
    private final int NOTIFICATION_ID = 237;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message Notification Body:  " + remoteMessage.getData());

        // With no activation code the message is dropped; the same code is what sendAck builds its
        // server URL from.
        if (!SharedPreference.getActivationCode(this).isEmpty()) {
            try {
                // getData is a map of strings. A missing SMSTYPE, FW or READSTATUS key, or a
                // READSTATUS that is not a number, throws before the insert runs and is caught
                // below, so nothing is stored or shown.
                if(remoteMessage.getData().get("SMSTYPE").equals("1")){
                    Log.d(TAG, "Message Notification Body:  " );
                    Database db = Database.getDatabase(this);
                    // FW becomes 1 only for the exact text "YES" and 0 for any other value;
                    // READSTATUS must parse as an int. The fourth column is always an empty string
                    // here.
                    db.insertNotiMsg(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"),
                            "", remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"), (remoteMessage.getData().get("FW").equals("YES"))?1:0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    // Receivers of this action reload the inbox; the extra carries the ID field
                    // under the key spelled "Notificaion".
                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    intent.putExtra("Notificaion", remoteMessage.getData().get("ID"));
                    sendBroadcast(intent);
                    // Firebase calls onMessageReceived on a background thread, so the toast is
                    // posted to the main looper, where it can be shown.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this, " RO Noitification \n" +remoteMessage.getData().get("sub") , Toast.LENGTH_LONG).show();
                        }
                    });
                    // isNotification true keeps the message id out of the stored notification id
                    // and puts it in the tap intent instead.
                    notification("Notifcation", remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), true);
                }else {
                    Database db = Database.getDatabase(this);
                    db.insert(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"),
                            "", remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"), (remoteMessage.getData().get("FW").equals("YES"))?1:0,
                            Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    sendBroadcast(new Intent("app.ndrosms.com.REFRESHINBOX"));
                    notification( remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), false);
                    // The acknowledgement is sent only for regular messages, after they are saved
                    // and announced.
                    sendAck(remoteMessage.getData().get("MSGID"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a delivery report for msgid, with the stored login fields and G_DLR set to "Yes", to
     * the URL built from the activation code. Both listeners are empty, so success or failure
     * changes nothing in the app.
     */
    public void sendAck(String msgid){
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_MSGID", msgid);
        input.put("G_DLR", "Yes");
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("app_name", getPackageName());

        new CustomRequest().newStringRequest(this, false, CommonUtils.getDLR(SharedPreference.getActivationCode(this)), input, new Response.Listener<String>() {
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
     * Appends one line to the pending list in preferences and reposts the single notification.
     * Example: stored "A - x<<>>B - y" splits into 2 lines, so the title becomes "3 messages",
     * both lines are added and then "C - z", and the stored text grows to three entries. With 7
     * stored lines only the first 5 are shown plus the new one, and the summary reads "+2 more".
     */
    public void notification(String from, String message, String msg_id, boolean isNotification) {

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        String data = SharedPreference.getNotification(this);
        // Title used only when nothing is pending; a sender "X" gives "1 X Messages".
        String msgTitle = "1 "+from +" Messages";
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

        // When earlier lines exist the stored notification id is cleared, because a tap no longer
        // points to one message. With an empty list, a regular message records its own id instead.
        if(!data.isEmpty()){
            String[] lines = data.split("<<>>");
            msgTitle = (lines.length + 1) +" messages";
            if(lines.length > 5)
                inboxStyle.setSummaryText("+"+(lines.length - 5)+" more");
            for(int i=0; i<lines.length && i < 5; i ++){
                inboxStyle.addLine(lines[i]);
            }
            data = data+"<<>>"+from +" - "+message;
            SharedPreference.setNotificationId(this, "");
        }
        else{
            data = from +" - "+message;
            if(!isNotification)
                SharedPreference.setNotificationId(this, msg_id);
        }
        SharedPreference.setNotification(this, data);
        inboxStyle.setBigContentTitle("");
        inboxStyle.addLine(from +" - "+message);

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted before the rebuilt one is shown.
        nManager.cancelAll();

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(msgTitle);
        builder.setContentText("RO");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(bitmap);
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

        // The time-based request code keeps each PendingIntent distinct, so a cached one with the
        // same code cannot replace the new extras. getBroadcast means a tap reaches
        // NotificationToMain as a broadcast.
        PendingIntent piResult = PendingIntent.getBroadcast(this, (int)System.currentTimeMillis() /* Request code */,
                resultIntent,
                0);
        builder.setContentIntent(piResult);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setStyle(inboxStyle);

        nManager.notify("app.ndrosms.com", NOTIFICATION_ID, builder.build());

    }
}
