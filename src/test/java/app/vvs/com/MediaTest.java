package app.vvs.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.vvs.com.audio.AudioActivity;
import app.vvs.com.util.SharedPreference;
import app.vvs.com.video.VideoActivity;
import app.vvs.com.video.VideoItem;
import app.vvs.com.webView.WebViewActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MediaTest extends AppTest {

    ListView list(AppCompatActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** Waits for the list, checks it is newest first, taps the first row and opens the player. */
    WebViewActivity playFirst(AppCompatActivity activity, String view) throws Exception {
        final ListView list = list(activity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ListAdapter adapter = list.getAdapter();
        assertEquals("New " + view, ((VideoItem) adapter.getItem(0)).getTitle());
        assertEquals("Old " + view, ((VideoItem) adapter.getItem(1)).getTitle());
        // A password with characters that a query reserves reaches the player whole.
        SharedPreference.setPassword(activity, "p&ss word");
        list.performItemClick(null, 0, 0);
        SharedPreference.setPassword(activity, "demo");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("p&ss word", Uri.parse(play.getStringExtra("URL")).getQueryParameter("G_PASS"));
        assertTrue(play.getStringExtra("URL").contains("&G_DEVICE=device-1&"));
        return Robolectric.buildActivity(WebViewActivity.class, play).setup().get();
    }

    /** The title of the first row once the list's request has been answered. */
    String firstAfterAnswer(AppCompatActivity activity) throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.container);
        waitFor(() -> !refresh.isRefreshing());
        return ((VideoItem) list(activity).getAdapter().getItem(0)).getTitle();
    }

    String loaded(WebViewActivity player) {
        return shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void audioListIsFetchedCachedAndPlays() throws Exception {
        signIn();
        SharedPreference.setDeviceID(context, "device-1");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(MainActivity.AUDIO);
        WebViewActivity player = playFirst(main, "talk");
        assertTrue(SharedPreference.getAudioList(context).contains("New talk"));
        assertEquals("Audio streaming", player.getTitle().toString());
        assertTrue(loaded(player).startsWith("http://127.0.0.1:" + server.getPort() + "/ROSMS/DEMO/AudioView.php?G_PIN=1234"));

        playFirst(Robolectric.setupActivity(AudioActivity.class), "talk");
    }

    @Test
    public void videoListIsFetchedCachedAndPlays() throws Exception {
        signIn();
        SharedPreference.setDeviceID(context, "device-1");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(MainActivity.VIDEO);
        WebViewActivity player = playFirst(main, "film");
        assertTrue(SharedPreference.getVideoList(context).contains("New film"));
        assertTrue(loaded(player).contains("/ROSMS/DEMO/VideoView.php?G_PIN=1234"));

        playFirst(Robolectric.setupActivity(VideoActivity.class), "film");
    }

    @Test
    public void cachedListsAreShownFirstAndKeptWhenTheReplyIsNoList() throws Exception {
        signIn();
        HttpServer busy = answerAll("Service unavailable");
        SharedPreference.setAudioList(context, "[{\"VID\":\"A9\",\"TITLE\":\"Cached talk\",\"date\":\"01-12-2026\",\"time\":\"09:00:00\"}]");
        SharedPreference.setVideoList(context, "[{\"VID\":\"V9\",\"TITLE\":\"Cached film\",\"IMAGE\":\"\",\"date\":\"01-12-2026\",\"time\":\"09:00:00\"}]");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(MainActivity.AUDIO);
        assertEquals("Cached talk", ((VideoItem) list(main).getAdapter().getItem(0)).getTitle());
        assertEquals("Cached talk", firstAfterAnswer(main));
        shadowOf(main).clickMenuItem(MainActivity.VIDEO);
        assertEquals("Cached film", ((VideoItem) list(main).getAdapter().getItem(0)).getTitle());
        assertEquals("Cached film", firstAfterAnswer(main));
        AudioActivity audio = Robolectric.setupActivity(AudioActivity.class);
        assertEquals("Cached talk", ((VideoItem) list(audio).getAdapter().getItem(0)).getTitle());
        assertEquals("Cached talk", firstAfterAnswer(audio));
        assertEquals("Cached film", firstAfterAnswer(Robolectric.setupActivity(VideoActivity.class)));
        assertTrue(SharedPreference.getAudioList(context).contains("Cached talk"));
        assertTrue(SharedPreference.getVideoList(context).contains("Cached film"));
        busy.stop(0);
    }
}
