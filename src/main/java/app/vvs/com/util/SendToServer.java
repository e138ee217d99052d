/*
 * Stores a context, a url and a progress flag from the constructor. setOnResponse itself sends the
 * request, as a POST with no form fields through CustomRequest, and passes the answer text to the
 * callback it is given.
 */
package app.vvs.com.util;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

/**
 * Sends one request to url and hands the server's answer to the OnResponse that is set.
 */
public class SendToServer {
    Context context;
    String url;
    boolean showProgress;

    public interface OnResponse {
        void onSucess(String response);
    }

    public SendToServer(Context context, String url, int requestCode, String data, boolean showProgress, boolean post) {
        this.context = context;
        this.url = url;
        this.showProgress = showProgress;
    }

    /**
     * Each call sends a new request, so calling it twice posts twice and fires the callback once
     * for each answer.
     */
    public void setOnResponse(final OnResponse onResponse) {
        new CustomRequest().newStringRequest(context, showProgress, url, new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onResponse.onSucess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
