/*
 * Handles incoming push data messages once an activation code is saved. Each message is stored in
 * the local database, an inbox-refresh broadcast is sent, and one grouped notification is posted.
 * Messages whose SMSTYPE is "1" go to the notification table and show a toast; all others go to
 * the inbox table and are acknowledged to the server through sendAck. notification() keeps the
 * text of earlier posts in shared preferences, joined by "<<>>", so each post shows a running
 * count and recent lines. Each post replaces the previous one under a single tag and id.
 */
package app.vvs.com.fcm;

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

import app.vvs.com.R;
import app.vvs.com.database.Database;
import app.vvs.com.util.CommonUtils;
import app.vvs.com.util.CustomRequest;
import app.vvs.com.util.NotificationToMain;
import app.vvs.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Fixed id, used together with a fixed tag in notify, so each new post replaces the previous
     * one instead of stacking.
     */
    private final int NOTIFICATION_ID = 237;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message Notification Body: " + " " + remoteMessage.getData());

        // With an empty activation code the message is dropped: nothing is stored, broadcast or
        // shown.
        if (!SharedPreference.getActivationCode(this).isEmpty()) {
            // A missing key makes get() return null, and the following equals() or parseInt() then
            // throws. The catch below swallows it, so the steps after the failing call in that
            // branch do not run.
            try {

                if (remoteMessage.getData().get("SMSTYPE").equals("1")) {
                    Log.d(TAG, "Message Notification Body: " + " ");
                    Database db = Database.getDatabase(this);
                    // An FW of exactly "YES" is stored as 1 and anything else as 0. READSTATUS
                    // must parse as an integer or the insert is skipped.
                    db.insertNotiMsg(remoteMessage.getData().get("COMPOSEID"), remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"), "", remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"), remoteMessage.getData().get("time"), (remoteMessage.getData().get("FW").equals("YES") ? 1 : 0), Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    Intent broadIntent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    broadIntent.putExtra("Notificaion", remoteMessage.getData().get("ID"));
                    sendBroadcast(broadIntent);
                    // onMessageReceived runs off the main thread, so the toast is posted to the
                    // main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this, " RO Noitification \n" + remoteMessage.getData().get("sub"), Toast.LENGTH_LONG).show();
                        }
                    });
                    // Passing true makes notification() put MSGID on the tap intent and leave the
                    // saved notification id untouched.
                    notification("Notifcation", remoteMessage.getData().get("sub"),remoteMessage.getData().get("MSGID"), true);
                } else {
                    Database db = Database.getDatabase(this);
                    db.insert(
                            remoteMessage.getData().get("COMPOSEID"),
                            remoteMessage.getData().get("MSGID"),
                            remoteMessage.getData().get("FROM"),
                            "",
                            remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"),
                            (remoteMessage.getData().get("FW").equals("YES") ? 1 : 0),
                            Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    Intent broadIntent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    sendBroadcast(broadIntent);
                    // Here the sender's FROM value becomes the notification title, instead of the
                    // fixed title used for SMSTYPE "1".
                    notification(remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"),remoteMessage.getData().get("MSGID"), false);
                    // Only inbox messages are acknowledged. This runs last, so any exception
                    // earlier in the branch also skips the acknowledgement.
                    sendAck(remoteMessage.getData().get("MSGID"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a delivery report for one message id, with the saved credentials, device id and
     * package name, to a URL built from the activation code. Both listeners are empty, so the
     * reply and any error are ignored.
     */
    public void sendAck(String msgid)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("G_PIN", SharedPreference.getPin(MyFirebaseMessagingService.this));
        params.put("G_DEVICE", CommonUtils.getDeviceId(MyFirebaseMessagingService.this));
        params.put("G_PASS", SharedPreference.getPassword(MyFirebaseMessagingService.this));
        params.put("G_MSGID", msgid);
        params.put("G_DLR", "Yes");
        params.put("G_USERNAME", SharedPreference.getUserName(MyFirebaseMessagingService.this));
        params.put("app_name", getPackageName());
        new CustomRequest().newStringRequest(MyFirebaseMessagingService.this, false, CommonUtils.getDLR(SharedPreference.getActivationCode(this)), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }
    /**
     * The stored history is read before the new entry is appended, so the count and inbox lines
     * describe earlier messages, and the current one is added last.
     */
    public void notification(String messageTitle, String messageBody, String msg_id,boolean isNotification) {

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        String data = SharedPreference.getNotification(MyFirebaseMessagingService.this);

        // Title used when no history exists, e.g. a title of "X" gives "1 X Messages".
        String msgTitle = 1 + " " + messageTitle + " Messages";
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

        if (!data.isEmpty()) {
            String[] lines = data.split("<<>>");
            // Concatenation runs left to right, so lines.length + 1 is added as numbers first. Two
            // stored entries give "3 messages".
            msgTitle = lines.length + 1 + " messages";
            // The summary counts stored entries beyond the first five lines. For example, 7 stored
            // gives "+2 more", and exactly 5 gives no summary.
            if (lines.length > 5) {
                inboxStyle.setSummaryText("+" + (lines.length - 5) + " more");
            }
            // At most five stored lines are shown, and the new line is added after them, so the
            // view can hold six.
            for (int j = 0; j < lines.length && j < 5; j++) {
                inboxStyle.addLine(lines[j]);
            }
            data = data + "<<>>" + messageTitle + " - " + messageBody;
            // Once more than one message is pending, the saved single-message id is cleared.
            SharedPreference.setNotificationId(MyFirebaseMessagingService.this,"");
        } else {
            data = messageTitle + " - " + messageBody;
            if(!isNotification) {
                // The id is kept only for an inbox message that arrives with no history.
                SharedPreference.setNotificationId(MyFirebaseMessagingService.this, msg_id);
            }
        }

        SharedPreference.setNotification(MyFirebaseMessagingService.this, data);
        inboxStyle.setBigContentTitle("");
        inboxStyle.addLine(messageTitle + " - " + messageBody);
        NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted before posting the new one.
        nManager.cancelAll();
        Notification.Builder builder = new Notification.Builder(MyFirebaseMessagingService.this);
        builder.setContentTitle(msgTitle);
        builder.setContentText("RO");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(bmp);
        builder.setAutoCancel(true);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);

        Intent resultIntent = new Intent(MyFirebaseMessagingService.this, NotificationToMain.class);
        if (isNotification) {
            Bundle bundle = new Bundle();
            bundle.putString("Notificaion", msg_id);
            resultIntent.putExtra("Notificaion", msg_id);
            resultIntent.putExtras(bundle);
        }
        // The request code comes from the current time cut to an int. This gives each post a
        // distinct PendingIntent rather than matching an earlier one that carries old extras.
        PendingIntent piResult = PendingIntent.getBroadcast(MyFirebaseMessagingService.this, (int) System.currentTimeMillis(), resultIntent, 0);
        builder.setContentIntent(piResult);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setStyle(inboxStyle);
        nManager.notify("app.ndrosms.com", NOTIFICATION_ID, builder.build());

    }

}
