/*
 * Pages through all forwarded messages, newest first, starting at the one whose id came in the
 * Message extra, and downloads and opens their attachments. startDownload queues a download with
 * the system DownloadManager and records its URL and id in two lists kept at matching indexes. The
 * receiver, registered in onCreate and removed in onDestroy, matches each completed id against
 * those lists. A successful download is saved in the database and passed to openFile. openFile
 * maps the file extension to a MIME type and hands the file to a viewer, falling back to a market
 * search when no viewer can open it.
 */
package app.vvs.com.forward;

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

import app.vvs.com.Message;
import app.vvs.com.R;
import app.vvs.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ForwardMessageViewActivity extends AppCompatActivity {


    /**
     * Replaced and sorted in onCreate; pager positions index into this sorted order.
     */
    ArrayList<Message> msgInbox = new ArrayList<>();
    int current;
    DownloadManager downloadManager;
    /**
     * downloads holds DownloadManager ids and downloadsUrl holds the matching URLs at the same
     * index. Every add and remove must touch both lists to keep them aligned.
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



        String curr= getIntent().getStringExtra("Message");

        // rhs comes first in Long.compare, so later timestamps sort before earlier ones.
        Collections.sort(msgInbox, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        // Linear search for the requested id. If none matches, i ends equal to the list size.
        int i = 0;
        for(Message msg : msgInbox)
        {
            if(msg.getId().equals(curr))
                break;
            i++;
        }

        current = i;
        ViewPager viewPager = findViewById(R.id.viewPager);

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Set after the adapter so the pager has pages to move to.
        viewPager.setCurrentItem(current);

        // Must stay paired with the unregister in onDestroy.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))


            {

                // Defaults to 0 if the extra is absent. Ids not in the list, such as downloads
                // started elsewhere, are ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(downloads.contains(downloadId)) {


                    DownloadManager.Query query = new DownloadManager.Query();

                    query.setFilterById(downloadId);

                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    Cursor c = downloadManager.query(query);

                    // An empty cursor skips the status check, but the entry is still removed
                    // below.
                    if (c.moveToFirst()) {

                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);


                        // Only successful downloads are recorded and opened.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            // The index is found once so the URL and the id are taken from the
                            // same position.
                            int pos = downloads.indexOf(downloadId);

                            Database.getDatabase(ForwardMessageViewActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
                            // The file type is judged from the saved URL, not from the local path.
                            openFile(uriString,downloadsUrl.get(pos));

                            // pos is an int, so remove takes the index overload rather than
                            // removing by value.
                            downloads.remove(pos);
                            downloadsUrl.remove(pos);

                        }

                    }
                    // A failed or cancelled download leaves the lists too, so it can be tried again.
                    int pos = downloads.indexOf(downloadId);
                    // After a successful pass the entry is already gone and pos is -1, so nothing
                    // is removed twice.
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
        this.unregisterReceiver(this.receiver);
    }

    /**
     * Returns the message at a pager position in sorted order; a position outside the list throws.
     */
    Message getMessage(int position){
        return msgInbox.get(position);
    }

    public void openFile(String uri,String url)
    {
        String mime = "";
        try {

            String attType = url.substring(url.lastIndexOf(".")+1);
            Intent install = new Intent(Intent.ACTION_VIEW);
            if(attType.equalsIgnoreCase("png")||attType.equalsIgnoreCase("jpg")||attType.equalsIgnoreCase("jpeg"))
            {
                install.setDataAndType(Uri.parse(uri), "image/*");
                mime = "image/*";
            }
            else if(attType.equalsIgnoreCase("pdf"))
            {
                install.setDataAndType(Uri.parse(uri),"application/pdf");
                mime = "application/pdf";
            }
            else if(attType.equalsIgnoreCase("docx")||attType.equalsIgnoreCase("doc"))
            {
                install.setDataAndType(Uri.parse(uri),"application/msword");
                mime = "application/msword";
            }
            else if(attType.equalsIgnoreCase("xlsx")||attType.equalsIgnoreCase("xls"))
            {
                install.setDataAndType(Uri.parse(uri),"application/vnd.ms-excel");
                mime = "application/vnd.ms-excel";
            }
            else if(attType.equalsIgnoreCase("zip"))
            {
                install.setDataAndType(Uri.parse(uri),"application/zip");
                mime = "application/zip";
            }
            else if(attType.equalsIgnoreCase("txt"))
            {
                install.setDataAndType(Uri.parse(uri),"text/plain");
                mime = "text/*";
            }

            if(!mime.isEmpty())
                openDownloadedAttachment(this,Uri.parse(uri), mime);
            else
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();

        }catch (Exception e){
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


    /**
     * A null URI does nothing. A file: URI is first converted to a content URI through
     * FileProvider, and the read-permission flag lets the viewer open it. With no app for the
     * type, a market search for the MIME type is tried.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {

            if ("file".equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(openAttachmentIntent);
            } catch(ActivityNotFoundException e) {
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri uri = Uri.parse("market://search?q=" + attachmentMimeType);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }

            }
        }
    }


    /**
     * Returns false without starting anything when the same URL is already pending, so repeated
     * requests do not queue duplicates. The URL is added before the id so both lists grow
     * together. enqueue returns the id the receiver later matches.
     */
    public boolean startDownload(String url) {
        if (!downloadsUrl.contains(url)) {
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            downloadsUrl.add(url);
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            downloads.add(
                    downloadManager.enqueue(request)
            );


            return true;
        }
        return false;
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
     * Creates one fragment per message up front, passing its index and an empty string. getItem
     * returns those same instances, and getCount follows msgInbox.size().
     */
    class PagerAdapter extends FragmentStatePagerAdapter{

        ArrayList<ForwardMsgViewFragment> messageFragments = new ArrayList<>();
        public PagerAdapter(FragmentManager fm) {
            super(fm);

            for(int i=0; i< msgInbox.size(); i++)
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
