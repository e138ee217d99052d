/*
 * Shows every stored message in a swipeable pager, sorted newest first. It opens at the message
 * whose id came in the Message extra and marks each page read when it is selected. Each page is a
 * MessageFragment that looks up its message here by index. Attachments download through the system
 * DownloadManager: startDownload queues a URL, and the completion receiver records the file in the
 * database and opens it. openFile maps the URL's extension to a MIME type and hands the file to a
 * viewer app, with a Play Store search as the fallback.
 */
package app.vgs.com.message;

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

public class MessageViewActivity extends AppCompatActivity  {

    ViewPager viewPager;

    /**
     * Sorted in onCreate. Fragment indexes point into this order, so it must not change once the
     * adapter exists.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    int current;
    /**
     * These are parallel lists: the id at each index belongs to the URL at the same index, so
     * entries are added and removed in pairs.
     */
    ArrayList<Long> downloads = new ArrayList<>();
    ArrayList<String> downloadsUrl = new ArrayList<>();
    DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Database database = Database.getDatabase(this);

        msgInbox = database.getAllMessage();
        String curr = getIntent().getStringExtra("Message");

        // newest first
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        // A linear search for the requested id; if no message matches, i ends equal to the list
        // size.
        int i = 0;
        for(Message msg:msgInbox){
            if (msg.getId().equals(curr))
                break;
            i++;
        }

        current = i;

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);


        // Registered here and unregistered in onDestroy, so the receiver exists only as long as
        // this activity.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Message message = getMessage(position);
                Database database = Database.getDatabase(MessageViewActivity.this);
                database.updateReadStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * A position outside 0 to size minus 1 throws IndexOutOfBoundsException.
     */
    Message getMessage(int position){
        return this.msgInbox.get(position);
    }

    /**
     * Builds one fragment per message up front, each given its list index, and getItem hands back
     * these stored instances.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<MessageFragment> messageFragments = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            for (int i=0;i<msgInbox.size();i++){
                messageFragments.add(MessageFragment.newInstance(i,""));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return  messageFragments.get(position);
        }

        @Override
        public int getCount() {
            return msgInbox.size();
        }

    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The value 0 is the fallback when the extra is missing.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                // Completions for downloads not started by startDownload are ignored.
                if (downloads.contains(downloadId)) {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);


                    // Only a successful status records and opens the file; every other status
                    // falls through to the cleanup below.
                    if (c.moveToFirst()) {

                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);

                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {

                            String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            int pos = downloads.indexOf(downloadId);

                            Database database = Database.getDatabase(MessageViewActivity.this);
                            // Recording the URL with its local URI lets the attachment row open
                            // the file next time instead of downloading it again.
                            database.insertDownload(downloadsUrl.get(pos),uri);
                            openFile(uri,downloadsUrl.get(pos));

                            // pos is an int, so remove drops the entry at that index; passing the
                            // Long id would call remove(Object) instead.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);

                        }

                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a success the entries are already gone and indexOf returns -1, so this
                    // removal only happens for other outcomes.
                    if (pos >= 0) {
                        downloads.remove(pos);
                        downloadsUrl.remove(pos);
                    }

                }

            }
        }
    };

    @Override
    protected  void onDestroy(){
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public void openFile(String path, String url) {

        String mime = "";

        try {

            String attType = url.substring(url.lastIndexOf(".") + 1);

            Intent install = new Intent(Intent.ACTION_VIEW);

            if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {

                install.setDataAndType(Uri.parse(path), "image/*");
                mime = "image/*";
            } else if (attType.equalsIgnoreCase("pdf")) {
                install.setDataAndType(Uri.parse(path), "application/pdf");
                mime = "application/pdf";
            } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                install.setDataAndType(Uri.parse(path), "application/msword");
                mime = "application/msword";
            } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                install.setDataAndType(Uri.parse(path), "application/vnd.ms-excel");
                mime = "application/vnd.ms-excel";
            } else if (attType.equalsIgnoreCase("zip")) {
                install.setDataAndType(Uri.parse(path), "application/zip");
                mime = "application/zip";
            } else if (attType.equalsIgnoreCase("txt")) {
                install.setDataAndType(Uri.parse(path), "text/plain");
                mime = "text/*";
            }

            if (!mime.isEmpty()) {
                openDownloadedAttachment(this, Uri.parse(path), mime);
            }else {
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();

            Uri uri = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A null URI does nothing. file URIs are turned into content URIs through FileProvider, and
     * the read-permission flag lets the receiving app open them. If no app handles the type, it
     * opens a store search for it, and shows a toast when no store app exists.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(MessageViewActivity.this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();

                Uri uri = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Returns false without queuing when the URL is already pending. Otherwise it adds the URL and
     * then the id that enqueue returns, so both sit at the same index. The URL stays pending until
     * the receiver handles its completion.
     */
    public boolean startDownload(String attachmentUrl) {

        boolean status = true;

        if (downloadsUrl.contains(attachmentUrl)){
            status = false;
        }else{
            Toast.makeText(this,"Download started...",Toast.LENGTH_LONG).show();
            downloadsUrl.add(attachmentUrl);
            downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

            Uri uri = Uri.parse(attachmentUrl);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            downloads.add(downloadManager.enqueue(request));
        }

        return status;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }
}
