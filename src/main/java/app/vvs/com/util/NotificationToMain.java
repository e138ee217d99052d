package app.vvs.com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.vvs.com.MainActivity;
import app.vvs.com.message.MessageViewActivity;
import app.vvs.com.notification.NotificationActivity;

/**
 * The tap on the system notification: opens the notification message it names, else the one
 * pending inbox message, else MainActivity, and clears the pending lines.
 */
public class NotificationToMain extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String notification = intent.getStringExtra("Notificaion");
        String msgId = SharedPreference.getNotificationId(context);
        Intent i;
        if (notification != null) {
            i = new Intent(context, NotificationActivity.class);
            i.putExtra("Message", notification);
        } else if (!msgId.isEmpty()) {
            i = new Intent(context, MessageViewActivity.class);
            i.putExtra("Message", msgId);
        } else {
            i = new Intent(context, MainActivity.class);
        }
        SharedPreference.setNotification(context, "");
        SharedPreference.setNotificationId(context, "");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
