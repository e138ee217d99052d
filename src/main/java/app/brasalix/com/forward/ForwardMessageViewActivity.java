/*
 * Swipeable viewer for forwarded messages that can also download and open their attachments.
 * onCreate loads every forwarded message, sorts them newest first, finds the one whose id arrived
 * in the Message extra, and opens the pager at that position; getMessage exposes the sorted list
 * by position. startDownload enqueues a file with the system DownloadManager and records its URL
 * and download id in two parallel lists. The receiver, registered in onCreate and removed in
 * onDestroy, matches completion broadcasts against those ids, saves the URL-to-local-URI pair, and
 * calls openFile, which maps the extension to a MIME type and hands the file to another app.
 */
package app.brasalix.com.forward;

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

public class ForwardMessageViewActivity extends AppCompatActivity {

    /**
     * The list is sorted once in onCreate, and its indexes are the pager positions.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * Holds the index of the requested message; it equals the list size when no id matched.
     */
    int current;

    DownloadManager downloadManager;
    /**
     * This list runs parallel to downloadsUrl: the id at index i belongs to the URL at index i, so
     * both are always added to and removed from at the same index.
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
        final String curr = getIntent().getStringExtra("Message");

        // Newest first
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message message, Message t1) {
                // Returns 1 when t1 is newer, which puts newer items first; for example, times 100
                // and 200 sort to 200, 100. Equal times return 0 and keep their order.
                return t1.getDateTime() > message.getDateTime() ? 1
                        : (t1.getDateTime() < message.getDateTime() ? -1 : 0);
            }
        });

        int i = 0;
        // Linear search by id; when curr is null, equals is false for every message and i ends at
        // the list size.
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr)) {
                break;
            }
            i++;
        }
        current = i;

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        viewPager.setCurrentItem(current);
        // Every download completion on the device is delivered here; the receiver keeps only the
        // ones it started.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This pairs with the registration in onCreate.
        unregisterReceiver(receiver);

    }

    Message getMessage(int position) {
        return msgInbox.get(position);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            final String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The id defaults to 0 when the extra is missing.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                // Completions of downloads that were not started through startDownload are
                // ignored.
                if (downloads.contains(downloadId)) {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only a successful download is saved and opened; its entries are then
                        // removed at the shared index.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(ForwardMessageViewActivity.this).insertDownload(downloadsUrl.get(pos), uriString);

                            openFile(uriString, downloadsUrl.get(pos));

                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a success the entries are already gone and indexOf returns -1, so
                    // nothing is removed twice.
                    if (pos >= 0) {
                        downloads.remove(pos);
                        downloadsUrl.remove(pos);
                    }
                }
            }
        }
    };

    /**
     * The MIME type comes from the extension of the original URL, not the local URI; for example,
     * ".../Sheet.xlsx" gives application/vnd.ms-excel. An unknown extension leaves mime empty and
     * only shows a toast.
     */
    public void openFile(String uri, String url) {

        String mime = "";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);

            Intent install = new Intent(Intent.ACTION_VIEW);
            if (attType.equalsIgnoreCase("png")
                    || attType.equalsIgnoreCase("jpg")
                    || attType.equalsIgnoreCase("jpeg")
                    ) {

                install.setDataAndType(Uri.parse(uri), "image/*");
                mime = "image/*";

            } else if (attType.equalsIgnoreCase("pdf")) {

                install.setDataAndType(Uri.parse(uri), "application/pdf");
                mime = "application/pdf";

            } else if (attType.equalsIgnoreCase("docx")
                    || attType.equalsIgnoreCase("doc")
                    ) {

                install.setDataAndType(Uri.parse(uri), "application/msword");
                mime = "application/msword";

            } else if (attType.equalsIgnoreCase("xlsx")
                    || attType.equalsIgnoreCase("xls")
                    ) {

                install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                mime = "application/vnd.ms-excel";
            } else if (attType.equalsIgnoreCase("zip")
                    ) {

                install.setDataAndType(Uri.parse(uri), "application/zip");
                mime = "application/zip";

            } else if (attType.equalsIgnoreCase("txt")) {

                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime = "text/*";
            }

            // Only a recognised extension is passed on to be opened.
            if (!mime.isEmpty()) {

                openDownloadedAttachment(this, Uri.parse(uri), mime);

            } else {
                Toast.makeText(ForwardMessageViewActivity.this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

            // Any exception while opening falls back to an app-store search for the MIME type. If
            // the failure happened before a match, that search term is still empty.
            Toast.makeText(ForwardMessageViewActivity.this, "Please download the app to open this file", Toast.LENGTH_LONG).show();

            Uri uri1 = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {

                Toast.makeText(ForwardMessageViewActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }

        }
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                // The authority must match a provider declared for this app; otherwise
                // getUriForFile throws, and openFile's catch handles the exception.
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ForwardMessageViewActivity.this, "Please download the app to open this file", Toast.LENGTH_LONG).show();

                Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e1) {

                    Toast.makeText(ForwardMessageViewActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Returns false when the URL is already pending, so repeated taps do not enqueue duplicates.
     * The URL and the id are added together to keep indexes matched.
     */
    public boolean startDownload(String url) {
        if (downloadsUrl.contains(url)) {
            return false;
        } else {
            Toast.makeText(ForwardMessageViewActivity.this, "Download started...", Toast.LENGTH_LONG).show();
            // The URL is recorded before enqueue so that both lists grow together.
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // enqueue returns the id that ACTION_DOWNLOAD_COMPLETE later reports, and the receiver
            // looks up that id.
            downloads.add(downloadManager.enqueue(request));
            return true;
        }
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
     * All fragments are created up front, one per message with its index. getItem returns these
     * stored instances instead of building new ones.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<ForwardMsgViewFragment> messageFragments = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            for (int i = 0; i < msgInbox.size(); i++) {
                // The second argument is always the empty string here.
                messageFragments.add(ForwardMsgViewFragment.newInstance(i, ""));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return messageFragments.get(position);
        }

        @Override
        public int getCount() {
            // The count follows the list size, which matches the number of fragments created in
            // the constructor as long as msgInbox is not replaced afterwards.
            return msgInbox.size();
        }
    }
}
