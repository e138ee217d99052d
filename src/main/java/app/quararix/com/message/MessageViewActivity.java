/*
 * Shows every stored message in a swipeable pager opened at the message whose id arrives in the
 * "Message" extra. Messages are loaded from Database, sorted newest first, and each page's
 * MessageFragment reads its message through getMessage by position. Attachment downloads go
 * through the system DownloadManager: startDownload enqueues a URL and records its download id and
 * URL at the same index of two parallel lists, and the receiver, registered in onCreate and
 * removed in onDestroy, matches completed ids, records the local file, opens it and clears both
 * entries. openFile maps a file extension to a MIME type and hands the file to a viewer app,
 * falling back to a store search when none can open it.
 */
package app.quararix.com.message;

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

/**
 * Activity for showing message view
 */
public class MessageViewActivity extends AppCompatActivity {

    /**
     * Index of the requested message in the sorted list; if no id matches, the search loop leaves
     * it equal to the list size.
     */
    int current;
    DownloadManager downloadManager;
    ArrayList<Message> msgInbox=new ArrayList<>();
    /**
     * Ids returned by enqueue; an entry at index k belongs to the URL at index k of downloadsUrl.
     */
    ArrayList<Long> downloads=new ArrayList<>();
    /**
     * URLs of downloads in progress, also used to refuse a second request for the same URL.
     */
    ArrayList<String> downloadsUrl=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The page order is fixed here; the adapter and every fragment's position depend on this
        // sorted list.
        msgInbox=Database.getDatabase(this).getAllMessage();
        String curr=getIntent().getStringExtra("Message");
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
               // newest first; compared without int overflow
               return rhs.getDateTime() > lhs.getDateTime() ? 1 : (rhs.getDateTime() < lhs.getDateTime() ? -1 : 0);
            }
        });
        int i=0;
        for(Message m:msgInbox) {
            if (m.getId().equals(curr))
                break;
            i++;
        }
        current=i;
        ViewPager viewPager= findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);


        // Registered before any download can start and unregistered in onDestroy, so completions
        // are only handled while this activity exists.
        registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marks the page read when swiped to, in addition to the fragment marking it when
                // its view is built.
                Message msg = getMessage(position);
                Database.getDatabase(MessageViewActivity.this).updateReadStatus(msg.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Position must be from 0 to size - 1, or ArrayList.get throws.
     */
    Message getMessage(int position){
        return msgInbox.get(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /*
  * BroadcastReceiver class for catching the broadcast when download is finished
  * And updating database and opening the file
  * */

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Defaults to 0 when the extra is missing; the contains check below then ignores
                // completions this activity did not enqueue.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(downloads.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) MessageViewActivity.this.getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only a successful download is recorded, opened and removed here; other
                        // statuses drop to the cleanup below.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String downloadLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // Read before removing anything, because the URL at the same index is
                            // needed for the database row and for choosing the file type.
                            int pos = downloads.indexOf(downloadId);
                            Database.getDatabase(MessageViewActivity.this).insertDownload(downloadsUrl.get(pos), downloadLocalUri);
                            openFile(downloadLocalUri, downloadsUrl.get(pos));
                            // pos is an int, so remove(int) removes by index rather than looking
                            // for a matching Long object.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);

                        }
                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a successful download the entry is already gone and indexOf returns
                    // -1, so nothing is removed twice.
                    if (pos >= 0) {
                        downloads.remove(pos);
                        downloadsUrl.remove(pos);
                    }
                }
            }
        }
    };

    /*Method for open the downloaded file
    * @input : file url in app directory
    * @input: file url
    * */
    public void openFile(String uri,String url) {
        // Stays empty for any extension not matched below, which leads to the "Unable to open"
        // message instead of an open attempt.
        String mime="";
        try {
            String attType = url.substring(url.lastIndexOf(".") + 1);
            Intent install = new Intent(Intent.ACTION_VIEW);
            if (attType.equalsIgnoreCase(("png")) || attType.equalsIgnoreCase(("jpg")) || attType.equalsIgnoreCase(("jpeg"))) {
                install.setDataAndType(Uri.parse(uri), "image/*");
                mime="image/*";
            } else if (attType.equalsIgnoreCase(("pdf"))) {
                install.setDataAndType(Uri.parse(uri), "application/pdf");
                mime="application/pdf";
            } else if (attType.equalsIgnoreCase(("docx")) || attType.equalsIgnoreCase(("doc"))) {
                install.setDataAndType(Uri.parse(uri), "application/msword");
                mime="application/msword";
            } else if (attType.equalsIgnoreCase(("xlsx")) || attType.equalsIgnoreCase(("xls"))) {
                install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
                mime="application/vnd.ms-excel";
            } else if (attType.equalsIgnoreCase(("zip"))) {
                install.setDataAndType(Uri.parse(uri), "application/zip");
                mime="application/zip";
            } else if (attType.equalsIgnoreCase(("txt"))) {
                install.setDataAndType(Uri.parse(uri), "text/plain");
                mime="text/*";
            }

            // Only the URI and mime go on; the intent built above is never started.
            if(!mime.isEmpty())
                openDownloadedAttachment(this, Uri.parse(uri),  mime);
            else
                Toast.makeText(this,"Unable to open the file",Toast.LENGTH_LONG).show();


        } catch (Exception e) {

            // Reached when anything above throws; the store search uses whatever mime was set
            // before the failure, possibly still empty.
            Toast.makeText(this,"Please download the app to open this file",Toast.LENGTH_LONG).show();
            Uri uri1=Uri.parse("market://search?q="+mime);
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
                attachmentUri = FileProvider.getUriForFile(MessageViewActivity.this,"com.freshdesk.helpdesk.provider", file);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                // Here no installed app handles this MIME type, so the user is sent to a store
                // search for it.
                Toast.makeText(this,"Please download the app to open this file",Toast.LENGTH_LONG).show();
                Uri uri1=Uri.parse("market://search?q="+attachmentMimeType);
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
     * Method for starting download
     * @input : string url of file to download
     */

    public boolean startDownload(String url){


        // A URL already in progress returns false before any toast or enqueue, so repeated taps
        // queue one download only.
        if(downloadsUrl.contains(url))
            return false;

        Toast.makeText(this,"Download started...",Toast.LENGTH_LONG).show();

        downloadsUrl.add(url);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // Both lists grow by one here, keeping the id and URL at matching indexes for the
        // receiver.
        downloads.add(downloadManager.enqueue(request));

        return true;

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the messages.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * One fragment per message, all created when the adapter is built, each given its list
         * position as the first argument.
         */
        ArrayList<MessageFragment> messageFragments=new ArrayList<>();
        public PagerAdapter(FragmentManager fm) {
            super(fm);
            for(int i=0;i<msgInbox.size();i++)
                messageFragments.add(MessageFragment.newInstance(i,""));
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment instead of a fresh one; its position matches because
            // the list was filled in order.
            return messageFragments.get(position);
        }

        @Override
        public int getCount() {
            // Equal to the fragment count, since both come from the same msgInbox at construction.
            return msgInbox.size();
        }
    }
}
