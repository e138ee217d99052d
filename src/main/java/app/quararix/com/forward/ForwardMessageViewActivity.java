/*
 * Shows the forwarded messages from the database in a swipeable pager, newest first, opening at
 * the message whose id arrived in the "Message" extra. startDownload queues an attachment URL with
 * the system DownloadManager and records the returned id and the URL in two parallel lists. When
 * the completion broadcast arrives for one of those ids, a successful download is recorded in the
 * database and opened with a viewer chosen by the URL's extension. The id and URL are then removed
 * from both lists, whether or not the download succeeded.
 */
package app.quararix.com.forward;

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

import app.quararix.com.Message;
import app.quararix.com.R;
import app.quararix.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ForwardMessageViewActivity extends AppCompatActivity {

    /**
     * Sorted in onCreate; pager positions index straight into it through getMessage.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * downloads and downloadsUrl are parallel lists: the id at index i was queued for the URL at
     * the same index. Both live only in memory, so downloads still running when the activity is
     * destroyed are no longer tracked.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();
    DownloadManager downloadManager;
    int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fwd_message);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        msgInbox = Database.getDatabase(this).getAllFwdMessage();

        // If no entry has this id, or the extra is absent, the loop runs to the end and i equals
        // the list size. ViewPager then clamps that to the last page.
        String curr = getIntent().getStringExtra("Message");
        int i = 0;

        // Comparing rhs to lhs reverses the order, so a larger getDateTime value comes first. This
        // must happen before the position search below, which relies on the sorted order.
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        for(Message msg : msgInbox){
            if(msg.getId().equals(curr))
            {
                break;
            }

            i++;
        }

        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);

        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(current);
        // Registered here and unregistered in onDestroy, so completion events are handled only
        // while this activity exists.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Only ids queued by startDownload in this activity are handled; other apps'
                // downloads are ignored.
                if(downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            // The index is found before anything is removed, so the URL at the
                            // same index of the parallel list is the one used.
                            int pos = downloads.indexOf(downloadId);

                            Database.getDatabase(ForwardMessageViewActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString,downloadsUrl.get(pos));

                            // Passing an int removes by position, not by the Long value. After
                            // this, the indexOf below returns -1, so nothing is removed twice.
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
    } ;

    /**
     * Maps a pager position to its message in the sorted list, matching the index each fragment
     * was created with.
     */
    Message getMessage(int position){
        return msgInbox.get(position);
    }

    public void openFile(String uri, String url){


        String mime = "";

        try {

            String attType = url.substring(url.lastIndexOf(".") + 1);

            Intent install = new Intent(Intent.ACTION_VIEW);
            if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")){
                install.setDataAndType(Uri.parse(uri), "image/*");
                mime = "image/*";
            }
            else if(attType.equalsIgnoreCase("pdf")){
                install.setDataAndType(Uri.parse(uri), "application/pdf");
                mime = "application/pdf";
            }
            else if(attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")){
                install.setDataAndType(Uri.parse(uri), "application/msword");
                mime = "application/msword";
            }
            else if(attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")){
                install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                mime = "application/vnd.ms-excel";
            }
            else if(attType.equalsIgnoreCase("zip")){
                install.setDataAndType(Uri.parse(uri), "application/zip");
                mime = "application/zip";
            }
            else if(attType.equalsIgnoreCase("txt")){
                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime = "text/*";
            }


            if(!mime.isEmpty()) {
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            }
            else{
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e){
            // Reached on any exception, for example from the FileProvider lookup. The store search
            // uses whatever mime had been set before the failure, which may still be empty.
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();

            Uri uri1 = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }


    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                final File file = new File(attachmentUri.getPath());
                // The authority must match a provider declared for this app, or getUriForFile
                // throws and openFile's catch handles it.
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
                } catch (ActivityNotFoundException a) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Allows one pending download per URL: a URL already in downloadsUrl returns false without
     * queuing again. Otherwise the URL and the enqueued id are appended at the same index, keeping
     * the lists parallel, and true is returned.
     */
    public boolean startDownload(String url){

        if(downloadsUrl.contains(url)){
            return false;
        }

        Toast.makeText(ForwardMessageViewActivity.this, "Download started...", Toast.LENGTH_LONG).show();
        downloadsUrl.add(url);
        downloadManager = (DownloadManager)getSystemService(this.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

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
     * Creates one fragment per message up front, each given its list index. getCount reads
     * msgInbox's size, which must equal the fragment list's size because getItem indexes that list
     * directly.
     */
    class PagerAdapter extends FragmentStatePagerAdapter{

        ArrayList<ForwardMsgViewFragment> messageFragments = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            for(int i = 0 ; i  < msgInbox.size() ; i++)
            {
                messageFragments.add(ForwardMsgViewFragment.newInstance(i,""));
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
