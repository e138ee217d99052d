/*
 * Shows the video list on its own screen. On creation it starts a network fetch and also fills the
 * list at once from the JSON cached in SharedPreference, if there is any. getVideoList posts the
 * stored credentials to an address built from the activation code. A successful response is parsed
 * into VideoItem objects, sorted newest first, shown through a new VideoAdapter, and then cached.
 * Pull-to-refresh repeats the fetch, and tapping a row opens WebViewActivity with a URL that
 * carries the credentials and the chosen video's id.
 */
package app.vvs.com.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.vvs.com.R;
import app.vvs.com.util.CommonUtils;
import app.vvs.com.util.CustomRequest;
import app.vvs.com.util.ImageGetter;
import app.vvs.com.util.SharedPreference;
import app.vvs.com.webView.WebViewActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends AppCompatActivity {

    /**
     * This list is passed by reference to each new VideoAdapter. parse clears and refills it, and
     * the click handler reads it by row position, so rows and positions match.
     */
    ArrayList<VideoItem> arrayList = new ArrayList<>();
    ListView listView;
    ImageLoader imageLoader;
    LayoutInflater inflater;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mSwipeRefreshLayout = findViewById(R.id.container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs the same fetch as the initial load, including turning the
                // spinner on and off.
                getVideoList();
            }
        });

        listView = findViewById(R.id.listView);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VideoActivity.this, WebViewActivity.class);
                // The getVideoView result is followed directly by "G_PIN=", so it has to end where
                // a query parameter can begin. The PIN, user name and password are URI-encoded,
                // while the device id, video id and package name are inserted as they are.
                String url = CommonUtils.getVideoView(SharedPreference.getActivationCode(VideoActivity.this)) + "G_PIN=" + Uri.encode(SharedPreference.getPin(VideoActivity.this)) + "&G_DEVICE=" + SharedPreference.getDeviceID(VideoActivity.this) + "&G_USERNAME=" + Uri.encode(SharedPreference.getUserName(VideoActivity.this)) + "&G_PASS=" + Uri.encode(SharedPreference.getPassword(VideoActivity.this)) + "&G_VID=" + arrayList.get(position).getId() + "&app_name=" + getPackageName();
                intent.putExtra("URL", url);
                startActivity(intent);

            }
        });



        imageLoader = ImageGetter.getInstance(this).getImageLoader();
        // The fetch is only started here. The cached list parsed below fills the screen until a
        // parsed response replaces it.
        getVideoList();
        String video = SharedPreference.getVideoList(this);
        if (!video.isEmpty()) {
            try {
                parse(video);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Both listeners turn the spinner off, so it stops on success, on a JSON error and on a
     * network error.
     */
    public void getVideoList() {
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("app_name", getPackageName());
        mSwipeRefreshLayout.setRefreshing(true);
        new CustomRequest().newStringRequest(this, false, CommonUtils.getVideoList(SharedPreference.getActivationCode(this)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The spinner is stopped before parsing so that a JSONException cannot leave
                    // it spinning. The response is cached only after parse returns, so text that
                    // fails to parse never replaces the previous cache.
                    mSwipeRefreshLayout.setRefreshing(false);
                    parse(response);
                    SharedPreference.setVideoList(VideoActivity.this, response);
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
     * Throws JSONException if the text is not a JSON array or if an element lacks VID, TITLE,
     * IMAGE, date or time. If an element fails, arrayList keeps only the items read so far and no
     * new adapter is set.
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
                // Swapping the arguments sorts in descending order. With times 100 and 200,
                // compare(100, 200) returns Long.compare(200, 100) = 1, so 200 is listed first.
                // Because the sort is stable, equal times keep the order of the response.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });

        listView.setAdapter(new VideoAdapter(VideoActivity.this, arrayList));
    }


}
