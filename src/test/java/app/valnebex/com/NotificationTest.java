/*
 * Robolectric tests of the notification screens: the list reached from MainActivity's menu, the
 * NotificationActivity pager it opens, forwarding from a page, and restarting a failed attachment
 * download. Rows are written straight into the database with insertNotiMsg. updateNotifyMsgDetail
 * sets a body and a JSON array of attachment URLs, so the pager has nothing to fetch. Downloads
 * are driven through the shadow DownloadManager by setting a request's status and sending the
 * completion broadcast by hand.
 */
package app.valnebex.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.valnebex.com.forward.ForwardActivity;
import app.valnebex.com.notification.NotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NotificationTest extends AppTest {

    @Test
    public void notificationListOpensItsPagerWhichFetchesTheBodyAndMarksRead() throws Exception {
        signIn();
        // The empty body leaves the message unfetched, so opening its page must fetch it.
        db.insertNotiMsg("CN1", "N1", "Office", "", "Closing", daysAgo(2), "10:00:00", 1, 0);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(MainActivity.NOTIFICATIONS);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // The row view is built by calling the adapter directly, and its from view shows the
        // subject "Closing".
        assertEquals("Closing", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.from)).getText().toString());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        NotificationActivity pager = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        // The pager fetches the body, and the server answers "Office closed". Waiting on the
        // database ensures the body is stored before the page text is checked.
        waitFor(() -> "Office closed".equals(db.getAllNotiMessage().get(0).getMsg()));
        assertEquals("Office closed", ((TextView) page(pager, "Closing").findViewById(R.id.message)).getText().toString());
        // Status 1 after the page opens marks the notification read.
        assertEquals(1, db.getAllNotiMessage().get(0).getStatus());
    }

    @Test
    public void notificationPageForwardsThroughNotiFwd() throws Exception {
        signIn();
        db.insertNotiMsg("CN1", "N1", "Office", "Office closed", "Closing", daysAgo(2), "10:00:00", 1, 0);
        // An empty array gives the page a body and no attachments.
        db.updateNotifyMsgDetail("N1", "Office closed", "[]");
        Intent open = new Intent(context, NotificationActivity.class).putExtra("Message", "N1");
        NotificationActivity pager = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        pager.findViewById(R.id.fwd).performClick();
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) forward.findViewById(R.id.to)).setText("boss@example.com");
        shadowOf(forward).clickMenuItem(R.id.action_send);
        waitFor(() -> "Message forwarded".equals(ShadowToast.getTextOfLatestToast()));
        // The server records the forward as NotiFwd followed by the activation code, the
        // notification id and the address.
        assertEquals("NotiFwd DEMO N1 boss@example.com", server.forwards.get(0));
    }

    @Test
    public void aFailedAttachmentDownloadCanBeStartedAgain() {
        signIn();
        db.insertNotiMsg("CN1", "N1", "Office", "Office closed", "Closing", daysAgo(2), "10:00:00", 1, 0);
        // A one-element array binds the page's download view to that single attachment.
        db.updateNotifyMsgDetail("N1", "Office closed", "[\"" + ATTACHMENT + "\"]");
        Intent open = new Intent(context, NotificationActivity.class).putExtra("Message", "N1");
        NotificationActivity pager = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        View download = pager.findViewById(R.id.download);
        download.performClick();
        DownloadManager manager = (DownloadManager) pager.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = manager.query(new DownloadManager.Query());
        queued.moveToFirst();
        // Only one request is queued, so the first row of the query holds its id.
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // Marking the request failed and broadcasting ACTION_DOWNLOAD_COMPLETE with its id lets
        // the activity see the download end without success. Idling the main looper delivers the
        // broadcast.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        pager.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        download.performClick();
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());
        // The second tap queues a new request instead of reporting the file as already queued, so
        // the count reaches 2.
        assertEquals(2, shadowOf(manager).getRequestCount());
    }
}
