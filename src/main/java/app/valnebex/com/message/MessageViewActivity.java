/*
 * Hosts a pager of MessageFragment pages over every stored message, sorted newest first, and opens
 * it at the message whose id arrived in the "Message" extra. It also runs attachment downloads for
 * its fragments. startDownload enqueues a DownloadManager request and records its id and URL in
 * two parallel lists. A broadcast receiver, registered in onCreate and removed in onDestroy,
 * matches completion broadcasts against those ids, stores successful results in the database and
 * opens them. openFile maps the file extension to a MIME type, and openDownloadedAttachment starts
 * a viewer app for it.
 */
package app.valnebex.com.message;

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

public class MessageViewActivity extends AppCompatActivity {

    /**
     * Builds every page up front, passing each one only its position; a page then fetches its
     * message through getMessage. For this reason msgInbox must already be loaded and sorted when
     * the adapter is constructed.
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
            // Returns the instance built in the constructor instead of creating a new one.
            return messageFragments.get(position);
        }

        @Override
        public int getCount() {
            return msgInbox.size();
        }
    }

    /**
     * Replaced in onCreate by the database list; every pager position indexes this sorted list.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * downloads and downloadsUrl are parallel lists: the same index holds the id and URL of one
     * pending download.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();
    int current;
    DownloadManager downloadManager;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // A completion id that this activity did not enqueue is ignored.
                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {

                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only a successful download is recorded in the database and opened.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The index is taken before anything is removed, so both lists are
                            // trimmed at the same position.
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(MessageViewActivity.this)
                                    .insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a successful download the entry is already gone, so pos is -1 and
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Loaded before the adapter is built, because the adapter sizes itself from this list.
        msgInbox = Database.getDatabase(this).getAllMessage();
        String curr = getIntent().getStringExtra("Message");
        // newest first; compared without subtraction so large gaps can't overflow an int
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message message, Message t1) {
                // A negative result places the first argument earlier. With times 200 and 100,
                // comparing the message at 200 with the one at 100 returns -1, so 200 comes first.
                return t1.getDateTime() < message.getDateTime() ? -1
                        : (t1.getDateTime() == message.getDateTime() ? 0 : 1);
            }
        });
        // If no id matches, including a missing extra, i ends equal to the list size.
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
        // Stays registered until onDestroy, so downloads that finish while the pages are swiped
        // are still handled.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page the user swipes to is marked read.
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
     * uri is where the file lives; url is used only for its extension. For example,
     * "x/report.xlsx" maps to application/vnd.ms-excel. An extension not in the list leaves mime
     * empty and shows a toast. An exception leads to a store search for the MIME type found so
     * far.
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
            if (!mime.isEmpty())
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            else
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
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

    private void openDownloadedAttachment(Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(openAttachmentIntent);
            } catch (android.content.ActivityNotFoundException e) {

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
     * Returns false without enqueuing when the URL is already pending. Otherwise it adds the URL
     * and then the id, so both lists grow by one at the same index. No destination is set, so
     * DownloadManager uses its default location.
     */
    public boolean startDownload(String url) {
        boolean started;
        if (downloadsUrl.contains(url)) {
            started = false;
        } else {
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            started = true;
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            downloads.add(downloadManager.enqueue(request));
        }
        return started;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }
}
