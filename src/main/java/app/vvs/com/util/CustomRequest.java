/*
 * Wraps one Volley form POST. newStringRequest can show a blocking progress dialog and logs the
 * url and params. It then sends the request to the address returned by CommonUtils.server, through
 * one queue that every instance shares. When the answer or the error comes, it closes the dialog,
 * logs the result and calls the caller's listener. The queue is built on the first call and reused
 * afterwards.
 */
package app.vvs.com.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class CustomRequest {
    /**
     * Static, so every CustomRequest adds to the same queue.
     */
    private static RequestQueue requestQueue;

    /**
     * POSTs params as a form to url (the server setting applied). With showProgress a progress
     * dialog stays up until the answer or the error comes.
     */
    public void newStringRequest(Context context, boolean showProgress, String url, final HashMap<String, String> params,
                                 final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        // The dialog is null when showProgress is false, and both callbacks check for null, so the
        // dismiss code runs only when a dialog was shown.
        final ProgressDialog progressDialog = showProgress ? new ProgressDialog(context) : null;
        if (progressDialog != null) {
            progressDialog.setMessage("Please wait...");
            // Back cannot cancel the dialog, so it closes only when Volley calls one of the two
            // callbacks below.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        // Logs the url before server may replace its scheme and host, so the log can differ from
        // the address actually called.
        MyLog.addLog(url + " " + params);
        StringRequest request = new StringRequest(StringRequest.Method.POST, CommonUtils.server(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                MyLog.addLog(response);
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                MyLog.addLog(String.valueOf(error));
                errorListener.onErrorResponse(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // The queue is created lazily from the application context, so it holds no reference to
        // the activity that made the first call.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(request);
    }
}
