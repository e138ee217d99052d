/*
 * Shows a pull-to-refresh list of audio items. onCreate wires the toolbar, list and refresh
 * gesture, starts a server request through getAudioList, then fills the list from the response
 * cached by SharedPreference, if there is one. Both cached and fresh responses go through parse,
 * which rebuilds arrayList newest first and sets a new AudioAdapter. A tap opens the chosen item
 * in WebViewActivity with a URL carrying the stored credentials and the item's VID.
 */
package app.vvs.com.audio;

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
import app.vvs.com.video.VideoItem;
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

public class AudioActivity extends AppCompatActivity {

    SwipeRefreshLayout mSwipeRefreshLayout;
    ListView listView;
    ImageLoader imageLoader;
    LayoutInflater inflater;
    ArrayList<VideoItem> arrayList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The refresh layout must be found before getAudioList runs, since the request toggles its
        // spinner. A swipe reissues the same request.
        mSwipeRefreshLayout = findViewById(R.id.container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAudioList();
            }
        });
        listView = findViewById(R.id.listView);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AudioActivity.this, WebViewActivity.class);
                // The id comes from arrayList at the tapped position. This matches the row because
                // the adapter is built from that same sorted list. PIN, user name and password go
                // through Uri.encode so reserved characters stay inside their query values.
                String url = CommonUtils.getAudioView(SharedPreference.getActivationCode(AudioActivity.this))+"G_PIN="+Uri.encode(SharedPreference.getPin(AudioActivity.this))+"&G_DEVICE="+SharedPreference.getDeviceID(AudioActivity.this)+"&G_USERNAME="+Uri.encode(SharedPreference.getUserName(AudioActivity.this))+"&G_PASS="+Uri.encode(SharedPreference.getPassword(AudioActivity.this))+"&G_VID="+ arrayList.get(position).getId()+"&app_name="+getPackageName();
                intent.putExtra("URL",url);
                startActivity(intent);
            }
        });
        imageLoader = ImageGetter.getInstance(this).getImageLoader();
        // The cached list gives the screen content right away, and a successful response replaces
        // it through parse. An empty cached string skips parsing and leaves the list blank until
        // then.
        getAudioList();
        String audioList = SharedPreference.getAudioList(this);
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
        onBackPressed();
        return true;
    }

    public void getAudioList() {
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(AudioActivity.this));
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_PASS", SharedPreference.getPassword(AudioActivity.this));
        input.put("G_USERNAME", SharedPreference.getUserName(AudioActivity.this));
        input.put("app_name", getPackageName());
        mSwipeRefreshLayout.setRefreshing(true);
        CustomRequest customRequest = new CustomRequest();
        customRequest.newStringRequest(this, false, CommonUtils.getAudioList(SharedPreference.getActivationCode(AudioActivity.this)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    // The spinner is stopped before parsing so it ends even if the body is not
                    // valid JSON. The response is cached only after parse succeeds, so a malformed
                    // body never overwrites the stored list.
                    mSwipeRefreshLayout.setRefreshing(false);
                    parse(response);
                    SharedPreference.setAudioList(AudioActivity.this,response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the spinner stops and whatever list was shown
                // stays.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void parse(String response) throws JSONException {
        JSONArray jsonArray = new JSONArray(response);
        // The list is cleared before the loop. A missing VID, TITLE, date or time key makes
        // getString throw partway, leaving the list half rebuilt with no new adapter set.
        arrayList.clear();
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            arrayList.add(new VideoItem(jsonObject.getString("VID"),
                    jsonObject.getString("TITLE"),"", jsonObject.getString("date"), jsonObject.getString("time")));
        }
        Collections.sort(arrayList,new Comparator<VideoItem>(){
            @Override
            public int compare(VideoItem lhs, VideoItem rhs) {
                // The arguments are swapped for descending order. With lhs at 100 and rhs at 200,
                // Long.compare(200, 100) is positive, so the newer item at 200 sorts first.
                return Long.compare(rhs.getDateTime(), lhs.getDateTime());
            }
        });
        listView.setAdapter(new AudioAdapter(AudioActivity.this, arrayList));
    }
}
