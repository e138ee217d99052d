/*
 * Loads all stored messages, sorts them newest first and pages through them, one MessageFragment
 * per position. It starts at the message whose id came in the "Message" extra and marks each
 * selected page read. Attachment downloads are queued with the system download manager. Two
 * parallel lists tie each download id to its URL, so the completion broadcast can record the file
 * in the database and open it. Opening maps the file extension to a MIME type and hands the file
 * to another app through a content URI.
 */
package app.brasalix.com.message;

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

public class MessageViewActivity extends AppCompatActivity {
    /**
     * Sorted newest first in onCreate; pager positions and fragment indices both point into this
     * list.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();

    /**
     * Pager position of the message whose id came in the intent.
     */
    int current;
    DownloadManager downloadManager;
    /**
     * Runs parallel to downloadsUrl: the same index holds a queued download id and the URL it
     * fetches.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();

    /**
     * Acts only on completion broadcasts for ids this activity queued; any other id is ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Falls back to 0 when the extra is missing, and 0 is never an id that
                // startDownload stored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // On success it stores the URL and its local URI in the database, so later
                        // taps open the file directly. It then opens the file and removes the
                        // pair, so the indexOf below finds nothing.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(MessageViewActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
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

        msgInbox = Database.getDatabase(this).getAllMessage();
        String curr = getIntent().getStringExtra("Message");

        // newest first
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                // Compares rhs with lhs so that larger timestamps sort first; 200 comes before
                // 100.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });
        // Finds the index of the requested message. If no id matches, the loop ends with i equal
        // to the list size.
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
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marks each newly selected page read; the fragment also does this when its view
                // is created.
                Message message = getMessage(position);
                Database.getDatabase(MessageViewActivity.this).updateReadStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    Message getMessage(int position) {
        return msgInbox.get(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Maps the URL's extension to a MIME type, and an unknown extension shows an error toast. Any
     * exception falls back to a store search using the MIME type chosen before the failure.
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
            } else {
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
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
     * Does nothing for a null URI. A file URI is turned into a content URI through FileProvider so
     * the viewing app can be given read access with the flag below; newer Android rejects file
     * URIs sent to other apps.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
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
     * Returns false without queuing when the URL is already pending. The URL is added before
     * enqueue and its id after, which keeps both lists at matching indices.
     */
    public boolean startDownload(String url) {
        if (downloadsUrl.contains(url))
            return false;

        Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();

        downloadsUrl.add(url);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        long id = downloadManager.enqueue(request);
        downloads.add(id);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Creates one MessageFragment per message up front, each given its list index, and returns
     * them by position.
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
}
