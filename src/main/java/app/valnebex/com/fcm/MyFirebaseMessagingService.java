/*
 * Receives push data messages, stores each one locally, alerts the user and, for ordinary
 * messages, reports delivery back to the server. onMessageReceived picks a path from the SMSTYPE
 * field. It writes the message through Database, broadcasts an inbox-refresh intent, then calls
 * notification. notification merges the new line with the pending lines kept in SharedPreference
 * into one inbox-style notification. Only ordinary messages go on to sendAck, which posts the
 * message id with the stored credentials and ignores the reply.
 */
package app.valnebex.com.fcm;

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

import app.valnebex.com.R;
import app.valnebex.com.database.Database;
import app.valnebex.com.util.CommonUtils;
import app.valnebex.com.util.CustomRequest;
import app.valnebex.com.util.NotificationToMain;
import app.valnebex.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Fixed id, used with a fixed tag in notify, so each new alert replaces the previous one
     * instead of adding another.
     */
    private final int NOTIFICATION_ID = 237;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Message Notification Body:  " + remoteMessage.getData());
        // Messages are dropped without storing or alerting while no activation code is saved; the
        // same code is used to build the acknowledgement URL.
        if(!SharedPreference.getActivationCode(this).isEmpty())
        {
            // A missing field makes get return null, so the equals or parseInt calls throw, as
            // does a non-numeric READSTATUS. Arguments are evaluated before the insert runs, so
            // the catch swallows the error and nothing for that message is stored, broadcast,
            // shown or acknowledged.
            try {
                // SMSTYPE "1" routes the message to insertNotiMsg, which skips the
                // acknowledgement. Every other value, including any other string, goes to insert
                // as an ordinary message.
                if(remoteMessage.getData().get("SMSTYPE").equals("1"))
                {

                    Log.d(TAG, "Message Notification Body:  ");

                    Database database = Database.getDatabase(this);

                    // FW "YES" is stored as 1 and any other value as 0. READSTATUS must parse as
                    // an integer.
                    database.insertNotiMsg(remoteMessage.getData().get("COMPOSEID"),
                            remoteMessage.getData().get("MSGID"),
                            remoteMessage.getData().get("FROM"),
                            "",
                            remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"),
                            remoteMessage.getData().get("FW").equals("YES")?1:0,
                            Integer.parseInt(remoteMessage.getData().get("READSTATUS")));

                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");

                    // Unlike the ordinary branch, this broadcast carries the message's ID field
                    // under the key Notificaion.
                    intent.putExtra("Notificaion", remoteMessage.getData().get("ID"));

                    MyFirebaseMessagingService.this.sendBroadcast(intent);


                    // This callback runs off the main thread, so the toast is posted to the main
                    // looper to be shown.
                    Handler handler  = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this," RO Noitification \n"+remoteMessage.getData().get("sub"), Toast.LENGTH_LONG).show();
                        }
                    });

                    // Passing true makes notification put this message id into the tap intent and
                    // leaves the stored notification id untouched.
                    notification("Notifcation", remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), true);

                }
                else {


                    Database database = Database.getDatabase(this);

                    database.insert(remoteMessage.getData().get("COMPOSEID"),
                            remoteMessage.getData().get("MSGID"),
                            remoteMessage.getData().get("FROM"),
                            "",
                            remoteMessage.getData().get("sub"),
                            remoteMessage.getData().get("date"),
                            remoteMessage.getData().get("time"),
                            remoteMessage.getData().get("FW").equals("YES")?1:0,
                            Integer.parseInt(remoteMessage.getData().get("READSTATUS")));


                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    sendBroadcast(intent);

                    // Here the sender becomes the line prefix. Passing false lets notification
                    // remember this message id when it is the only pending one.
                    notification(remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), false);

                    // Acknowledged only after the message has been stored and shown.
                    sendAck(remoteMessage.getData().get("MSGID"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reports delivery of one message id by posting the pin, password, user name, device id and
     * package name to the URL derived from the activation code. Both callbacks are empty, so the
     * outcome is neither checked nor retried.
     */
    public void sendAck(String msgid)
    {
        HashMap<String, String> input = new HashMap<String, String>();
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
     * Keeps a running list of unseen lines in SharedPreference joined by "<<>>" and rebuilds one
     * inbox-style notification from it on each call. Example: stored "A - hi<<>>B - yo" gives 2
     * lines, the title "3 messages", both old lines, then the new one. With 7 stored lines the
     * summary reads "+2 more" and only the first five old lines plus the new one are shown. With
     * nothing stored the title is "1 <from> Messages".
     */
    public void notification(String from, String message, String msg_id, boolean isNotification)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        String data = SharedPreference.getNotification(this);

        String msgTitle = "1 "+from+" Messages";

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

        if(!data.isEmpty())
        {
            String []lines = data.split("<<>>");
            msgTitle = (lines.length+1)+" messages";

            if(lines.length>5)
            {
                inboxStyle.setSummaryText("+"+(lines.length-5)+" more");
            }

            for (int i = 0;(i < lines.length && i < 5);i++) {
                inboxStyle.addLine(lines[i]);
            }


            data = data+"<<>>"+from+" - "+message;

            // Once several messages are stacked, no single message id is kept.
            SharedPreference.setNotificationId(this, "");
        }
        else
        {
            data = from+" - "+message;

            // Only an ordinary message that starts a fresh list records its id.
            if(!isNotification)
            SharedPreference.setNotificationId(this, msg_id);
        }

        SharedPreference.setNotification(this, data);

        inboxStyle.setBigContentTitle("");

        inboxStyle.addLine(from+" - "+message);

        NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Clears every notification this app has posted, so only the rebuilt summary remains.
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

        if(isNotification)
        {
            Bundle bundle = new Bundle();
            bundle.putString("Notificaion", msg_id);
            resultIntent.putExtra("Notificaion", msg_id);
            resultIntent.putExtras(bundle);
        }
        // The current time cast to int is the request code, so each posting normally gets its own
        // PendingIntent rather than reusing an earlier one.
        PendingIntent piResult = PendingIntent.getBroadcast(this, (int)System.currentTimeMillis(), resultIntent, 0);
        builder.setContentIntent(piResult);

        builder.setDefaults(Notification.DEFAULT_SOUND);

        builder.setStyle(inboxStyle);

        nManager.notify("app.ndrosms.com", NOTIFICATION_ID, builder.build());

    }
}
