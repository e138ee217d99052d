/*
 * Hosts a swipe pager of notification messages and handles attachment downloads for its pages. On
 * creation it loads every notification message from the database, sorts them newest first, builds
 * one MessageFragment per list index and opens the page whose id came in the Message extra.
 * Fragments call back into it for their Message, to start a download and to open a file. Downloads
 * are tracked in two parallel lists of ids and URLs. A receiver registered in onCreate records
 * each finished download, opens it and drops the entry.
 */
package app.valnebex.com.notification;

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

import app.valnebex.com.Message;
import app.valnebex.com.R;
import app.valnebex.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Replaced and sorted once in onCreate; every page position used by the adapter and the
     * fragments is an index into this list.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();

    int current;
    DownloadManager downloadManager;
    /**
     * downloads and downloadsUrl grow and shrink together, so the same index refers to the same
     * download in both.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only completion broadcasts for ids this activity enqueued are handled; others are
            // ignored by the contains check.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // 0 is the fallback if the broadcast carries no id.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor skips straight to the cleanup below.
                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {
                            String uriString = c
                                    .getString(c
                                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int pos = downloads.indexOf(downloadId);
                            // Records which local file belongs to the URL, so later clicks in
                            // MessageFragment open it instead of downloading again.
                            Database.getDatabase(NotificationActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));
                            // The int argument selects remove-by-index, not remove-by-value, which
                            // keeps both lists aligned.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a success the entry was already removed, so indexOf returns -1 and
                    // nothing is removed twice.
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
        msgInbox = Database.getDatabase(this).getAllNotiMessage();
        // Comparing rhs before lhs reverses the order, so the newest timestamp gets position 0.
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });
        // Finds the index of the requested id. If no id matches, or the extra is absent, i ends
        // equal to the list size.
        String curr = getIntent().getStringExtra("Message");
        int i = 0;
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr)) {
                break;
            }
            i++;
        }

        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        // The adapter must be created after the sort, since it gives each fragment its index into
        // the sorted list.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);
        // Registered here and unregistered in onDestroy, so completions are caught only while this
        // activity exists.
        registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page marks its message read.
                Message message = getMessage(position);
                Database.getDatabase(NotificationActivity.this).updateReadNotifyStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * All fragments are created up front in the constructor, one per index, and getItem returns
     * the prebuilt instance for a position.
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
            // Matches the number of fragments only while msgInbox is left unchanged after the
            // adapter is built.
            return msgInbox.size();
        }
    }

    Message getMessage(int position) {
        // Positions outside the list throw IndexOutOfBoundsException from ArrayList.
        return msgInbox.get(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Picks a MIME type from the extension of url and opens uri with it. For example, ".pdf" gives
     * "application/pdf", while an unlisted extension leaves mime empty and shows a toast.
     */
    public void openFile(String uri, String url) {
        String mime = "";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
                intent.setDataAndType(Uri.parse(uri), "image/*");
                mime = "image/*";
            } else if (attType.equalsIgnoreCase("pdf")) {
                intent.setDataAndType(Uri.parse(uri), "application/pdf");
                mime = "application/pdf";
            } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                intent.setDataAndType(Uri.parse(uri), "application/msword");
                mime = "application/msword";
            } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                intent.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                mime = "application/vnd.ms-excel";
            } else if (attType.equalsIgnoreCase("zip")) {
                intent.setDataAndType(Uri.parse(uri), "application/zip");
                mime = "application/zip";
            } else if (attType.equalsIgnoreCase("txt")) {
                intent.setDataAndType(Uri.parse(uri), "text/plain");
                mime = "text/*";
            }
            if (!mime.isEmpty()) {
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            } else {
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Offers a store search for the type chosen so far, which is empty if the exception
            // came before a type was set.
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri marketUri = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Opens a local file URI with another app. A null URI does nothing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                Uri attUri = FileProvider.getUriForFile(NotificationActivity.this, "com.freshdesk.helpdesk.provider", file);
                attachmentUri = attUri;
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Grant temporary read permission to the content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                // When no app handles the type, the user is sent to a store search for it.
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri marketUri = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Queues a download of url through DownloadManager and returns true, or returns false without
     * queuing if the URL is already pending.
     */
    public boolean startDownload(String url) {
        if (!downloadsUrl.contains(url)) {
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            // The URL and the id returned by enqueue are appended at the same index, which the
            // receiver relies on.
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            long download_id = downloadManager.enqueue(request);

            downloads.add(download_id);
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }
}
