/*
 * Shows a swipe-to-refresh list of audio items from the server and opens the tapped one in
 * WebViewActivity. getAudioList posts the stored PIN, password, user name, device id and package
 * name to a URL derived from the activation code; a response that parses is cached in
 * SharedPreference. On start the cached response is parsed too, so the list has content without
 * waiting for the network. parse rebuilds arrayList newest first and installs a fresh
 * AudioAdapter, keeping list positions aligned with arrayList indexes for the click handler.
 */
package app.quararix.com.audio;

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

import app.quararix.com.R;
import app.quararix.com.util.CommonUtils;
import app.quararix.com.util.CustomRequest;
import app.quararix.com.util.ImageGetter;
import app.quararix.com.util.SharedPreference;
import app.quararix.com.video.VideoItem;
import app.quararix.com.webView.WebViewActivity;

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

public class AudioActivity extends AppCompatActivity {

    SwipeRefreshLayout mSwipeRefreshLayout;
    ImageLoader imageLoader;
    ListView listView;
    LayoutInflater inflater;
    /**
     * Shared by parse, which clears and refills it, and the click handler, which indexes it by row
     * position.
     */
    ArrayList<VideoItem> arrayList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mSwipeRefreshLayout = findViewById(R.id.container);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getAudioList();
                    }
                }
        );

        // Must be assigned before the first parse call below, since parse sets the adapter on it.
        listView = findViewById(R.id.listView);

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(AudioActivity.this, WebViewActivity.class);

                //Create URL
                String URL = CommonUtils.getAudioView(SharedPreference.getActivationCode(AudioActivity.this));

                // The base URL is appended to directly, so getAudioView's result must already end
                // where a query parameter can begin. PIN, user name and password go through
                // Uri.encode so characters such as & or = cannot split the query.
                URL = (URL + "G_PIN=" + Uri.encode(SharedPreference.getPin(AudioActivity.this))
                        + "&G_DEVICE=" + SharedPreference.getDeviceID(AudioActivity.this)
                        + "&G_USERNAME=" + Uri.encode(SharedPreference.getUserName(AudioActivity.this))
                        + "&G_PASS=" + Uri.encode(SharedPreference.getPassword(AudioActivity.this))
                        + "&G_VID=" + arrayList.get(position).getId()
                        + "&app_name=" + getPackageName());

                intent.putExtra("URL",URL);

                startActivity(intent);
            }
        });

        imageLoader = ImageGetter.getInstance(AudioActivity.this).getImageLoader();

        getAudioList();

        //List from storage
        String audioList = SharedPreference.getAudioList(this);

        // The stored value is expected to be non-null; empty means nothing has been cached yet.
        // Any exception from a corrupt cache is caught so it cannot stop onCreate.
        if(!audioList.isEmpty()) {

            try {
                parse(audioList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back; returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    public void getAudioList() {

        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("app_name", getPackageName());

        // The spinner covers every fetch, including swipe refreshes; both listeners clear it.
        mSwipeRefreshLayout.setRefreshing(true);


        new CustomRequest().newStringRequest(this, false,
                CommonUtils.getAudioList(SharedPreference.getActivationCode(AudioActivity.this)),
                input, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // Cleared before parse so a JSONException from a malformed body still
                            // stops the spinner.
                            mSwipeRefreshLayout.setRefreshing(false);

                            // Because parse runs first and throws on bad JSON, only a response
                            // that parsed is written to the cache.
                            parse(response);

                            //Save in storage
                            SharedPreference.setAudioList(AudioActivity.this, response);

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

        // The body must be a JSON array; each element needs string fields VID, TITLE, date and
        // time, and a missing one throws JSONException before the adapter is replaced.
        JSONArray jsonArray = new JSONArray(response);

        arrayList.clear();

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);

            arrayList.add(new VideoItem(jsonObject.getString("VID"),
                    jsonObject.getString("TITLE"),
                    "",
                    jsonObject.getString("date"),
                    jsonObject.getString("time")));
        }

        //Sort items
        //Decreasing order
        Collections.sort(arrayList, new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem o1, VideoItem o2) {
                // Arguments reversed to sort descending: items with getDateTime 2000 and 1000 end
                // up in that order.
                return Long.compare(o2.getDateTime(), o1.getDateTime());
            }
        });

        // A new adapter on every parse, over the same arrayList instance the click handler reads.
        listView.setAdapter(new AudioAdapter(AudioActivity.this, arrayList));
    }

}
