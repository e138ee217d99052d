/*
 * Pages through all forwarded messages, newest first, opening on the one whose id arrives in the
 * "Message" extra. Attachment downloads started through startDownload are tracked in two parallel
 * lists, ids in downloads and URLs in downloadsUrl at the same index. When a download finishes,
 * the receiver saves the local copy in the database and opens it with a viewer chosen from the
 * file extension. The receiver is registered in onCreate and unregistered in onDestroy, so only
 * completions that arrive while this screen exists are handled.
 */
package app.cylavan.com.forward;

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

import app.cylavan.com.Message;
import app.cylavan.com.R;
import app.cylavan.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ForwardMessageViewActivity extends AppCompatActivity {

    ArrayList<Message> msgInbox = new ArrayList<>();
    int current;
    DownloadManager downloadManager;
    /**
     * Entry i here and entry i in downloadsUrl describe the same download; every add and remove
     * must touch both lists.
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
        String curr = getIntent().getStringExtra("Message");

        // Comparing t1 to message, rather than the reverse, sorts by getDateTime in descending
        // order.
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message message, Message t1) {
                return Long.compare(t1.getDateTime(), message.getDateTime());
            }
        });

        // If no id matches, or the extra is absent, the loop ends with i equal to the list size.
        int i=0;
        for (Message msg:msgInbox) {
            if(msg.getId().equals(curr))
                break;
            i++;
        }
        current = i;

        ViewPager viewPager = findViewById(R.id.viewPager);
        // The adapter reads msgInbox as it is built, so the list must already be loaded and sorted
        // here.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem( current );
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing id extra reads as 0. The long is boxed for contains, so only downloads
                // this screen started are handled.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only successful downloads are recorded and opened.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The id's index finds its URL in the parallel list.
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase( ForwardMessageViewActivity.this ).insertDownload(downloadsUrl.get(pos), uriString);
                            openFile(uriString, downloadsUrl.get(pos));
                            // pos is an int, so this removes by index, not by value.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);
                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a success the entry is already gone, indexOf returns -1, and nothing
                    // more is removed.
                    if (pos >= 0) {
                        downloads.remove(pos);
                        downloadsUrl.remove(pos);
                    }
                }
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * position must lie within the list, from 0 to size - 1.
     */
    Message getMessage(int position){
        return msgInbox.get(position);
    }

    public void openFile(String uri, String url){
        String mime = "";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);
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
                mime = "application/vnd.ms-excel";
            }
            else if(attType.equalsIgnoreCase("zip")){
                install.setDataAndType(Uri.parse(uri), "application/zip");
                mime = "application/zip";
            }else if(attType.equalsIgnoreCase("txt")){
                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime = "text/*";
            }
            if(!mime.isEmpty())
                openDownloadedAttachment(this, Uri.parse(uri), mime);
            else
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
        }
        catch (Exception e){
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

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                final File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch(ActivityNotFoundException e){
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
     * Returns false without a second enqueue while the same URL is still pending. The URL and then
     * the returned id are appended, which keeps both lists aligned by index.
     */
    public boolean startDownload(String url){
        if(downloadsUrl.contains(url))
            return false;
        Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
        downloadsUrl.add(url);
        this.downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        downloads.add(downloadManager.enqueue(request));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds one fragment per message up front, each given its index, and getItem returns the
     * prebuilt one. The page count follows msgInbox.size().
     */
    class PagerAdapter extends FragmentStatePagerAdapter {


        ArrayList<ForwardMsgViewFragment> messageFragments = new ArrayList<>();

        public  PagerAdapter(FragmentManager fm) {
            super(fm);

            for( int i=0;i<msgInbox.size(); i++ ){
                messageFragments.add( ForwardMsgViewFragment.newInstance(i, ""));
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

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
