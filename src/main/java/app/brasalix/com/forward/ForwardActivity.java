/*
 * Forwards one stored message by email. onCreate loads the message from the message table when
 * FWD_MSG is given; otherwise it uses FWD_MSG1 to load from the notification table and sets notif.
 * setMsg then renders the HTML body and adds one row per attachment URL. The send menu item
 * validates the address, and send posts it with the stored credentials, with notif choosing which
 * forward URL is used. A response containing FORWARDSTATUS records the forward locally and closes
 * the screen.
 */
package app.brasalix.com.forward;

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

import app.brasalix.com.Message;
import app.brasalix.com.R;
import app.brasalix.com.database.Database;
import app.brasalix.com.util.CommonUtils;
import app.brasalix.com.util.CustomRequest;
import app.brasalix.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends AppCompatActivity {
    EditText to;
    /**
     * Set in onCreate before setMsg runs; send reads it again when the request succeeds.
     */
    Message message;
    TextView msg;
    /**
     * This is true when the message came from the notification table; send uses it to pick the
     * notification forward URL instead of the regular one.
     */
    boolean notif;
    LinearLayout linearLayout;
    LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (getIntent().hasExtra("FWD_MSG")) {
            String msgId = getIntent().getStringExtra("FWD_MSG");
            message = Database.getDatabase(this).getMessage(msgId);
        } else {
            String msgId = getIntent().getStringExtra("FWD_MSG1");
            message = Database.getDatabase(this).getNotiMsg(msgId);
            notif = true;
        }

        linearLayout = findViewById(R.id.layout);
        msg = findViewById(R.id.message);
        to = findViewById(R.id.to);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView subject = findViewById(R.id.subject);
        // The subject gets a "Fwd :" prefix; for example, "Payroll" is shown as "Fwd :Payroll".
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
     * Null or empty text is rejected before the platform email pattern is applied.
     */
    boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The address is read for every menu item, but only action_send uses it.
        String email = to.getText().toString();


        if (item.getItemId() == R.id.action_send) {

            // Empty input is checked first so that it gets its own message; isValidEmail would
            // also reject it.
            if (email.isEmpty()) {
                Toast.makeText(this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
            } else if (!isValidEmail(email)) {
                Toast.makeText(this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
            } else {
                send(email);
            }
        }

        // The superclass result is returned whether or not a send was started.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends the device id, stored credentials, message id and target address.
     */
    private void send(String email) {

        HashMap<String, String> input = new HashMap<>();
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_MSGID", message.getId());
        input.put("G_EMAILID", email);
        input.put("app_name",getPackageName());


        String url = CommonUtils.getFwd(SharedPreference.getActivationCode(this));
        // The notification forward URL replaces the default only for messages loaded through
        // FWD_MSG1.
        if (notif) {
            url = CommonUtils.getNotiFwd(SharedPreference.getActivationCode(this));
        }

        new CustomRequest().newStringRequest(this, true, url, input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Success means only that the FORWARDSTATUS key is present, whatever its
                    // value. The forward is then stored with the target email and the screen
                    // closes. A response without the key, invalid JSON, or a network error leaves
                    // the screen open without any toast.
                    if (jsonObject.has("FORWARDSTATUS")) {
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
     * The text after the last "/" becomes the shown name, and the text after the last "." picks
     * the icon, ignoring case. For example, ".../docs/Report.PDF" gives the name "Report.PDF" and
     * the type "PDF", so the pdf icon is used. With no dot at all, the whole URL becomes the type
     * and normally falls through to the generic icon.
     */
    View getAttachmentView(String attachmentUrl) {

        // The view is inflated without a parent, so setMsg sets its layout params before adding
        // it.
        final View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        if (attType.equalsIgnoreCase("png")
                || attType.equalsIgnoreCase("jpg")
                || attType.equalsIgnoreCase("jpeg")
                ) {
            imageView.setImageResource(R.drawable.picture);
        } else if (attType.equalsIgnoreCase("pdf")) {
            imageView.setImageResource(R.drawable.pdf);

        } else if (attType.equalsIgnoreCase("docx")
                || attType.equalsIgnoreCase("doc")
                ) {
            imageView.setImageResource(R.drawable.word);

        } else if (attType.equalsIgnoreCase("xlsx")
                || attType.equalsIgnoreCase("xls")
                ) {
            imageView.setImageResource(R.drawable.xls);
        } else if (attType.equalsIgnoreCase("zip")
                ) {
            imageView.setImageResource(R.drawable.zip);
        } else {
            imageView.setImageResource(R.drawable.txt_doc);
        }
        return view;
    }

    private void setMsg() {

        // From API 24 on, compact mode is used with line-break separators for blockquotes, divs,
        // headings and lists; older versions use the single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            // The attachment field is parsed as a JSON array of URL strings. If it is not valid
            // JSON, the body stays shown and no rows are added. If a later element is bad, the
            // rows added before it remain.
            JSONArray jsonArray = new JSONArray(message.getAttachment());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // This converts 8dp to pixels for the screen density; for example, it gives 16px at
            // density 2.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);

            // All rows share one params object, with the same margin on every side.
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
