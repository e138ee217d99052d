/*
 * Hosts a swipeable pager of notification messages and downloads their attachments. onCreate loads
 * the notification messages from the Database, sorts them newest first, finds the index of the id
 * passed in the "Message" extra and opens the pager there; each page is a MessageFragment that
 * reads its message back through getMessage. Attachment downloads go through the system
 * DownloadManager via startDownload, and the receiver matches completion broadcasts against the
 * parallel downloads and downloadsUrl lists, records successful files in the database and opens
 * them with openFile. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package app.cylavan.com.notification;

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

public class NotificationActivity extends AppCompatActivity{
    /**
     * Index of the message named by the launching intent within the sorted list.
     */
    int current;
    ArrayList<Message> msgInbox =new ArrayList<>();
    DownloadManager downloadManager;
    /**
     * downloads and downloadsUrl are parallel lists: an enqueued id sits at the same index as its
     * URL. Any completion removes the pair. Until then, startDownload refuses the same URL.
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
        setTitle("Notification Message");
        msgInbox=Database.getDatabase(this).getAllNotiMessage();
        // Sorts by dateTime, newest first; this must finish before the adapter is built, because
        // fragments are tied to list indices.
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return Long.compare(b.getDateTime(), a.getDateTime());
            }
        });
        String curr  =getIntent().getStringExtra("Message");
        int i=0;
        // Stops at the first matching id; when nothing matches, i ends equal to the list size.
        for(Message msg:msgInbox){
            if(msg.getId().equals(curr))
                break;;
            i++;
        }
        current=i;
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(current);
        // Paired with unregisterReceiver in onDestroy; completion events for downloads not started
        // here fail the receiver's contains check and are ignored.
        registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Message message=getMessage(position);
                Database.getDatabase(NotificationActivity.this).updateReadNotifyStatus(message.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    /**
     * The position must lie between 0 and size-1, otherwise ArrayList.get throws.
     */
    Message getMessage(int position){
        return msgInbox.get(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // do something with downloaded file
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(downloads.contains(downloadId)){
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // Only a successful status is recorded and opened; any other status goes on to
                    // the removal below.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            // The downloaded file's local URI string, saved against the source URL
                            // and then opened.
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int pos=downloads.indexOf(downloadId);
                            Database.getDatabase(NotificationActivity.this).insertDownload(downloadsUrl.get(pos),uriString);
                            openFile(uriString,downloadsUrl.get(pos));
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
    };
    /**
     * Creates one MessageFragment per message up front, each holding only its list index; getItem
     * returns these instances rather than building new ones.
     */
    class PagerAdapter extends FragmentStatePagerAdapter{
        ArrayList<MessageFragment> messageFragments=new ArrayList<>();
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
    /**
     * Picks a MIME type from the text after the last "." of the attachment URL, ignoring case, and
     * passes the local path to openDownloadedAttachment. For example "a/b.xlsx" gives
     * "application/vnd.ms-excel", while an unlisted extension such as "mp4" leaves mime empty and
     * shows the toast.
     */
    public void openFile(String path,String attachmentUrl){
        String mime="";
        try {
            String attType=attachmentUrl.substring( attachmentUrl.lastIndexOf(".")+1);
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            if(attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")){
                newIntent.setDataAndType(Uri.parse(path),"image/*");
                mime="image/*";
            }
            else if(attType.equalsIgnoreCase("pdf")){
                newIntent.setDataAndType(Uri.parse(path),"application/pdf");
                mime="application/pdf";
            }
            else if(attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")){
                newIntent.setDataAndType(Uri.parse(path),"application/msword");
                mime="application/msword";
            }
            else if(attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")){
                newIntent.setDataAndType(Uri.parse(path),"application/vnd.ms-excel");
                mime="application/vnd.ms-excel";
            }
            else if(attType.equalsIgnoreCase("zip")){
                newIntent.setDataAndType(Uri.parse(path),"application/zip");
                mime="application/zip";
            }
            else if(attType.equalsIgnoreCase("txt")){
                newIntent.setDataAndType(Uri.parse(path),"text/plain");
                mime="text/*";
            }
            if(!mime.isEmpty())
                openDownloadedAttachment(this,Uri.parse(path),mime);
            else
                Toast.makeText(this,"Unable to open the file",Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception here leads to a Play Store search for the MIME type chosen so far,
            // which is empty if the failure came before a type was set.
            Toast.makeText(this,"Please download the app to open this file",Toast.LENGTH_LONG).show();
            Uri uri = Uri.parse("market://search?q=" + mime);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this,"You don't have Google Play installed",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A file-scheme URI is turned into a content URI through FileProvider before the launch, and
     * other URIs pass unchanged; the read-permission flag lets the receiving app open that URI.
     * When no app handles the type, the same Play Store search as in openFile is offered.
     */
    private void openDownloadedAttachment(final Context context, final Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            Uri contentUri = attachmentUri;
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                contentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(contentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,"Please download the app to open this file",Toast.LENGTH_LONG).show();
                Uri uri = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(this,"You don't have Google Play installed",Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Returns false without enqueueing if the URL is already pending. Otherwise the URL and its
     * enqueue id are appended one after the other, so they share an index as the receiver expects.
     */
    public boolean startDownload(String url) {
        if (!downloadsUrl.contains(url)) {
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            downloads.add(downloadManager.enqueue(request));
            return true;
        } else
            return false;
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back.
        onBackPressed();
        return true;
    }
}
