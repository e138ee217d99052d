/*
 * Runs the audio-list fetch, cache and display flow for a ListView and SwipeRefreshLayout supplied
 * by a MainActivity. The constructor sends the request, parses the cached copy, and then attaches
 * the row-click and pull-to-refresh listeners. Replies and the cached copy both go through parse,
 * which rebuilds arrayList newest first and sets a new AudioAdapter. refresh starts another fetch
 * on demand.
 */
package app.vgs.com.audio;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.vgs.com.MainActivity;
import app.vgs.com.util.CommonUtils;
import app.vgs.com.util.CustomRequest;
import app.vgs.com.util.SharedPreference;
import app.vgs.com.video.VideoItem;
import app.vgs.com.webView.WebViewActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioShow {
    ArrayList<VideoItem> arrayList = new ArrayList<>();
    ListView listView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    MainActivity mainActivity;

    /**
     * listView and swipeRefreshLayout must be non-null, because getAudioList runs inside the
     * constructor and turns on the spinner at once.
     */
    public AudioShow(final MainActivity activity, ListView listView, SwipeRefreshLayout swipeRefreshLayout) {
        mainActivity = activity;
        this.listView = listView;
        this.mSwipeRefreshLayout = swipeRefreshLayout;

        // The request is sent first and the cached list is shown after it; whichever parse runs
        // last decides the adapter.
        getAudioList();

        String audioList = SharedPreference.getAudioList(activity);
        if(!audioList.isEmpty()){
            try {
                parse(audioList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                // Pin, user name and password go through Uri.encode, while the device ID and the
                // package name are appended unencoded. The VID comes from arrayList at the tapped
                // position.
                String url = CommonUtils.getAudioView(SharedPreference.getActivationCode(activity)) +"G_PIN=" +
                        Uri.encode(SharedPreference.getPin(activity)) + "&G_DEVICE=" + SharedPreference.getDeviceID(activity) +
                        "&G_USERNAME=" + Uri.encode(SharedPreference.getUserName(activity)) + "&G_PASS=" + Uri.encode(SharedPreference.getPassword(activity)) +
                        "&G_VID=" + arrayList.get(i).getId()+ "&app_name=" + activity.getPackageName();
                intent.putExtra("URL", url);
                // Unlike AudioActivity, this path also passes a TITLE extra to WebViewActivity.
                intent.putExtra("TITLE", "Audio streaming");
                activity.startActivity(intent);
            }
        });
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getAudioList();
                    }
                });
    }

    public void getAudioList(){
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mainActivity));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mainActivity));
        input.put("G_PASS", SharedPreference.getPassword(mainActivity));
        input.put("G_USERNAME", SharedPreference.getUserName(mainActivity));
        input.put("app_name", mainActivity.getPackageName());
        mSwipeRefreshLayout.setRefreshing(true);
        new CustomRequest().newStringRequest(mainActivity, false, CommonUtils.getAudioList(SharedPreference.getActivationCode(mainActivity)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The spinner stops before parsing so a bad body cannot leave it running; the
                    // cache is written only after a parse with no exception.
                    mSwipeRefreshLayout.setRefreshing(false);
                    parse(response);
                    SharedPreference.setAudioList(mainActivity, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    private void parse(String response) throws JSONException {
        // Each element needs string values for VID, TITLE, date and time, or JSONException is
        // thrown; the third VideoItem argument is always empty.
        JSONArray jsonArray = new JSONArray(response);
        arrayList.clear();
        for (int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            arrayList.add(new VideoItem(jsonObject.getString("VID"), jsonObject.getString("TITLE"), "", jsonObject.getString("date"), jsonObject.getString("time")));
        }
        // newest first
        Collections.sort(arrayList, new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem lhs, VideoItem rhs) {
                // This sorts in descending order of getDateTime: 300, 100 and 200 become 300, 200,
                // 100.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });
        listView.setAdapter(new AudioAdapter(mainActivity, arrayList));
    }

    public void refresh() {
        // Behaves like a pull-to-refresh and reissues the request with the values currently
        // stored.
        getAudioList();
    }
}
