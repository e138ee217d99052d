/*
 * Pages through every stored message, newest first, starting at the message whose id arrives in
 * the "Message" extra, with one MessageFragment per position. Fragments read their message through
 * getMessage and ask this activity to download or open attachments. Downloads are queued with the
 * system DownloadManager and tracked in two parallel lists. A receiver registered in onCreate and
 * removed in onDestroy records each finished download in the database and opens it. Opening maps
 * the file extension to a MIME type, converts file URIs to content URIs, and starts a viewer, or
 * offers a store search when no app can handle the type.
 */
package app.dordelia.com.message;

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

import app.dordelia.com.Message;
import app.dordelia.com.R;
import app.dordelia.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageViewActivity extends AppCompatActivity {

    /**
     * Loaded and sorted in onCreate; positions in this list are the pager positions and the
     * fragments' parameters.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * downloads and downloadsUrl are parallel lists: the id at index k belongs to the URL at index
     * k. startDownload adds to both together, and both are trimmed together when a download
     * completes.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();
    DownloadManager downloadManager;
    /**
     * Index of the message named by the intent, or the list size when no id matches.
     */
    int current;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Completions for ids not started here are ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Only downloads started by startDownload are handled, so completions from other
                // apps' downloads are skipped.
                if (downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    // The status and local file URI are read back from the download manager by the
                    // id carried in the broadcast.
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                            // On success, the local URI is stored against the original URL, so a
                            // later download click opens the saved file instead of downloading
                            // again.
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The id's index is also the index of its URL, since startDownload
                            // appends to both lists together.
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(MessageViewActivity.this).
                                    insertDownload(downloadsUrl.get(pos), uriString);

                            // The URL is passed instead of the local URI because its extension
                            // decides the MIME type.
                            openFile(uriString, downloadsUrl.get(pos));
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a successful download the entry is already removed, so indexOf gives
                    // -1 and nothing is removed twice.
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
        // The message list must be loaded before the adapter is built, because the adapter creates
        // one fragment per entry at construction.
        msgInbox = Database.getDatabase(this).getAllMessage();
        String curr = getIntent().getStringExtra("Message");
        // newest first
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });
        // Linear search for the requested id. If none matches, i ends equal to the list size.
        int i = 0;
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr)) {
                break;
            }
            i++;
        }

        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The receiver is registered only after the pager is set up, and onDestroy unregisters it.
        viewPager.setCurrentItem(current);
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marking the selected page read covers swiping as well as the first page built in
                // onCreateView.
                Message message = getMessage(position);
                Database db = Database.getDatabase(MessageViewActivity.this);
                db.updateReadStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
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
     * The extension of url selects the MIME type, and uri is the file to open. An unknown
     * extension leaves mime empty and only shows a toast.
     */
    public void openFile(String uri, String url) {
        String mime = "";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);
            Intent install = new Intent(Intent.ACTION_VIEW);
            if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg")
                    || attType.equalsIgnoreCase("jpeg")) {
                install.setDataAndType(Uri.parse(uri), (mime = "image/*"));
            } else if (attType.equalsIgnoreCase("pdf")) {
                install.setDataAndType(Uri.parse(uri), (mime = "application/pdf"));
            } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                install.setDataAndType(Uri.parse(uri), (mime = "application/msword"));
            } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                install.setDataAndType(Uri.parse(uri), (mime = "application/vnd.ms-excel"));
            } else if (attType.equalsIgnoreCase("zip")) {
                install.setDataAndType(Uri.parse(uri), (mime = "application/zip"));
            } else if (attType.equalsIgnoreCase("txt")) {
                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime = "text/*";
            }

            if (!mime.isEmpty()) {
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            } else
                Toast.makeText(MessageViewActivity.this, "Unable to open the file", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception other than ActivityNotFoundException lands here, such as a bad URL or
            // a failed URI conversion. A store search for the MIME type is then offered, and that
            // search is empty for an unknown extension.
            Toast.makeText(MessageViewActivity.this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri uri1 = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(MessageViewActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens a downloaded attachment in a matching app, or offers a store search for one.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        // A null URI does nothing.
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                // Other apps cannot be handed a file URI directly, so it is wrapped as a content
                // URI through the FileProvider authority declared for this app.
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // The read grant lets the chosen viewer read the content URI. setFlags replaces all
            // earlier flags.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MessageViewActivity.this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                // With no app for the MIME type, a store search for that type is offered. If there
                // is no store app either, a toast is shown.
                Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(MessageViewActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Called from the attachment row's download button.
     */
    public boolean startDownload(String url) {

        // A URL already queued is refused. It stays queued until its download completes.
        // The method returns true when a new request is enqueued.
        if (downloadsUrl.contains(url))
            return false;
        else {
            Toast.makeText(MessageViewActivity.this, "Download started...", Toast.LENGTH_LONG).show();
            // The URL is appended before the id so both lists grow at the same index.
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // enqueue returns the id that later comes back in the completion broadcast.
            downloads.add(downloadManager.enqueue(request));
            return true;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Creates all fragments up front, passing each its position in msgInbox as the first
     * parameter.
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
            // The count follows the list size, so it matches the number of fragments made in the
            // constructor.
            return msgInbox.size();
        }
    }
}
