/*
 * Shows one stored message for forwarding and sends it to an email address. onCreate loads the
 * message from the inbox table for a FWD_MSG extra, or from the notification table for FWD_MSG1,
 * which also sets notif. It then fills in the subject, body and attachment rows. The send menu
 * item validates the address and calls send. send posts to the forward URL, or to the
 * notification-forward URL when notif is set, and on a FORWARDSTATUS reply records the forward
 * locally and closes the screen.
 */
package app.valnebex.com.forward;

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

import app.valnebex.com.Message;
import app.valnebex.com.R;
import app.valnebex.com.database.Database;
import app.valnebex.com.util.CommonUtils;
import app.valnebex.com.util.CustomRequest;
import app.valnebex.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends AppCompatActivity {

    Message message;
    LinearLayout linearLayout;
    TextView msg;
    LayoutInflater inflater;
    EditText to;
    /**
     * True only when the message came from the notification table; send uses it to pick the URL.
     */
    boolean notif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        // Set the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Any intent lacking FWD_MSG is treated as coming from the notification table, using
        // FWD_MSG1.
        if(getIntent().hasExtra("FWD_MSG"))
        {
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

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        TextView subject = findViewById(R.id.subject);

        subject.setText("Fwd :"+message.getSub());

        setMsg();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The field is read for every menu item, but only the send item uses it.
        String email = to.getText().toString();

        if(item.getItemId() == R.id.action_send)
        {
            if(email.isEmpty()){
                Toast.makeText(this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
            }
            else if(!isValidEmail(email)){
                Toast.makeText(this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
            }
            else {
                send(email);
            }
        }

        // The superclass handler runs for every item, including after send has been started.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the form from stored credentials, the device id, the message id and the target
     * address. The URL is chosen by notif, since the two tables have separate forward endpoints
     * derived from the activation code.
     */
    private void send(String email)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("G_DEVICE", CommonUtils.getDeviceId(this));
        map.put("G_USERNAME", SharedPreference.getUserName(this));
        map.put("G_PASS", SharedPreference.getPassword(this));
        map.put("G_PIN", SharedPreference.getPin(this));
        map.put("G_MSGID", message.getId());
        map.put("G_EMAILID", email);
        map.put("app_name", getPackageName());

        String url = CommonUtils.getFwd(SharedPreference.getActivationCode(this));

        if(notif)       url = CommonUtils.getNotiFwd(SharedPreference.getActivationCode(this));

        new CustomRequest().newStringRequest(this, true, url, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A reply without FORWARDSTATUS, or one that is not JSON, leaves the screen
                    // open with no feedback. Network errors are likewise ignored.
                    if(jsonObject.has("FORWARDSTATUS"))
                    {
                        // A copy is written to the forwarded-messages table, together with the
                        // target address, only after the server reply confirms the forward.
                        Database.getDatabase(ForwardActivity.this).insertFwdMsg(null, message.getId(), message.getFrom(), "",
                                message.getSub(), message.getDate(), message.getTime(), email);
                        Toast.makeText(ForwardActivity.this, "Message forwarded", Toast.LENGTH_LONG).show();

                        ForwardActivity.this.onBackPressed();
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
     * The type is the text after the last dot and the name the text after the last slash. With no
     * dot or slash, lastIndexOf gives -1, so the whole URL is used. Example: "files/Report.PDF"
     * gives type "PDF", matched case-insensitively to the pdf icon, and name "Report.PDF". Unknown
     * types fall back to the text icon.
     */
    View getAttachmentView(String attachmentUrl){
        // Inflated without a parent, so setMsg gives each row its layout params before adding it.
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);

        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".")+1);

        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/")+1);

        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);

        if(attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {

            imageView.setImageResource(R.drawable.picture);
        }
        else if(attType.equalsIgnoreCase("pdf"))
            imageView.setImageResource(R.drawable.pdf);
        else if(attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc"))
            imageView.setImageResource(R.drawable.word);
        else if(attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls"))
            imageView.setImageResource(R.drawable.xls);
        else if(attType.equalsIgnoreCase("zip"))
            imageView.setImageResource(R.drawable.zip);
        else
            imageView.setImageResource(R.drawable.txt_doc);

        return view;
    }

    /**
     * The body is set before the attachments, so it still shows if the attachment list fails to
     * parse.
     */
    private void setMsg(){
        // API 24 and later use the flagged fromHtml overload; older versions have only the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            // The attachment field must be a JSON array of URL strings. Anything else throws
            // JSONException and no rows are added.
            JSONArray jsonArray = new JSONArray(message.getAttachment());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 8 dp to pixels, e.g. 16 px at density 2.0. The same params object is shared
            // by every row.
            int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());

            params.setMargins(px, px, px, px);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                View v = getAttachmentView(jsonArray.getString(i));
                v.setLayoutParams(params);
                linearLayout.addView(v);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
