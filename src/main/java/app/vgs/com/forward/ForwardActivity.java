/*
 * Shows a stored message, with its subject prefixed "Fwd :", its HTML body and one row per
 * attachment, and forwards it to an e-mail address the user types in. The intent chooses the
 * source. An FWD_MSG extra loads from the message table; otherwise FWD_MSG1 loads from the
 * notification table and sets notif, which switches the forward URL. The send menu action checks
 * the address, then send posts the request. A reply containing FORWARDSTATUS records the message
 * in the forwarded table and closes the screen.
 */
package app.vgs.com.forward;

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

import app.vgs.com.Message;
import app.vgs.com.R;
import app.vgs.com.database.Database;
import app.vgs.com.util.CommonUtils;
import app.vgs.com.util.CustomRequest;
import app.vgs.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends AppCompatActivity {

    /**
     * Loaded once in onCreate, then read by setMsg, send and the response callback.
     */
    Message message;
    LinearLayout linearLayout;
    TextView msg;
    EditText to;
    LayoutInflater inflater;
    /**
     * True when opened with FWD_MSG1; send then uses the notification forward URL.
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

        // FWD_MSG takes precedence. If it is absent, FWD_MSG1 is read without a check, so
        // getStringExtra may pass a null id to the lookup.
        if (this.getIntent().hasExtra("FWD_MSG")) {
            String msgId = this.getIntent().getStringExtra("FWD_MSG");
            message = Database.getDatabase(this).getMessage(msgId);
        } else {
            String msgId = this.getIntent().getStringExtra("FWD_MSG1");
            message = Database.getDatabase(this).getNotiMsg(msgId);
            this.notif = true;
        }

        linearLayout = findViewById(R.id.layout);
        msg = findViewById(R.id.message);
        to = findViewById(R.id.to);
        // Kept for getAttachmentView, which inflates one row per attachment.
        inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        TextView subject = findViewById(R.id.subject);
        subject.setText("Fwd :" + message.getSub());

        // Must run after the views above are found, because setMsg writes into msg and
        // linearLayout.
        setMsg();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The address is read for any selected item but used only by action_send.
        String email = to.getText().toString();

        switch (item.getItemId()) {
            case R.id.action_send:

                // Empty input is checked first so it gets its own message before the format check.
                if (email.isEmpty())
                    Toast.makeText(ForwardActivity.this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
                else if (!isValidEmail(email))
                    Toast.makeText(ForwardActivity.this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
                else {
                    send(email);
                }

        }

        // No case returns early, so the superclass result is returned for send as well.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the credentials, device id, message id and target address. The URL is built from the
     * activation code and switched to the notification variant when notif is set.
     */
    private void send(String email) {

        HashMap<String, String> input = new HashMap<>();

        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_MSGID", message.getId());
        input.put("G_EMAILID",email);
        input.put("app_name", this.getPackageName());

        String url = CommonUtils.getFwd(SharedPreference.getActivationCode(this));
        if(notif)
            url = CommonUtils.getNotiFwd(SharedPreference.getActivationCode(this));

        new CustomRequest().newStringRequest(this, true, url, input,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);


                            // Only a reply carrying FORWARDSTATUS counts as success, and its value
                            // is not checked. A reply without it, or one that is not JSON, leaves
                            // the screen open with no message.
                            if (jsonObject.has("FORWARDSTATUS")) {
                                // The forwarded copy gets a null first column, an empty fourth
                                // column and the target address; the body and attachments are not
                                // passed.
                                Database.getDatabase(ForwardActivity.this).insertFwdMsg(null, message.getId(), message.getFrom(), "",
                                        message.getSub(), message.getDate(), message.getTime(), email);
                                Toast.makeText(ForwardActivity.this, "Message forwarded", Toast.LENGTH_LONG).show();
                                // The screen closes only after the record is written and the toast
                                // is shown.
                                onBackPressed();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    // Network errors are ignored here, leaving the user on the form with no
                    // feedback.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Inflates one attachment row. The title is the text after the last "/", and the icon follows
     * the text after the last ".". For "files/report.PDF" the title is "report.PDF", and the pdf
     * icon is chosen because the match ignores case.
     */
    View getAttachmentView(String attachmentUrl) {

        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);

        // With no "." in the URL, lastIndexOf gives -1, so the whole URL becomes the type and the
        // generic icon is used.
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);

        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);

        if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg"))
            imageView.setImageResource(R.drawable.picture);
        else if (attType.equalsIgnoreCase("pdf"))
            imageView.setImageResource(R.drawable.pdf);
        else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc"))
            imageView.setImageResource(R.drawable.word);
        else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls"))
            imageView.setImageResource(R.drawable.xls);
        else if (attType.equalsIgnoreCase("zip"))
            imageView.setImageResource(R.drawable.zip);
        else
            imageView.setImageResource(R.drawable.txt_doc);

        return view;
    }

    /**
     * Renders the HTML body, using the compact mode on Android N and later and the single-argument
     * call before that. It then appends one row per entry of the attachment JSON array.
     */
    private void setMsg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        else
            msg.setText(Html.fromHtml(message.getMsg()));

        try {
            // If the attachment field is not a JSON array, this throws and no rows are added; the
            // body text is already set by then.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // An 8dp margin converted to pixels for this screen, for example 16 px at density 2.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            params.setMargins(px, px, px, px);

            for (int i = 0; i < jsonArray.length(); i++) {
                View view = getAttachmentView(jsonArray.getString(i));
                // One params object is shared by every row.
                view.setLayoutParams(params);
                linearLayout.addView(view);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
