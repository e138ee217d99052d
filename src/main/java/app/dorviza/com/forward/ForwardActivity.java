/*
 * Forwards one stored message to an email address. onCreate loads the message from the inbox table
 * (extra FWD_MSG) or from the notification table (extra FWD_MSG1, which also sets notif). It then
 * shows the subject, the HTML body and one row per attachment URL. The send menu action checks the
 * address before send posts the request to a URL derived from the activation code; notif picks the
 * notification-forward URL instead. A JSON reply that contains FORWARDSTATUS records the forward
 * in Database and closes the screen.
 */
package app.dorviza.com.forward;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dorviza.com.Message;
import app.dorviza.com.R;
import app.dorviza.com.database.Database;
import app.dorviza.com.util.CommonUtils;
import app.dorviza.com.util.CustomRequest;
import app.dorviza.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and read by setMsg, send and its response listener.
     */
    Message message;
    LinearLayout linearLayout;
    TextView msg;
    EditText to;
    /**
     * True only when the activity was opened with FWD_MSG1; send uses it to choose the URL.
     */
    boolean notif;
    LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // FWD_MSG wins when both extras are present. With neither extra, a null id is passed to
        // getNotiMsg.
        if(getIntent().hasExtra("FWD_MSG")) {
            String msgId = getIntent().getStringExtra("FWD_MSG");
            message = Database.getDatabase(this).getMessage(msgId);
        }
        else {
            String msgId = getIntent().getStringExtra("FWD_MSG1");
            message = Database.getDatabase(this).getNotiMsg(msgId);
            notif = true;
        }

        linearLayout = findViewById(R.id.layout);
        msg = findViewById(R.id.message);
        to = findViewById(R.id.to);

        // Kept for getAttachmentView, which inflates one row per attachment.
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView subject = findViewById(R.id.subject);
        subject.setText("Fwd :" + message.getSub());

        setMsg();
    }



    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Null or empty input fails before the pattern check; otherwise Android's EMAIL_ADDRESS
     * pattern must match the whole text.
     */
    boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String email = to.getText().toString();

        if(item.getItemId() == R.id.action_send) {
            // The empty check runs first so an empty field gets its own message rather than the
            // invalid-address one.
            if(email.isEmpty())
                Toast.makeText(this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
            else if(!isValidEmail(email))
                Toast.makeText(this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
            else {
                send(email);
            }
        }

        // The super result is returned for every item, including after send has been started.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the device id, stored credentials, the message id and the target address. The request
     * URL comes from the activation code, and notif switches it to the notification-forward
     * endpoint. The reply arrives later in the listener.
     */
    private void send(String email) {
        HashMap<String, String> input = new HashMap<String, String>();
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_MSGID", message.getId());
        input.put("G_EMAILID", email);
        input.put("app_name", getPackageName());

        String url = CommonUtils.getFwd(SharedPreference.getActivationCode(this));
        if(notif)
            url = CommonUtils.getNotiFwd(SharedPreference.getActivationCode(this));

        CustomRequest customRequest = new CustomRequest();
        customRequest.newStringRequest(this, true, url, input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                try {
                    JSONObject json = new JSONObject(response);
                    // Only the presence of FORWARDSTATUS is checked, not its value. A reply
                    // without it, or one that is not JSON, leaves the screen open with no message.
                    // The forward record is inserted with a null first argument and the email as
                    // the last.
                    if(json.has("FORWARDSTATUS")) {
                        Database.getDatabase(ForwardActivity.this).insertFwdMsg(null, message.getId(), message.getFrom(), "",
                                message.getSub(), message.getDate(), message.getTime(), email);
                        Toast.makeText(ForwardActivity.this, "Message forwarded", Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    /**
     * Takes the extension after the last '.' and the file name after the last '/'. For example,
     * "files/report.PDF" gives the type "PDF", which matches pdf case-insensitively, and the name
     * "report.PDF". A URL with no dot yields the whole string as its type and gets the generic
     * icon.
     */
    View getAttachmentView(final String attachmentUrl) {
        // Inflated without a parent, so setMsg sets the layout params on the returned row.
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);

        attach.setText(attname);

        ImageView imageView = view.findViewById(R.id.attachment_image);
        if(attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
            imageView.setImageResource(R.drawable.picture);
        }
        else if(attType.equalsIgnoreCase("pdf")) {
            imageView.setImageResource(R.drawable.pdf);
        }
        else if(attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
            imageView.setImageResource(R.drawable.word);

        }
        else if(attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
            imageView.setImageResource(R.drawable.xls);
        }
        else if(attType.equalsIgnoreCase("zip")) {
            imageView.setImageResource(R.drawable.zip);
        }
        else {
            imageView.setImageResource(R.drawable.txt_doc);
        }

        return view;
    }

    private void setMsg() {

            // API 24 and later use the two-argument fromHtml with compact mode; older versions use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                msg.setText(Html.fromHtml(message.getMsg()));
            }

        try {
            // The attachment field is read as a JSON array of URL strings. If it is not valid
            // JSON, the exception is caught, no rows are added, and the body stays shown.
            JSONArray jsonArray = new JSONArray(message.getAttachment());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 8dp is converted to pixels for the row margins; at a density of 2.0 that is 16px on
            // each side. The same params object is shared by all rows.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            params.setMargins(px, px, px, px);

            for (int i = 0; i < jsonArray.length(); i++) {

                View view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);
                linearLayout.addView(view);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
