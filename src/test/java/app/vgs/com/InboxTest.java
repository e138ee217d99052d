/*
 * Robolectric tests of the inbox and its message pages. They cover the list in MainActivity, the
 * age text from InboxAdapter, and the MessageViewActivity pager that fetches bodies and marks them
 * read. They also cover attachment downloads through the shadow DownloadManager and what all three
 * pagers do when the server is stopped. open() taps an inbox row and builds the pager from the
 * intent it starts, and waitForFailure does the same for any list after switching the menu item.
 * Downloads are driven by setting a request's status and broadcasting completion, then idling the
 * main looper so the activity's receiver runs.
 */
package app.vgs.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.vgs.com.fcm.MyFirebaseMessagingService;
import app.vgs.com.forward.ForwardMessageViewActivity;
import app.vgs.com.message.MessageViewActivity;
import app.vgs.com.notification.NotificationActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class InboxTest extends AppTest {

    ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** Opens MainActivity and taps a row of the inbox. */
    MessageViewActivity open(int row) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        list(main).performItemClick(null, row, 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MessageViewActivity.class, page).setup().get();
    }

    @Test
    public void inboxShowsUnreadBoldAndRefreshesWhenAPushArrives() {
        signIn();
        storeMessage("M1", "");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(activity);
        TextView from = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.from);
        assertEquals("Office", from.getText().toString());
        // storeMessage stores the message unread, so its sender is drawn bold.
        assertEquals(Typeface.BOLD, from.getTypeface().getStyle());

        // A type "0" push arriving while the screen is open must grow the same list to two rows
        // once the main looper runs.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push("0", "M2", "News"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void messageAgeCountsAYearAs8760Hours() {
        long hour = 3600000L;
        String[] date = {"05", "03", "2026"};
        // The adapter is built only to call getMessageAge. The date array is day, month, year.
        InboxAdapter adapter = new InboxAdapter(db.getAllMessage(), context, false);
        // 8700 hours is under the 8760-hour year, so the age is shown as month and day built from
        // the date array. One minute past 8760 hours gives "1y ago" instead.
        assertEquals("Mar 05", adapter.getMessageAge(System.currentTimeMillis() - 8700 * hour, date));
        assertEquals("1y ago", adapter.getMessageAge(System.currentTimeMillis() - 8760 * hour - 60000, date));
    }

    @Test
    public void readingFetchesTheBodyShowsAttachmentsAndMarksRead() throws Exception {
        signIn();
        storeMessage("M1", "");
        storeMessage("M2", "");
        MessageViewActivity activity = open(1);
        // Row 1 opens the pager on page 1, and M1 is the message whose body is then fetched.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        waitFor(() -> !db.getMessage("M1").getMsg().isEmpty());
        // The database keeps the body as HTML, while the page shows the rendered text.
        assertEquals("<b>Hello</b>", db.getMessage("M1").getMsg());
        View page = page(activity, "Subject M1");
        assertEquals("Hello", ((TextView) page.findViewById(R.id.message)).getText().toString());
        // One child in the layout matches the single attachment in the fetched reply.
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.layout)).getChildCount());
        // Opening the page marks the message read as status 1.
        assertEquals(1, db.getMessage("M1").getStatus());
    }

    @Test
    public void attachmentDownloadsOnceThenOpens() throws Exception {
        signIn();
        storeMessage("M1", "Hello");
        db.updateMsgDetail("M1", "Hello", "[\"" + ATTACHMENT + "\"]");
        MessageViewActivity activity = open(0);
        View download = activity.findViewById(R.id.download);
        download.performClick();
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());
        // The request is still queued, so the second tap starts none and the request count stays
        // 1.
        download.performClick();
        assertEquals("file already in download queue", ShadowToast.getTextOfLatestToast());

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        assertEquals(1, shadow.getRequestCount());
        // report.pdf is where the finished download is said to be saved, and its Uri is what the
        // database must record.
        File file = new File(context.getExternalFilesDir(null), "report.pdf");
        Cursor queued = manager.query(new DownloadManager.Query());
        queued.moveToFirst();
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // A download that fails leaves the queue, so the next tap starts it again.
        shadowOf(shadow.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        download.performClick();
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());
        queued = manager.query(new DownloadManager.Query());
        queued.moveToFirst();
        // The failed request stays in the shadow's list, so the restarted one is the second row of
        // the query.
        queued.moveToNext();
        id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadow.getRequest(id);
        // The destination is set on the request so the completion handling can find the saved
        // file.
        request.setDestinationUri(Uri.fromFile(file));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        // The first element isHave returns for the attachment URL is the stored local Uri.
        assertEquals(Uri.fromFile(file).toString(), db.isHave(ATTACHMENT)[0]);
        // A successful download opens the file at once with ACTION_VIEW and the pdf MIME type.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        download.performClick();
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        // With the file recorded, a tap opens it again without queuing, so the count stays 2.
        assertEquals(2, shadow.getRequestCount());
    }

    /** Taps the first row of a list of MainActivity and waits for its page's spinner to go. */
    void waitForFailure(MainActivity main, int item, Class<? extends FragmentActivity> pager, String subject) throws Exception {
        shadowOf(main).clickMenuItem(item);
        list(main).performItemClick(null, 0, 0);
        FragmentActivity activity = Robolectric.buildActivity(pager, shadowOf(main).getNextStartedActivity()).setup().get();
        View spinner = page(activity, subject).findViewById(R.id.progressBar);
        // The spinner going to GONE marks the end of the failed fetch, after which the toast is
        // checked.
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals("Unable to load the message", ShadowToast.getTextOfLatestToast());
        // Resetting keeps the next call's toast check from passing on this call's toast.
        ShadowToast.reset();
    }

    @Test
    public void aBodyThatCannotBeFetchedStopsTheSpinnerAndSaysSo() throws Exception {
        signIn();
        storeMessage("M1", "");
        db.insertNotiMsg("CN1", "N1", "Office", "", "Closing", daysAgo(2), "10:00:00", 1, 0);
        db.insertFwdMsg("CM1", "M1", "Office", "", "Subject M1", daysAgo(2), "10:00:00", "boss@example.com");
        // With the server stopped, every body fetch fails. Each of the three pagers must hide its
        // spinner and show the same toast.
        server.stop();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitForFailure(main, MainActivity.INBOX, MessageViewActivity.class, "Subject M1");
        waitForFailure(main, MainActivity.NOTIFICATIONS, NotificationActivity.class, "Closing");
        waitForFailure(main, MainActivity.FORWARDED, ForwardMessageViewActivity.class, "Fwd: Subject M1");
    }
}
