package app.vvs.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.vvs.com.fcm.MyFirebaseMessagingService;
import app.vvs.com.message.MessageViewActivity;
import app.vvs.com.notification.NotificationActivity;
import app.vvs.com.util.NotificationToMain;
import app.vvs.com.util.SharedPreference;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTest {
    MyFirebaseMessagingService service;

    List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    void receive(String smsType, String id) {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(push(smsType, id, "Subject " + id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the system notification: its PendingIntent's broadcast, handed to NotificationToMain. */
    Intent tap() {
        Intent broadcast = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        new NotificationToMain().onReceive(context, broadcast);
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void inboxPushIsStoredNotifiedAndAcknowledged() throws Exception {
        signIn();
        receive("0", "M1");
        assertEquals("M1", db.getAllMessage().get(0).getId());
        assertEquals(1, notifications().size());
        waitFor(() -> server.deliveries.contains("DEMO M1 Yes"));
    }

    @Test
    public void notificationPushIsStoredToastedAndNotified() {
        signIn();
        receive("1", "N1");
        assertEquals("N1", db.getAllNotiMessage().get(0).getId());
        assertEquals(0, db.getAllMessage().size());
        assertEquals(" RO Noitification \nSubject N1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, notifications().size());
    }

    @Test
    public void pushWithoutActivationCodeIsDropped() {
        receive("0", "M1");
        receive("1", "N1");
        assertEquals(0, db.getAllMessage().size());
        assertEquals(0, db.getAllNotiMessage().size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void summaryCountsOnlyTheLinesNotShown() {
        signIn();
        for (int i = 1; i <= 6; i++) {
            receive("0", "M" + i);
        }
        assertNull(notifications().get(0).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        receive("0", "M7");
        assertEquals("+1 more", notifications().get(0).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void tapOpensWhatTheNotificationIsAbout() {
        signIn();
        receive("0", "M1");
        Intent opened = tap();
        assertEquals(MessageViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("M1", opened.getStringExtra("Message"));
        assertEquals("", SharedPreference.getNotification(context));

        receive("1", "N1");
        opened = tap();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("N1", opened.getStringExtra("Message"));

        receive("0", "M2");
        receive("0", "M3");
        assertEquals(MainActivity.class.getName(), tap().getComponent().getClassName());
    }
}
