/*
 * Pages through all forwarded messages, newest first, and downloads and opens their attachments.
 * onCreate loads and sorts the list, finds the page for the id in the Message extra, and registers
 * a receiver for finished downloads. startDownload queues a URL with DownloadManager and tracks it
 * in two parallel lists. When the receiver sees a tracked id finish successfully, it stores the
 * URL-to-local-file mapping, opens the file through openFile and openDownloadedAttachment, and
 * drops the entry. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package app.valnebex.com.forward;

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

import app.valnebex.com.Message;
import app.valnebex.com.R;
import app.valnebex.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ForwardMessageViewActivity extends AppCompatActivity {

    /**
     * Sorted newest first in onCreate; pager positions and getMessage index into this order.
     */
    ArrayList<Message> msgInbox = new ArrayList<Message>();
    int current;

    /**
     * downloads and downloadsUrl are parallel, so index i in one matches index i in the other.
     * Entries must be added and removed together to keep them aligned.
     */
    ArrayList<Long> downloads = new ArrayList<Long>();
    ArrayList<String> downloadsUrl = new ArrayList<String>();

    DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwd_message);
        // Set the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        msgInbox = Database.getDatabase(this).getAllFwdMessage();

        String curr = getIntent().getStringExtra("Message");

        Collections.sort(msgInbox,new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                // Arguments are reversed, so larger date-time values come first.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        // Linear search for the extra's id. If none matches, i ends equal to the list size.
        int i= 0;
        for(Message msg: msgInbox)
        {
            if(msg.getId().equals(curr))
                break;
            i++;
        }
        current = i;

        ViewPager viewPager = findViewById(R.id.viewPager);

        // Set after sorting, because the adapter sizes itself from msgInbox.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        viewPager.setCurrentItem(current);

        registerReceiver(receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
                    // Completions for ids not in downloads, i.e. not started by this screen, are
                    // ignored.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    if(downloads.contains(downloadId)) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);

                        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                        // Filtering by one id yields at most one row. Only a successful status
                        // leads to recording and opening the file.
                        Cursor c = downloadManager.query(query);
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                // The id's index gives the matching remote URL in the parallel
                                // list.
                                int pos = downloads.indexOf(downloadId);

                                Database.getDatabase(ForwardMessageViewActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                                openFile(uriString, downloadsUrl.get(pos));

                                // Removed here after success, so the check below then finds -1 and
                                // does nothing.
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
        },new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    /**
     * Returns the message at a pager position in sorted order. An out-of-range position throws
     * IndexOutOfBoundsException.
     */
    Message getMessage(int position) {
        return msgInbox.get(position);
    }

    public void openFile(String uri, String url)
    {
        String mime = "";

        try{
            String attType = url.substring(url.lastIndexOf(".")+1);

            Intent install = new Intent(Intent.ACTION_VIEW);

            if(attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {

                install.setDataAndType(Uri.parse(uri), "image/*");
                mime = "image/*";
            }
            else if(attType.equalsIgnoreCase("pdf"))
            {
                install.setDataAndType(Uri.parse(uri), "application/pdf");
                mime = "application/pdf";
            }
            else if(attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc"))
            {
                install.setDataAndType(Uri.parse(uri), "application/msword");
                mime = "application/msword";
            }
            else if(attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls"))
            {
                install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                mime = "application/vnd.ms-excel";
            }
            else if(attType.equalsIgnoreCase("zip"))
            {
                install.setDataAndType(Uri.parse(uri), "application/zip");
                mime = "application/zip";
            }
            else if(attType.equalsIgnoreCase("txt"))
            {
                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime = "text/*";
            }

            if(!mime.isEmpty())
            {
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            }
            else
            {
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from FileProvider, lands here. The store search then
            // uses whatever MIME type had been set before the failure.
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri uri1 = Uri.parse("market://search?q=" + mime);

            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try
            {
                startActivity(myAppLinkToMarket);
            }
            catch (ActivityNotFoundException anfe)
            {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * A null uri does nothing. A file-scheme URI is converted to a content URI through
     * FileProvider, because newer Android versions block sharing file URIs with other apps; the
     * read flag lets the viewer open it. Other schemes are passed on as given. If no app handles
     * the type, a store search is tried, and a toast covers the case where no store app exists
     * either.
     */
    private void openDownloadedAttachment(final Context context, final Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            if ("file".equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                // The authority must match a provider declared for this app, or getUriForFile
                // throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(uri, attachmentMimeType);
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(openAttachmentIntent);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                    Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);

                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
                    try
                    {
                        startActivity(myAppLinkToMarket);
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(openAttachmentIntent);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                    Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);

                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
                    try
                    {
                        startActivity(myAppLinkToMarket);
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns false without queueing when the URL is already tracked, so repeated requests do not
     * start duplicates. The URL and the id from enqueue are appended in turn to keep both lists
     * aligned, and the receiver removes them when the download finishes.
     */
    public boolean startDownload(String url)
    {

        if(downloadsUrl.contains(url))
            return false;

        Toast.makeText(this,"Download started...", Toast.LENGTH_LONG).show();

        downloadsUrl.add(url);
        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        downloads.add(downloadManager.enqueue(request));

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates one fragment per message up front, each given its position, and getItem returns the
     * prebuilt one. The count comes from msgInbox, so that list must not change size after the
     * adapter is built.
     */
    class PagerAdapter extends FragmentStatePagerAdapter{
        ArrayList<ForwardMsgViewFragment> messageFragments = new ArrayList<ForwardMsgViewFragment>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            for(int i = 0; i < msgInbox.size(); i++)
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

    /**
     * Assigned inside the registerReceiver call in onCreate and read in onDestroy.
     */
    BroadcastReceiver receiver;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
