/*
 * Hosts one ListView and one swipe-refresh layout, and the toolbar menu switches them among five
 * lists. show stores the chosen list in shown. For audio or video it hands the views to a new
 * AudioShow or VideoShow; otherwise it wires pull-to-refresh and row taps itself and fills the
 * list from the local Database. refresh then acts on whatever shown holds. A receiver, registered
 * in onCreate and removed in onDestroy, calls refresh each time the refresh broadcast arrives.
 */
package app.vvs.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.vvs.com.audio.AudioShow;
import app.vvs.com.database.Database;
import app.vvs.com.forward.ForwardMessageViewActivity;
import app.vvs.com.message.MessageViewActivity;
import app.vvs.com.notification.NotificationActivity;
import app.vvs.com.notification.NotificationAdapter;
import app.vvs.com.video.VideoShow;

/**
 * The screen after sign-in: one list, switched from the menu between the inbox, the forwarded
 * messages, the notifications, audio and video.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Each constant is both an index into titles and a menu item id, so the order here and in
     * titles must match.
     */
    static final int INBOX = 0, FORWARDED = 1, NOTIFICATIONS = 2, AUDIO = 3, VIDEO = 4;
    String[] titles = {"Inbox", "Forwarded", "Notifications", "Audio", "Video"};

    ListView listView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The index of the list on screen; refresh and the row click listener read it when they run,
     * not when they are created.
     */
    int shown;
    /**
     * Rebuilt on each switch to AUDIO; refresh uses it only while shown is AUDIO, which show sets
     * in the same call.
     */
    AudioShow audioShow;
    VideoShow videoShow;

    // Sent by the push service when a message arrives.
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = findViewById(R.id.listView);
        mSwipeRefreshLayout = findViewById(R.id.container);
        registerReceiver(receiver, new IntentFilter("app.ndrosms.com.REFRESHINBOX"));
        // Opens on the inbox, which fills the list from the database straight away.
        show(INBOX);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id and order are both i, so onOptionsItemSelected can pass the id straight to show;
        // for example, the fourth entry has id 3, which is AUDIO.
        for (int i = 0; i < titles.length; i++) {
            menu.add(Menu.NONE, i, i, titles[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item built above has an id from 0 to 4; any other id would throw at titles[list].
        show(item.getItemId());
        return true;
    }

    void show(int list) {
        shown = list;
        setTitle(titles[list]);
        // For audio and video, this method hands the views over and sets no listeners of its own.
        if (list == AUDIO) {
            audioShow = new AudioShow(this, listView, mSwipeRefreshLayout);
        } else if (list == VIDEO) {
            videoShow = new VideoShow(this, listView, mSwipeRefreshLayout);
        } else {
            // These listeners are set again on each switch among the three message lists; because
            // they read shown when they run, one pair serves all three lists.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast expects each adapter row to be a Message.
                    Message message = (Message) parent.getItemAtPosition(position);
                    // The viewer is chosen from shown at tap time: INBOX opens
                    // MessageViewActivity, FORWARDED opens ForwardMessageViewActivity, and
                    // NOTIFICATIONS opens NotificationActivity.
                    Class<?> page = shown == INBOX ? MessageViewActivity.class
                            : shown == FORWARDED ? ForwardMessageViewActivity.class : NotificationActivity.class;
                    Intent intent = new Intent(MainActivity.this, page);
                    intent.putExtra("Message", message.getId());
                    startActivity(intent);
                }
            });
            refresh();
        }
    }

    /**
     * Reloads the list that shown names; each message list gets a new adapter over a fresh
     * database read rather than an update to the old adapter.
     */
    void refresh() {
        if (shown == AUDIO) {
            audioShow.refresh();
        } else if (shown == VIDEO) {
            videoShow.refresh();
        } else {
            Database database = Database.getDatabase(this);
            if (shown == INBOX) {
                listView.setAdapter(new InboxAdapter(database.getAllMessage(), this, false));
            } else if (shown == FORWARDED) {
                listView.setAdapter(new InboxAdapter(database.getAllFwdMessage(), this, true));
            } else {
                listView.setAdapter(new NotificationAdapter(this, database.getAllNotiMessage()));
            }
            // Stops the spinner that a pull started; only this branch does so.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
