package app.vvs.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.vvs.com.forward.ForwardActivity;
import app.vvs.com.notification.NotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NotificationTest extends AppTest {

    @Test
    public void notificationListOpensItsPagerWhichFetchesTheBodyAndMarksRead() throws Exception {
        signIn();
        db.insertNotiMsg("CN1", "N1", "Office", "", "Closing", daysAgo(2), "10:00:00", 1, 0);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(MainActivity.NOTIFICATIONS);
        ListView list = (ListView) main.findViewById(R.id.listView);
        assertEquals("Closing", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.from)).getText().toString());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        NotificationActivity pager = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        waitFor(() -> "Office closed".equals(db.getAllNotiMessage().get(0).getMsg()));
        assertEquals("Office closed", ((TextView) page(pager, "Closing").findViewById(R.id.message)).getText().toString());
        assertEquals(1, db.getAllNotiMessage().get(0).getStatus());
    }

    @Test
    public void notificationPageForwardsThroughNotiFwd() throws Exception {
        signIn();
        db.insertNotiMsg("CN1", "N1", "Office", "Office closed", "Closing", daysAgo(2), "10:00:00", 1, 0);
        db.updateNotifyMsgDetail("N1", "Office closed", "[]");
        Intent open = new Intent(context, NotificationActivity.class).putExtra("Message", "N1");
        NotificationActivity pager = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        pager.findViewById(R.id.fwd).performClick();
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) forward.findViewById(R.id.to)).setText("boss@example.com");
        shadowOf(forward).clickMenuItem(R.id.action_send);
        waitFor(() -> "Message forwarded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("NotiFwd DEMO N1 boss@example.com", server.forwards.get(0));
    }
}
