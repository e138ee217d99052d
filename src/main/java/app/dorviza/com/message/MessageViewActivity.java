/*
 * Pages through every stored message, newest first, and each page's MessageFragment fetches its
 * message by position through getMessage. The message named by the "Message" extra is shown first,
 * and selecting another page marks that message read in the Database. Attachments download through
 * the system DownloadManager: startDownload records each URL with its download id in two parallel
 * lists. The receiver, registered in onCreate and unregistered in onDestroy, records a finished
 * download in the Database, opens it through openFile and drops the pair from both lists.
 */
package app.dorviza.com.message;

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

import app.dorviza.com.Message;
import app.dorviza.com.R;
import app.dorviza.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageViewActivity extends AppCompatActivity {
    /**
     * Sorted once in onCreate; page positions and fragment indexes rely on this order staying
     * fixed.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * Page index of the message named by the intent; if no id matches, the search loop leaves it
     * at msgInbox.size().
     */
    int current;
    DownloadManager downloadManager;
    /**
     * Parallel to downloadsUrl: the same index holds a pending download id and its URL.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        msgInbox = Database.getDatabase(this).getAllMessage();
        // Id of the message whose page is shown first.
        String curr = getIntent().getStringExtra("Message");
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message message, Message t1) {
                // Newest first
                return t1.getDateTime() < message.getDateTime() ? -1
                        : (t1.getDateTime() == message.getDateTime() ? 0 : 1);
            }
        });
        int i = 0;
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr))
                break;
            i++;
        }
        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(current);
        // Registered for the whole activity lifetime, so a download finishing while any page is
        // shown is handled.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Added after setCurrentItem, so the initial page does not trigger updateReadStatus.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Message message = getMessage(position);
                Database.getDatabase(MessageViewActivity.this).updateReadStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Receives every download-complete broadcast but acts only on ids that startDownload queued.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing extra gives 0, which is ignored unless 0 is in downloads.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor means the download is no longer known; the pair is still
                    // removed below.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only successful downloads are recorded and opened.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int pos = downloads.indexOf(downloadId);
                            // Stores the source URL with the local URI, so a later tap on the same
                            // attachment opens this file instead of downloading it again.
                            Database.getDatabase(MessageViewActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));
                            // After this removal indexOf below returns -1, so the pair is removed
                            // only once.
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

    /**
     * Called by each MessageFragment with its page index; an index outside msgInbox throws.
     */
    Message getMessage(int i) {
        return msgInbox.get(i);
    }

    /**
     * Creates one fragment per message up front, with its position as index, and getItem returns
     * the prebuilt instance.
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
        public Fragment getItem(int i) {
            return messageFragments.get(i);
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
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // If anything throws, an app market search for the current MIME type is started
            // instead; the type may still be empty here.
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri uri1 = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing for a null URI.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                final File file = new File(attachmentUri.getPath());
                // A file URI is turned into a content URI through FileProvider, which needs a
                // provider with this authority declared for the app; content URIs pass through
                // unchanged.
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            final Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Lets the viewing app read the content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this MIME type, so an app market search for it is
                // started; if nothing handles that either, only a toast is shown.
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Queues url with the DownloadManager unless it is already pending, appending the URL and the
     * returned id at the same index for the receiver. Returns false for a duplicate so the caller
     * can show its own message.
     */
    public boolean startDownload(String url) {
        if (!downloadsUrl.contains(url)) {
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Built from the URL alone, so the DownloadManager's default request settings apply.
            DownloadManager.Request request = new
                    DownloadManager.Request(Uri.parse(url));
            downloads.add(downloadManager
                    .enqueue(request));
            return true;
        } else {
            return false;
        }
    }

    /**
     * The toolbar's up arrow acts like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
