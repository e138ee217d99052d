/*
 * Hosts a ViewPager over every notification message in the Database, newest first, opening at the
 * message whose id arrives in the "Message" extra. Each page is a MessageFragment that reads its
 * Message back through getMessage. The activity also runs attachment downloads for those
 * fragments: startDownload queues a URL with the system DownloadManager and records its id, and a
 * receiver registered in onCreate and unregistered in onDestroy waits for completion, saves the
 * local URI in the Database and opens the file. Opening maps the URL extension to a MIME type and
 * launches a viewer, falling back to a store search when none is installed.
 */
package app.dordelia.com.notification;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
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

import app.dordelia.com.Message;
import app.dordelia.com.R;
import app.dordelia.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Sorted newest first in onCreate; a page index is an index into this list.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    int current;

    /**
     * downloads and downloadsUrl are parallel lists: the id at index n belongs to the URL at index
     * n, so entries are added and removed in pairs.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();
    DownloadManager downloadManager;
    /**
     * Receives completion broadcasts for any download and acts only on ids that startDownload
     * queued.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // Only successful downloads are recorded; any completion is removed.
                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {
                            String uriString = c
                                    .getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            // Position of the id, used to find its URL in the parallel list.
                            int pos = downloads.indexOf(downloadId);

                            Database database = Database.getDatabase(NotificationActivity.this);
                            // Records URL to local URI so the fragment's isHave lookup opens the
                            // file next time instead of downloading it again.
                            database.insertDownload(downloadsUrl.get(pos), uriString);

                            // The URL is passed as well because its extension decides the MIME
                            // type.
                            openFile(uriString, downloadsUrl.get(pos));
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);

                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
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


        Database db = Database.getDatabase(this);
        msgInbox = db.getAllNotiMessage();
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                // Arguments are swapped so larger, later timestamps sort first.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        // Finds the index of the message with the given id; if none matches, i ends equal to the
        // list size.
        String curr = getIntent().getStringExtra("Message");
        int i = 0;
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr)) {
                break;
            } else {
                i++;
            }
        }
        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        // The adapter is set before setCurrentItem so the requested page exists.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);
        // Registered here and unregistered in onDestroy, tying the receiver to the activity's
        // lifetime.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marks each page read when it becomes selected; the listener is added after
                // setCurrentItem, so the first page shown is marked by its fragment instead.
                Message message = getMessage(position);
                Database database = Database.getDatabase(NotificationActivity.this);
                database.updateReadNotifyStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Used by MessageFragment with its argument position; throws if that position is outside the
     * list.
     */
    Message getMessage(int position) {
        return msgInbox.get(position);
    }

    /**
     * Creates one MessageFragment per message up front, each holding only its index, and serves
     * them by position; the count follows msgInbox.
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
            return msgInbox.size();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public void openFile(String uri, String url) {
        String mime = "";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);
            Intent install = new Intent(Intent.ACTION_VIEW);
            if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
                install.setDataAndType(Uri.parse(uri), "image/*");
                mime = "image/*";
            } else {
                if (attType.equalsIgnoreCase("pdf")) {
                    install.setDataAndType(Uri.parse(uri),
                            "application/pdf");
                    mime = "application/pdf";
                } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                    install.setDataAndType(Uri.parse(uri),
                            "application/msword");
                    mime = "application/msword";
                } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                    install.setDataAndType(Uri.parse(uri),
                            "application/vnd.ms-excel");
                    mime = "application/vnd.ms-excel";
                } else if (attType.equalsIgnoreCase("zip")) {
                    install.setDataAndType(Uri.parse(uri), "application/zip");
                    mime = "application/zip";
                } else if (attType.equalsIgnoreCase("txt")) {
                    install.setDataAndType(Uri.parse(uri), "text/plain");
                    mime = "text/*";
                }
            }
            if (!mime.isEmpty())
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            else
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            // The search query uses the MIME type chosen before the failure, which may still be
            // empty.
            Uri uri1 = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Launches a viewer for the attachment with the given MIME type and does nothing for a null
     * URI.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {

            // file:// URIs have to be shared through the FileProvider
            if ("file".equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(
                        this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Lets the chosen viewer read a content URI that this app grants; without the flag the
            // viewer cannot read a file shared through the FileProvider.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(openAttachmentIntent);

            } catch (ActivityNotFoundException e) {
                // When no app handles the type, falls back to a store search for that MIME type,
                // and to a toast if no store app is present.
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Returns false without queuing when the URL is already pending, so repeated taps do not start
     * duplicate downloads; otherwise it records the URL, enqueues the request and records the
     * returned id at the matching index.
     */
    public boolean startDownload(String url) {

        if (downloadsUrl.contains(url)) {
            return false;
        }
        Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
        downloadsUrl.add(url);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        downloads.add(downloadManager.enqueue(request));
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back.
        onBackPressed();
        return true;
    }
}
