/*
 * Pages through every message stored in the Database, sorted newest first, and opens at the id
 * given in the "Message" extra. Each page is a MessageFragment that reads its message through
 * getMessage(position). Attachment downloads go through the system DownloadManager: startDownload
 * records each request id and URL in parallel lists. A receiver registered in onCreate and removed
 * in onDestroy matches finished downloads, stores the local file in the Database and opens it
 * through openFile. openFile maps the extension to a MIME type, starts a viewer and falls back to
 * a Play Store search.
 */
package app.cylavan.com.message;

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

import app.cylavan.com.Message;
import app.cylavan.com.R;
import app.cylavan.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageViewActivity extends AppCompatActivity {
    /**
     * Sorted once in onCreate; a position in this list is both the pager page and the fragment's
     * mParam1.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    BroadcastReceiver receiver;
    int current;
    DownloadManager downloadManager;
    /**
     * Parallel lists in which the same index refers to the same request; startDownload adds to
     * both and the receiver removes from both.
     */
    ArrayList<Long> downloads=new ArrayList<>();
    ArrayList<String> downloadsUrl=new ArrayList<>();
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
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                // Arguments are reversed so larger timestamps come first, giving newest first.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });
        // Stops at the first id equal to the extra, leaving i as that message's position in the
        // sorted list.
        int i = 0;
        for (Message msg : msgInbox) {
            if (msg.getId().equals(curr)) break;
            i++;
        }
        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                    // Broadcasts for ids not in this activity's list, such as other apps'
                    // downloads, are ignored.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if(downloads.contains(downloadId)) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        downloadManager = (DownloadManager) getSystemService((Context.DOWNLOAD_SERVICE));
                        Cursor c = downloadManager.query(query);
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // On success the local URI is saved against the original URL, so a
                            // later tap on that attachment opens the file without downloading it
                            // again.
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                int pos=downloads.indexOf(downloadId);
                                Database database=Database.getDatabase(MessageViewActivity.this);
                                database.insertDownload(downloadsUrl.get(pos),uriString);
                                openFile(uriString,downloadsUrl.get(pos));
                                downloads.remove(pos);
                                downloadsUrl.remove(pos);
                            }
                        }
                        // A failed or cancelled download leaves the lists too, so it can be tried again.
                        int pos = downloads.indexOf(downloadId);
                        // After the success branch has already removed the entry, indexOf returns
                        // -1 and nothing is removed twice.
                        if (pos >= 0) {
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marks the newly shown message read; the first page is marked by the fragment's
                // own onCreateView.
                Message message = getMessage(position);
                Database.getDatabase(MessageViewActivity.this).updateReadStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * position must lie within 0 to size-1 of the sorted list.
     */
    Message getMessage(int position) {
        return msgInbox.get(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; downloads that finish after this point are not
        // recorded.
        unregisterReceiver(receiver);
    }

    public void openFile(String uri, String url) {
        String mime="";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);
            Intent install = new Intent(Intent.ACTION_VIEW);
            if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
                install.setDataAndType(Uri.parse(uri), "image/*");
                mime="image/*";
            } else if (attType.equalsIgnoreCase("pdf")) {
                install.setDataAndType(Uri.parse(uri), "application/pdf");
                mime="application/pdf";
            } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                install.setDataAndType(Uri.parse(uri), "application/msword");
                mime="application/msword";
            } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                mime="application/vnd.ms-excel";
            } else if (attType.equalsIgnoreCase("zip")) {
                install.setDataAndType(Uri.parse(uri), "application/zip");
                mime="application/zip";
            } else if (attType.equalsIgnoreCase("txt")) {
                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime="text/*";
            }
            if(!mime.isEmpty())
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            else Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();

        } catch (Exception e) {

            // Reached for any exception in the block above, including one thrown while converting
            // a file URI; the store search uses whatever MIME type was set before the throw.
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri uri1 = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException ee) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A null URI does nothing. Otherwise the viewer gets read permission for the URI. If no app
     * handles the MIME type, a Play Store search is opened, and a toast is shown if the store
     * itself is missing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // file:// URIs are shared through the FileProvider instead
            if("file".equals(attachmentUri.getScheme())){
                File file = new File(attachmentUri.getPath());
                // The authority must match a FileProvider declared for this app, or getUriForFile
                // throws, which openFile's catch then handles.
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider",file);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri uri = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns false without enqueuing when the URL is already pending. Otherwise it enqueues the
     * request and stores the returned id at the same index as the URL, which the receiver relies
     * on.
     */
    public boolean startDownload(String url) {
        if (downloadsUrl.contains(url)) return false;
        else {
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
        }
        downloadsUrl.add(url);
        downloadManager = (DownloadManager) getSystemService((Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        downloads.add(downloadManager.enqueue(request));
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Creates one fragment per message when constructed, each given its list index. getCount reads
     * msgInbox, so it matches the fragment list only while msgInbox keeps the size it had at
     * construction.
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
