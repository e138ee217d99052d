/*
 * Forwards one stored message to an email address. onCreate loads the message from the regular
 * table when the intent has FWD_MSG; otherwise it reads FWD_MSG1 from the notification table and
 * sets notif. It then shows the subject, the HTML body and one row per attachment. Choosing the
 * send action checks the address and calls send, which posts to the forward URL that matches
 * notif. A response with a FORWARDSTATUS key is recorded as a forwarded message, and the screen
 * closes.
 */
package app.dordelia.com.forward;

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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dordelia.com.Message;
import app.dordelia.com.R;
import app.dordelia.com.database.Database;
import app.dordelia.com.util.CommonUtils;
import app.dordelia.com.util.CustomRequest;
import app.dordelia.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends AppCompatActivity {

    EditText to;
    TextView msg;
    LayoutInflater inflater;
    LinearLayout linearLayout;
    /**
     * Loaded once in onCreate, and read by setMsg, send and the response handler, so it has to be
     * set before they run.
     */
    Message message;
    /**
     * True when the message came from the notification table; send uses it to pick the
     * notification forward URL.
     */
    boolean notif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if(getIntent().hasExtra("FWD_MSG")) {
            String msgId = getIntent().getStringExtra("FWD_MSG");
            message = Database.getDatabase(this).getMessage(msgId);
        }
        else{
            String msgId = getIntent().getStringExtra("FWD_MSG1");
            message = Database.getDatabase(this).getNotiMsg(msgId);
            notif = true;
        }
        linearLayout = findViewById(R.id.layout);
        msg = findViewById(R.id.message);
        to = findViewById(R.id.to);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView subject = findViewById(R.id.subject);
        // The message has to be found by its id, because getSub is called on it directly.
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

    /**
     * Empty or null text fails at once; otherwise the platform email pattern must match the whole
     * string.
     */
    boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read for every menu item, but used only for the send action.
        String email = to.getText().toString();
        if (item.getItemId() == R.id.action_send) {
            if(email.isEmpty())
                Toast.makeText(this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
            else if(!isValidEmail(email)){
                Toast.makeText(this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
            }else{
                send(email);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void send(String email){
        HashMap<String, String> input = new HashMap<>();
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_PIN", SharedPreference.getPin(this));
        // The server identifies the message by its id; the credentials come from stored
        // preferences.
        input.put("G_MSGID", message.getId());
        input.put("G_EMAILID", email);
        input.put("app_name", getPackageName());

        String url = CommonUtils.getFwd(SharedPreference.getActivationCode(this));
        if(notif)
            url = CommonUtils.getNotiFwd(SharedPreference.getActivationCode(this));

        new CustomRequest().newStringRequest(this, true, url,
                input, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only the presence of FORWARDSTATUS counts as success, whatever its
                            // value. Other replies, unparsable JSON and network errors leave the
                            // screen open and show no toast.
                            if(new JSONObject(response).has("FORWARDSTATUS")){
                                // Saved with a null first field and the destination address, so
                                // the forwarded list has a local copy.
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
     * Builds one attachment row. The text after the last "." picks the icon and the text after the
     * last "/" becomes the name. Example: ".../files/report.PDF" gives type "PDF", the pdf icon
     * and the name "report.PDF". A URL with no "." uses the whole string as its type and gets the
     * text icon.
     */
    View getAttachmentView(String attachmentUrl) {
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);

        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
            imageView.setImageResource(R.drawable.picture);

        } else if (attType.equalsIgnoreCase("pdf")) {
            imageView.setImageResource(R.drawable.pdf);
        } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
            imageView.setImageResource(R.drawable.word);
        } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
            imageView.setImageResource(R.drawable.xls);
        } else if (attType.equalsIgnoreCase("zip")) {
            imageView.setImageResource(R.drawable.zip);
        } else {
            imageView.setImageResource(R.drawable.txt_doc);
        }
        return view;
    }

    private void setMsg() {

        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists from API 24; older versions
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        try {
            // The attachment field is a JSON array of URL strings. If it does not parse, the body
            // still shows and no rows are added.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            // One params object is shared by every row, since all rows use the same size and
            // margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Converts 8dp to pixels for all four margins; at a density of 2.0 that is 16 px.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            params.setMargins(px, px, px, px);

            for (int i = 0; i < jsonArray.length(); i++) {
                View attachmentView = getAttachmentView(jsonArray.getString(i));
                attachmentView.setLayoutParams(params);
                linearLayout.addView(attachmentView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
