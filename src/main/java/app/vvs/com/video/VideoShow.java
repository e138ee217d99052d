/*
 * Performs the same fetch, cache, sort and listing as VideoActivity, but on a ListView and
 * SwipeRefreshLayout that belong to MainActivity. The constructor wires the row click, starts a
 * fetch, shows any cached list and then registers the refresh listener. refresh lets the owner
 * start another fetch. It shares the VIDEO_LIST cache with VideoActivity, so a list fetched by
 * either one is shown first by the other. The WebViewActivity it opens also gets the TITLE extra
 * "Video streaming".
 */
package app.vvs.com.video;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.vvs.com.MainActivity;
import app.vvs.com.util.CommonUtils;
import app.vvs.com.util.CustomRequest;
import app.vvs.com.util.SharedPreference;
import app.vvs.com.webView.WebViewActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoShow {

    /**
     * Passed by reference to each new VideoAdapter and read by position in the click handler.
     * parse clears and refills it.
     */
    ArrayList<VideoItem> arrayList = new ArrayList<>();
    MainActivity mainActivity;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ListView listView;

    /**
     * Starts network work and reads preferences during construction, so mainActivity must already
     * be usable as a Context when this is created.
     */
    public VideoShow(MainActivity mainAct, ListView listView, SwipeRefreshLayout mSwipeRefreshLayout) {
        this.mainActivity = mainAct;
        this.listView = listView;
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(mainActivity, WebViewActivity.class);
                // Built the same way as in VideoActivity: only the PIN, user name and password are
                // URI-encoded, and the row position i selects the video id from arrayList.
                String url = CommonUtils.getVideoView(SharedPreference.getActivationCode(mainActivity)) + "G_PIN=" + Uri.encode(SharedPreference.getPin(mainActivity)) + "&G_DEVICE=" + SharedPreference.getDeviceID(mainActivity) + "&G_USERNAME=" + Uri.encode(SharedPreference.getUserName(mainActivity)) + "&G_PASS=" + Uri.encode(SharedPreference.getPassword(mainActivity)) + "&G_VID=" + arrayList.get(i).getId() + "&app_name=" + mainActivity.getPackageName();
                intent.putExtra("URL", url);
                intent.putExtra("TITLE", "Video streaming");
                mainActivity.startActivity(intent);

            }
        });

        // The cached list parsed below fills the view until a parsed response replaces it. If the
        // cache fails to parse, it is only logged.
        getVideoList();
        String video = SharedPreference.getVideoList(mainActivity);
        if (!video.isEmpty()) {
            try {
                parse(video);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVideoList();
            }
        });
    }


    /**
     * Shows the spinner before sending. G_DEVICE comes from CommonUtils.getDeviceId, not from the
     * stored device id.
     */
    public void getVideoList() {
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mainActivity));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mainActivity));
        input.put("G_PASS", SharedPreference.getPassword(mainActivity));
        input.put("G_USERNAME", SharedPreference.getUserName(mainActivity));
        input.put("app_name", mainActivity.getPackageName());
        mSwipeRefreshLayout.setRefreshing(true);
        new CustomRequest().newStringRequest(mainActivity, false, CommonUtils.getVideoList(SharedPreference.getActivationCode(mainActivity)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The spinner is stopped before parsing. The response is cached only if it
                    // parsed, so a bad response leaves the earlier cache in place.
                    mSwipeRefreshLayout.setRefreshing(false);
                    parse(response);
                    SharedPreference.setVideoList(mainActivity, response);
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

    /**
     * Throws JSONException on a non-array response or on an element that lacks any of the five
     * keys. A failure partway through leaves arrayList partly refilled, with no new adapter set.
     */
    private void parse(String response) throws JSONException {
        JSONArray jsonArray = new JSONArray(response);
        arrayList.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            arrayList.add(new VideoItem(jsonObject.getString("VID"), jsonObject.getString("TITLE"), jsonObject.getString("IMAGE"), jsonObject.getString("date"), jsonObject.getString("time")));
        }

        Collections.sort(arrayList, new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem lhs, VideoItem rhs) {
                // Sorts newest first; equal times keep the order of the response because the sort
                // is stable.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        listView.setAdapter(new VideoAdapter(mainActivity, arrayList));
    }

    /**
     * Public entry point for the owner; it behaves the same as a pull-to-refresh.
     */
    public void refresh() {
        getVideoList();
    }
}
