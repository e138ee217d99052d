/*
 * Pages through every forwarded message, newest first, starting at the one whose id came in the
 * Message extra, and handles attachment downloads for those pages. startDownload queues a URL with
 * the system download manager and records its id and URL at the same index of two parallel lists.
 * The completion receiver matches the finished id, saves the local file against the URL in the
 * database, and opens it with a viewer chosen by file extension. Each page is a
 * ForwardMsgViewFragment created from its index.
 */
package app.vgs.com.forward;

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

import app.vgs.com.Message;
import app.vgs.com.R;
import app.vgs.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ForwardMessageViewActivity extends AppCompatActivity {

    /**
     * Its order after sorting is the page order, so pager position i shows msgInbox.get(i).
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * Index of the requested message; if no id matches, it equals the list size.
     */
    int current;

    DownloadManager downloadManager;
    /**
     * downloads and downloadsUrl are parallel lists: the id at index k belongs to the URL at index
     * k, so both must be added to and removed from together.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwd_message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        msgInbox = Database.getDatabase(this).getAllFwdMessage();
        String curr = this.getIntent().getStringExtra("Message");

        // Sorts by date-time, descending: rhs is compared to lhs, so a later message comes first.
        Collections.sort(msgInbox, new Comparator<Message>() {

            @Override
            public int compare(Message lhs, Message rhs) {
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        // Linear search for the requested id. A missing or null id leaves i at the list size, and
        // that value is passed to the pager as the start position.
        int i = 0;
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr))
                break;
            i++;
        }
        current = i;

        ViewPager viewPager = this.findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(this.getSupportFragmentManager()));
        viewPager.setCurrentItem(current);

        // Registered here and removed in onDestroy, so completions are only handled while this
        // activity exists.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * The position maps straight into the sorted list, with no bounds check.
     */
    Message getMessage(int position) {
        return msgInbox.get(position);
    }

    /**
     * uri is the local file to open, and url is the source whose extension picks the MIME type;
     * for example, "a/b.XLSX" maps to application/vnd.ms-excel. An unknown extension leaves mime
     * empty and only shows a toast.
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

            // An exception thrown before a type is chosen, such as from a null url, searches the
            // store with an empty query.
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
     * URIs with the file scheme are turned into content URIs through a FileProvider authority, so
     * the viewer can read them under the granted read permission. Other schemes pass unchanged,
     * and a null URI does nothing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                final File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(this,
                        "com.freshdesk.helpdesk.provider", file);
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
     * Acts only on completion ids that this activity queued and still lists.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {


                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);

                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only a successful status records and opens the file; any other status
                        // falls through to the cleanup below.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The same index finds the matching URL in the parallel list.
                            int pos = downloads.indexOf(downloadId);

                            // The URL and its local URI are stored in the database before the file
                            // is opened.
                            Database.getDatabase(ForwardMessageViewActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));

                            // Both entries are removed after openFile, so the same URL can be
                            // queued again later.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a success the entries are already gone and indexOf returns -1, so this
                    // branch runs only for other outcomes.
                    if (pos >= 0) {
                        downloads.remove(pos);
                        downloadsUrl.remove(pos);
                    }
                }
            }
        }
    };

    /**
     * Returns false without a toast for a URL that is already pending. Otherwise it records the
     * URL, queues it, stores the returned id at the matching index, and returns true.
     */
    public boolean startDownload(String url) {

        if (downloadsUrl.contains(url))
            return false;
        else
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();

        downloadsUrl.add(url);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The id from enqueue lands at the same index as the URL just added.
        downloads.add(downloadManager.enqueue(request));

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Builds one fragment per message up front and returns them by position; getCount uses the
     * list size, which matches the number of fragments built.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<ForwardMsgViewFragment> messageFragments = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);


            // Each fragment gets its index and an empty string; the index is the message's
            // position in the sorted list.
            for (int i = 0; i < msgInbox.size(); i++)
                messageFragments.add(ForwardMsgViewFragment.newInstance(i, ""));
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
