/*
 * Hosts a swipeable pager over every notification message from the database, newest first, opening
 * at the message whose id arrives in the "Message" extra. Each page is a MessageFragment that
 * reads its message through getMessage, and selecting a page marks that message read. Fragments
 * call startDownload to queue an attachment with the system DownloadManager and openFile to view a
 * local copy. The registered receiver pairs each completed download id with its URL, records the
 * local URI in the database and opens it. downloads and downloadsUrl are parallel lists of pending
 * ids and URLs, kept at matching indexes.
 */
package app.quararix.com.notification;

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

public class NotificationActivity extends AppCompatActivity {

    /**
     * Sorted in onCreate; PagerAdapter and getMessage use positions in this list, so it must not
     * be reordered afterwards.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    /**
     * Index of the requested message; when no id matches, it equals the list size.
     */
    int current;
    DownloadManager downloadManager;
    /**
     * Pending download ids; entry i belongs to the URL at index i of downloadsUrl.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get the ActionBar here to configure the way it behaves.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Notification Message");
        msgInbox = Database.getDatabase(this).getAllNotiMessage();
        // newest first
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                // Compares rhs with lhs so that larger timestamps come first.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });
        // With a null or unknown id, the loop runs to the end and i finishes at msgInbox.size().
        String curr = getIntent().getStringExtra("Message");
        int i=0;
        for(Message msg:msgInbox){
            if(msg.getId().equals(curr)){
                break;
            }
            i++;
        }
        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Marks the message read when its page is swiped to; the fragment also does this
                // when its view is created.
                Message message = getMessage(position);
                Database.getDatabase(NotificationActivity.this).updateReadNotifyStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //do nothing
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
     * Handles only downloads started by startDownload. On success it records the URL against its
     * local URI and opens the file. Any completion drops the pending entry, so a download that
     * does not succeed can be started again.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Ids that this activity did not enqueue are ignored.
                if(downloads.contains(downloadId)){
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    // Queries the status and local URI of this single download.
                    downloadManager = (DownloadManager)NotificationActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // pos is the shared index into both lists, found before either list is
                            // modified.
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(NotificationActivity.this).insertDownload(downloadsUrl.get(pos),uriString);
                            openFile(uriString,downloadsUrl.get(pos));
                            // Because pos is an int, remove deletes the entry at that position
                            // rather than searching for a matching Long value.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a successful download the entries are already gone, so indexOf returns
                    // -1 and nothing is removed twice.
                    if (pos >= 0) {
                        downloads.remove(pos);
                        downloadsUrl.remove(pos);
                    }

                }
            }
        }
    };
    public void openFile(String uri,String url) {
        String mime="";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);
            Intent install = new Intent(Intent.ACTION_VIEW);
            if(attType.equalsIgnoreCase("png") ||attType.equalsIgnoreCase("jpg")||attType.equalsIgnoreCase("jpeg")){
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
            if (!mime.isEmpty()) {
                openDownloadedAttachment(this, Uri.parse(uri), mime);

            } else {
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();

            }
        }catch (Exception e){
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri uri1 = Uri.parse("market://search?q="+mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openDownloadedAttachment(Context context, Uri attachmentUri, String attachmentMimeType) {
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
                Uri uri1 = Uri.parse("market://search?q="+attachmentMimeType);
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
     * Rejects a URL that exactly matches a pending one and returns false. The URL is added before
     * the request is enqueued, so both lists grow at the same index, and the returned id links the
     * completion broadcast back to it.
     */
    public boolean startDownload(String url) {
        if(!downloadsUrl.contains(url)) {
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            downloads.add(downloadManager.enqueue(request));
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up button behaves like Back.
        onBackPressed();
        return true;
    }
    /**
     * Builds one MessageFragment per message up front, each given its list position; getItem
     * returns these same instances.
     */
    class PagerAdapter extends FragmentStatePagerAdapter{

        ArrayList<MessageFragment> messageFragments = new ArrayList<>();
        public PagerAdapter(FragmentManager fm) {
            super(fm);
            for(int i=0;i<msgInbox.size();i++){
                messageFragments.add(MessageFragment.newInstance(i,""));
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
