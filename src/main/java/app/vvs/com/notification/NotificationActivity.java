/*
 * Hosts a swipeable pager over all stored notification messages, sorted newest first, and opens on
 * the one whose id arrives in the "Message" extra. Each page is a MessageFragment that reads its
 * Message back through getMessage by index, so msgInbox must keep this order while the pager
 * exists. The activity also owns attachment downloads. startDownload queues a DownloadManager
 * request and records its URL and id at matching positions in two lists. A receiver registered in
 * onCreate and unregistered in onDestroy then records each finished file in the database and opens
 * it through openFile.
 */
package app.vvs.com.notification;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import app.vvs.com.Message;
import app.vvs.com.R;
import app.vvs.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationActivity extends AppCompatActivity {
    /**
     * Position of the message named in the intent; it equals the list size when no id matches.
     */
    int current;
    ArrayList<Message> msgInbox = new ArrayList<>();
    DownloadManager downloadManager;
    /**
     * Parallel to downloadsUrl: the same index pairs a DownloadManager id with the URL it fetches.
     * Every add and remove must touch both lists.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();

    /**
     * Handles only downloads started by this activity. Entries are removed when the download
     * ends, so until then startDownload keeps returning false for that URL.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The id defaults to 0 when the extra is absent.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // Queries that single download; moveToFirst is false when the manager no
                    // longer has a row for it.
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            // The local URI is saved next to the original URL, so a later isHave
                            // lookup finds it and the download button opens the file instead of
                            // fetching it again.
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(NotificationActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));
                            // pos is an int, so this removes by index rather than by value, and
                            // both lists shrink together to keep their positions aligned.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a successful download the entry is already gone, so indexOf returns -1
                    // and nothing is removed twice.
                    if (pos >= 0) {
                        downloads.remove(pos);
                        downloadsUrl.remove(pos);
                    }
                }


            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Notification Message");

        // The sort below is needed because fragments address messages by their position in this
        // sorted list.
        msgInbox = Database.getDatabase(NotificationActivity.this).getAllNotiMessage();

        // Newest messages first
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                // Long.compare orders newest first without the overflow a subtraction cast to int
                // could cause.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });
        int i = 0;
        // Linear search by id: i stops at the first match, and with no match it ends equal to the
        // list size.
        String curr = getIntent().getStringExtra("Message");
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr)) {
                break;
            } else {
                i++;
            }
        }
        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        // The adapter is set before setCurrentItem so the pager has pages to jump to.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);

        // Paired with unregisterReceiver in onDestroy; downloads that finish after the activity is
        // destroyed are not recorded here.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // Runs on each page change and marks that page's message read again, even if it
                // already is.
                Message message = getMessage(position);

                    Database.getDatabase(NotificationActivity.this).updateReadNotifyStatus(message.getId());

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Indexes msgInbox directly; a position outside the list throws IndexOutOfBoundsException.
     */
    Message getMessage(int position) {
        return msgInbox.get(position);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);


    }

    /**
     * The MIME type is chosen from the extension of the original URL, not the local URI. For
     * example, "sheet.xlsx" gives "application/vnd.ms-excel". An unrecognised extension leaves
     * mime empty, which shows a toast, and any exception opens a store search with whatever mime
     * was found so far.
     */
    public void openFile(String uri, String url) {

        // Get URI and MIME type of file

        String mime = "";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);


            Intent install = new Intent(Intent.ACTION_VIEW);

            if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
                install.setDataAndType(Uri.parse(uri), "image/*");
                mime = "image/*";
            } else if (attType.equalsIgnoreCase("pdf")) {
                install.setDataAndType(Uri.parse(uri), "application/pdf");
                mime = "application/pdf";
            } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                install.setDataAndType(Uri.parse(uri), "application/msword");

                mime = "application/msword";
            } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                mime = "application/vnd.ms-excel";
            } else if (attType.equalsIgnoreCase("zip")) {
                install.setDataAndType(Uri.parse(uri), "application/zip");
                mime = "application/zip";
            } else if (attType.equalsIgnoreCase("txt")) {
                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime = "text/*";
            }
            if (!mime.isEmpty()) {

                openDownloadedAttachment(this, Uri.parse(uri), mime);

            } else {
                Toast.makeText(NotificationActivity.this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Toast.makeText(NotificationActivity.this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri uri1 = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(NotificationActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {

        // A null URI does nothing.
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                final File file = new File(attachmentUri.getPath());


                // file: URIs are turned into content URIs through FileProvider so another app can
                // read the file under a permission grant; the file must lie in a path configured
                // for that provider.
                attachmentUri = FileProvider.getUriForFile(NotificationActivity.this,
                        "com.freshdesk.helpdesk.provider", file);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Grants the receiving app read access to the content URI for this intent only.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(NotificationActivity.this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(NotificationActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Returns false without queuing when the URL is already in progress, and true after enqueuing
     * a request with default settings.
     */
    public boolean startDownload(String url) {
        boolean started = false;
        if (downloadsUrl.contains(url)) {

        } else {
            started = true;
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            // The URL is added before the id so both lists grow together and the receiver can find
            // the URL at the id's index.
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            long reference = downloadManager.enqueue(request);
            downloads.add(reference);
        }

        return started;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * All fragments are created up front, one per message, each given its list position as its
     * index.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {


        ArrayList<MessageFragment> messageFragments = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            for (int i = 0; i < msgInbox.size(); i++) {
                messageFragments.add(MessageFragment.newInstance(i, ""));
            }

        }

        @Override
        public Fragment getItem(int position) {

            return messageFragments.get(position);
        }

        @Override
        public int getCount() {
            // The count comes from msgInbox, which has the same size as messageFragments because
            // both are built from it.
            return msgInbox.size();
        }
    }


}
