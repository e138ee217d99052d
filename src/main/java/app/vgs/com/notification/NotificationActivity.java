/*
 * Hosts the notification message pager and handles attachment downloads for its pages. onCreate
 * loads every notification message from the database, sorts them newest first, builds one
 * MessageFragment per message and opens the page whose id arrived in the "Message" extra.
 * Fragments call getMessage for their data, startDownload to queue an attachment and openFile to
 * view one. Queued downloads are tracked in two parallel lists, download ids and URLs at the same
 * index, and the completion receiver registered in onCreate and removed in onDestroy uses them to
 * record and open finished files.
 */
package app.vgs.com.notification;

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

import app.vgs.com.Message;
import app.vgs.com.R;
import app.vgs.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationActivity extends AppCompatActivity {
    /**
     * Replaced in onCreate before the adapter is built; fragments and getMessage index into it by
     * position, so its order must not change afterwards.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    int current;
    /**
     * Download ids returned by DownloadManager.enqueue, in the same order as downloadsUrl; entries
     * are removed from both lists together.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    /**
     * URLs of downloads still in progress; startDownload refuses a URL that is already here.
     */
    ArrayList<String> downloadsUrl = new ArrayList<>();
    DownloadManager downloadManager;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every download that completes on the device reaches this receiver, so ids not queued
            // by this activity are ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // If the download no longer has a row, nothing is opened and only the list
                    // cleanup below runs.
                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only successful downloads are opened; any completion leaves both lists.
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {
                            // Download successful
                            String uriString = c
                                    .getString(c
                                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The URL at the same index as the id is recorded against the local
                            // URI, and then both are handed to openFile.
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(NotificationActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a successful download the entries are already gone, so this lookup
                    // gives -1 and nothing more is removed.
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
        // Sorting here fixes the page order, so position 0 is the newest message.
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message message, Message t1) {
                // Newest first; compare by sign to avoid int overflow on large gaps
                long diff = t1.getDateTime() - message.getDateTime();
                // For times 200 and 100, the message at 200 gets diff 100 minus 200, which is
                // -100, so -1, and it sorts first.
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
        // If the extra is missing or matches no id, the loop runs to the end and current equals
        // the list size.
        String curr = getIntent().getStringExtra("Message");
        int i = 0;
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr))
                break;
            i++;
        }
        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        // The adapter creates all fragments when it is constructed, so msgInbox must already be
        // sorted by this point.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);

        // Paired with unregisterReceiver in onDestroy; downloads started from any page report back
        // through it.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page marks its message read in the database; MessageFragment also
                // does this when its view is created.
                Message message = getMessage(position);
                Database.getDatabase(NotificationActivity.this).updateReadNotifyStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Called by MessageFragment with its position; a position outside the list makes ArrayList.get
     * throw IndexOutOfBoundsException.
     */
    Message getMessage(int position) {
        return msgInbox.get(position);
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
                    install.setDataAndType(Uri.parse(uri), "application/pdf");
                    mime = "application/pdf";
                } else {
                    if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                        install.setDataAndType(Uri.parse(uri), "application/msword");
                        mime = "application/msword";
                    } else {
                        if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                            install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                            mime = "application/vnd.ms-excel";
                        } else {
                            if (attType.equalsIgnoreCase("zip")) {
                                install.setDataAndType(Uri.parse(uri), "application/zip");
                                mime = "application/zip";
                            } else {
                                if (attType.equalsIgnoreCase("txt")) {
                                    install.setDataAndType(Uri.parse(uri), "text/plain");
                                    mime = "text/*";
                                }
                            }
                        }
                    }
                }
            }
            if (!mime.isEmpty()) {
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            } else {
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception from picking the type or opening the file ends here, for example a
            // file path FileProvider cannot map. It then searches the store for the chosen type,
            // which is still empty if the failure came before a type was set.
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri marketUri = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException marketException) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A file: URI is turned into a content URI through the app's FileProvider, and the read grant
     * flag lets the viewing app open it. Other schemes, such as content:, are passed through
     * unchanged, and a null URI does nothing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if ("file".equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());

                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                // No app can view this file; offer to find one in the store
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri marketUri = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException marketException) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns false without queuing when the URL is already downloading, which MessageFragment
     * reports as already queued. Otherwise it enqueues a request for the URL and keeps the
     * returned id at the same index as the URL.
     */
    public boolean startDownload(String url) {
        if (downloadsUrl.contains(url))
            return false;
        else {
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            downloads.add(downloadManager.enqueue(request));
            return true;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow act like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Pages are created up front, one per message with its list index as the argument, and getItem
     * returns the stored instance. getCount follows msgInbox, so the two lengths match only while
     * msgInbox is unchanged.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<MessageFragment> messageFragments = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            for (int i = 0; i < msgInbox.size(); i++)
                messageFragments.add(MessageFragment.newInstance(i, ""));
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
}
