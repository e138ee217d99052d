/*
 * Hosts a swipeable pager of notification messages and handles attachment downloads for its pages.
 * onCreate loads every stored notification, sorts them newest first, finds the one named by the
 * "Message" extra and opens the pager there; each page is a MessageFragment that reads its message
 * from this list by index. Downloads go through the system DownloadManager and are tracked in two
 * index-aligned lists of ids and URLs. A completion receiver, registered in onCreate and removed
 * in onDestroy, saves each finished file to the database and opens it with a viewer chosen by file
 * extension.
 */
package app.brasalix.com.notification;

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

import app.brasalix.com.Message;
import app.brasalix.com.R;
import app.brasalix.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationActivity extends AppCompatActivity {
    /**
     * Messages in newest-first order; a page's position is its index here, so the order must not
     * change once the adapter is built.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * Index of the message requested by the launching intent.
     */
    int current;

    /**
     * Ids of pending downloads; entry i belongs to the URL at index i of downloadsUrl, so both
     * lists are always added to and removed from together.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();
    DownloadManager downloadManager;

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
        // Sorts by dateTime descending by comparing rhs before lhs, so a message at 2000 comes
        // before one at 1000.
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        // Linear search by id; if nothing matches, including when the extra is missing, i ends at
        // msgInbox.size(), which setCurrentItem clamps to the last page.
        String curr = getIntent().getStringExtra("Message");
        int i = 0;
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr))
                break;
            i++;
        }
        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);
        // Receives every download-complete broadcast; the receiver itself keeps only the ids this
        // activity queued.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The listener is added after setCurrentItem, so it runs only for pages swiped to.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marks a page read when the user lands on it by swiping.
                Message message = getMessage(position);
                Database.getDatabase(NotificationActivity.this).updateReadNotifyStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Called by each MessageFragment with its stored index; an index outside the list throws.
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
     * Opens a downloaded file: uri is the local location and url the remote one, used only for its
     * extension. For example ".../sheet.xls" maps to the Excel type, while a url with no '.'
     * yields the whole string as the type, matches nothing and shows the "Unable to open" toast.
     * Any exception falls back to a store search using the type found so far.
     */
    public void openFile(String uri, String url) {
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
            } else
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri uri1 = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                // A file URI is turned into a content URI through a FileProvider so the viewer
                // reads it through a grant instead of a raw path.
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // The grant lets the receiving app read the content URI without holding a storage
            // permission of its own.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                // With no viewer for the type, the user is sent to a store search for that MIME
                // type, and told so if no store app can handle that either.
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Queues a download unless the same URL is already pending. The id from enqueue and the URL
     * are appended together to keep the two lists aligned; false for a duplicate lets the caller
     * say the file is already queued.
     */
    public boolean startDownload(String url) {
        if (downloadsUrl.contains(url)) {
            return false;
        }
        Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
        downloadsUrl.add(url);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        downloads.add(downloadManager.enqueue(request));
        return true;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The id defaults to 0 when missing; downloads started elsewhere are ignored
                // because their ids were never recorded here.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // Only a successful status is processed: the local URI is saved against the
                    // remote URL, which later lets the attachment row open the file instead of
                    // downloading again, and then the file is opened.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(NotificationActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));
                            // pos is an int, so remove takes it as an index and clears the
                            // matching entries of both lists rather than searching for a Long.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a successful download the entries are already gone and pos is -1, so
                    // nothing more is removed.
                    if (pos >= 0) {
                        downloads.remove(pos);
                        downloadsUrl.remove(pos);
                    }

                }
            }
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Builds one MessageFragment per message up front, each holding only its index; getItem hands
     * back those stored instances and getCount follows the list size.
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
