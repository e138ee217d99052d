/*
 * Pages through all stored notification messages, newest first, and handles downloading and
 * opening their attachments. onCreate loads and sorts the list, finds the index of the message id
 * passed as the "Message" extra, and shows it in a ViewPager whose adapter creates one
 * MessageFragment per index. Fragments call back into getMessage, startDownload and openFile.
 * startDownload enqueues a DownloadManager request and records its id and URL at the same index of
 * two parallel lists. The broadcast receiver matches each completion by id, records the URL and
 * local file in the database, opens the file and drops both entries.
 */
package app.dorviza.com.notification;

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

public class NotificationActivity extends AppCompatActivity{

    /**
     * Sorted in onCreate; fragment indexes and pager positions refer to this order, so it must not
     * be reordered while the pager is shown.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * Position of the message named in the launching intent, or msgInbox.size() when no id
     * matches.
     */
    int current;
    DownloadManager downloadManager;
    /**
     * Parallel lists: downloads.get(n) is the DownloadManager id for the URL at
     * downloadsUrl.get(n).
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();




    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
                // A broadcast without an id yields 0, which is not in downloads, so it is ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int pos = downloads.indexOf(downloadId);
                            Database db = Database.getDatabase(NotificationActivity.this);
                            // The URL at the same index as the id is recorded with its local URI,
                            // so a later tap on that attachment opens this file instead of
                            // downloading it again.
                            db.insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a success the entries are already removed, so indexOf returns -1 here
                    // and nothing is removed twice.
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
        setTitle("Notification Message");
        msgInbox = Database.getDatabase(this).getAllNotiMessage();
        // Newest messages first
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                // The arguments are swapped so that larger date times sort first.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        // equals is called on each stored id, so a missing extra simply matches nothing and the
        // loop runs to the end.
        String curr = getIntent().getStringExtra("Message");
        int i = 0;
        for(Message msg: msgInbox){
            if(msg.getId().equals(curr)) {
                break;
            }
            i++;
        }
        current = i;

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);
        // Registered here and unregistered in onDestroy, so completions are handled only while
        // this activity exists; downloads that finish after that are not recorded in the database.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marks the newly selected page's message read; each fragment also marks its own
                // message read when its view is created.
                Message msg = getMessage(position);
                Database.getDatabase(NotificationActivity.this).updateReadNotifyStatus(msg.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    Message getMessage(int position){
        return msgInbox.get(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Maps the URL's extension to a MIME type and opens the local uri with it; for example,
     * report.xlsx gives application/vnd.ms-excel. Any unlisted extension leaves mime empty and
     * shows a toast. If a step throws, the store search below uses whatever mime had been set by
     * then.
     */
    public void openFile(String uri, String url){
        String mime="";
        try {

            final String attType = url.substring(url.lastIndexOf(".") + 1);
            Intent install = new Intent(Intent.ACTION_VIEW);
            if(attType.equalsIgnoreCase("png")||attType.equalsIgnoreCase("jpg")||attType.equalsIgnoreCase("jpeg")){
                install.setDataAndType(Uri.parse(uri), "image/*");
                mime = "image/*";
            }else if(attType.equalsIgnoreCase("pdf")){
                install.setDataAndType(Uri.parse(uri), "application/pdf");
                mime = "application/pdf";
            }else if(attType.equalsIgnoreCase("docx")||attType.equalsIgnoreCase("doc")){
                install.setDataAndType(Uri.parse(uri), "application/msword");
                mime = "application/msword";
            }else if(attType.equalsIgnoreCase("xlsx")||attType.equalsIgnoreCase("xls")){
                install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                mime="application/vnd.ms-excel";
            }else if(attType.equalsIgnoreCase("zip")){
                install.setDataAndType(Uri.parse(uri), "application/zip");
                mime="application/zip";
            }else if(attType.equalsIgnoreCase("txt")){
                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime="text/*";
            }
            if(!mime.isEmpty()) {
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            }else{
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        }catch (Exception e) {
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            // Opens a store search for the MIME type; if no app can handle the store link, a toast
            // is shown instead.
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
     * A null URI does nothing. File-scheme URIs are converted to content URIs through FileProvider
     * with a fixed authority, and read permission is granted to the receiving app; other URIs pass
     * through unchanged.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri =  FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // When no app handles the type, a store search for that MIME type is opened
                // instead.
                context.startActivity(openAttachmentIntent);
            }catch(ActivityNotFoundException e){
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
     * Returns false without enqueuing when the URL is already in progress. Otherwise the URL and
     * the new download id are appended together so they share an index, which the receiver relies
     * on to pair them.
     */
    public boolean startDownload(String url)
    {
        if(downloadsUrl.contains(url))
        {
            return false;
        }
        Toast.makeText(this,"Download started...",Toast.LENGTH_LONG).show();
        downloadsUrl.add(url);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        downloads.add(downloadManager.enqueue(request));
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Builds every page's fragment up front, each with its list index; getItem returns these
     * prebuilt instances.
     */
    class PagerAdapter extends FragmentStatePagerAdapter{

        ArrayList<MessageFragment> messageFragments = new ArrayList<>();
        public PagerAdapter(FragmentManager fm) {
            super(fm);
            for(int i=0 ; i < msgInbox.size() ; i++){
                messageFragments.add(MessageFragment.newInstance(i,""));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return messageFragments.get(position);
        }

        @Override
        public int getCount() {
            // The count comes from msgInbox, which has the same size as the fragment list built in
            // the constructor.
            return msgInbox.size();
        }
    }
}
