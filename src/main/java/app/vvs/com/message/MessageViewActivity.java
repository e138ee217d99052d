/*
 * Hosts a ViewPager of MessageFragment pages over every message in the local database, sorted
 * newest first, and opens at the message whose id arrives in the "Message" extra. Selecting a page
 * marks that message read. The activity also handles attachment downloads for its fragments:
 * startDownload queues a URL with DownloadManager and records the id and URL in two parallel
 * lists. The receiver, registered in onCreate and unregistered in onDestroy, matches finished ids
 * against those lists, stores successful files in the database, opens them and drops the entries.
 * openFile maps a file extension to a MIME type and hands the file to a viewer app.
 */
package app.vvs.com.message;

import android.app.DownloadManager;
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

import app.vvs.com.Message;
import app.vvs.com.R;
import app.vvs.com.database.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageViewActivity extends AppCompatActivity {
  /**
   * Fragments index into this list by position, so its order must not change once the adapter is
   * set.
   */
  ArrayList<Message> msgInbox = new ArrayList<>();
  /**
   * Index of the requested message; it equals msgInbox.size() when no id matches.
   */
  int current;
  DownloadManager downloadManager;
  /**
   * Parallel to downloadsUrl: index i of one belongs to index i of the other, so both must be
   * added to and removed from together.
   */
  ArrayList<Long> downloads = new ArrayList<>();
  ArrayList<String> downloadsUrl = new ArrayList<>();

  BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
        // An intent without the id extra yields 0, which is not in downloads, so it is ignored.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        if(downloads.contains(downloadId)) {
          DownloadManager.Query query = new DownloadManager.Query();
          query.setFilterById(downloadId);
          downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          Cursor c = downloadManager.query(query);
          if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
              // The local URI is saved against the source URL, so a later click finds it through
              // isHave and opens it instead of downloading again.
              String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
              int pos = downloads.indexOf(downloadId);
              Database.getDatabase(MessageViewActivity.this).insertDownload(downloadsUrl.get(pos), uriString);
              openFile(uriString, downloadsUrl.get(pos));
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
    // newest first
    Collections.sort(msgInbox, new Comparator<Message>() {
      @Override
      public int compare(Message message1, Message message2) {
        return Long.compare(message2.getDateTime(), message1.getDateTime());
      }
    });
    // Counts the messages before the one whose id matches the extra.
    int c = 0;
    for (Message m: msgInbox) {
      if(m.getId().equals(curr)) {
        break;
      }
      c++;
    }
    current = c;
    ViewPager viewPager = findViewById(R.id.viewPager);
    viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
    viewPager.setCurrentItem(current);
    // This registration is paired with the unregisterReceiver call in onDestroy.
    registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        Message message = getMessage(position);
        Database.getDatabase(MessageViewActivity.this).updateReadStatus(message.getId());

      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  Message getMessage(int position) {
    return msgInbox.get(position);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(receiver);
  }

  public void openFile(String uri, String url) {
    String mime = "";
    try {
      String attType = url.substring(url.lastIndexOf(".") + 1);
      Intent install = new Intent(Intent.ACTION_VIEW);
      if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
        install.setDataAndType(Uri.parse(uri), "image/*");
        mime = "image/*";
      } else if (attType.equalsIgnoreCase("pdf")) {
        install.setDataAndType(Uri.parse(uri), "application/pdf");
        mime = "application/pdf";
      } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
        install.setDataAndType(Uri.parse(uri), "application/msword");
        mime = "application/msword";
      } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
        install.setDataAndType(Uri.parse(uri), "application/vnd.ms-excel");
        mime = "application/vnd.ms-excel";
      } else if (attType.equalsIgnoreCase("zip")) {
        install.setDataAndType(Uri.parse(uri), "application/zip");
        mime = "application/zip";
      } else if (attType.equalsIgnoreCase("txt")) {
        install.setDataAndType(Uri.parse(uri), "text/plain");
        mime = "text/*";
      }
      if(!mime.isEmpty()) {
        openDownloadedAttachment(this, Uri.parse(uri), mime);
      }
      else {
        Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {
      Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
      // The search uses the MIME type chosen so far, which is empty if the exception came before a
      // match.
      Uri uri1 = Uri.parse("market://search?q=" + mime);
      Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
      try {
        startActivity(myAppLinkToMarket);
      } catch (android.content.ActivityNotFoundException anfe) {
        Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * A file-scheme URI is turned into a content URI through FileProvider with a fixed authority,
   * because newer Android versions reject file URIs passed to another app. The read flag lets the
   * viewer open it, and if no app handles the type, a store search for it is started.
   */
  private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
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
      } catch (android.content.ActivityNotFoundException anfe) {
        Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
        Uri uri1 = Uri.parse("market://search?q=" + attachmentMimeType);
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
        try {
          startActivity(myAppLinkToMarket);
        } catch (android.content.ActivityNotFoundException anfe1) {
          Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Returns false without queueing when the URL is already pending. Otherwise it records the URL,
   * enqueues a request and records the returned id at the same index.
   */
  public boolean startDownload(String url) {
    if(downloadsUrl.contains(url))
      return false;
    Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
    downloadsUrl.add(url);
    downloadManager = (DownloadManager) getSystemService(MessageViewActivity.DOWNLOAD_SERVICE);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    downloads.add(downloadManager.enqueue(request));
    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * One fragment is built up front for each message, with its list position as the argument.
     */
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
