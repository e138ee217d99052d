/*
 * Shows a stored message for forwarding by email and sends the forward request. onCreate loads the
 * message from the main table when the intent has FWD_MSG, and otherwise from the notification
 * table using FWD_MSG1, which also sets notif. It then shows the subject, the HTML body and one
 * row per attachment. The send action checks the typed address and posts the request to the
 * forward URL matching that source. A response that contains FORWARDSTATUS records the forwarded
 * copy and closes the screen.
 */
package app.cylavan.com.forward;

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

import app.cylavan.com.Message;
import app.cylavan.com.R;
import app.cylavan.com.database.Database;
import app.cylavan.com.util.CommonUtils;
import app.cylavan.com.util.CustomRequest;
import app.cylavan.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends AppCompatActivity {

    EditText to;
    Message message;
    TextView msg;
    LinearLayout linearLayout;
    LayoutInflater inflater;
    /**
     * True when the message came from the notification table; send() uses it to pick the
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
        // The extra's presence, not its value, picks the table, so a caller must set exactly one
        // of FWD_MSG or FWD_MSG1.
        if(getIntent().hasExtra( "FWD_MSG" )) {
            String msgId = getIntent().getStringExtra( "FWD_MSG" );
            message = Database.getDatabase(this).getMessage(msgId);
        }else {
            String msgId = getIntent().getStringExtra( "FWD_MSG1" );
            message = Database.getDatabase(this).getNotiMsg(msgId);
            notif = true;
        }
        linearLayout = findViewById(R.id.layout);
        msg = findViewById(R.id.message);
        to = findViewById(R.id.to);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView subject = findViewById(R.id.subject);
        // The "Fwd :" prefix is display only; the request sends the message id, not this text.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Returns false for null or empty input, and otherwise requires a match with the platform
     * email pattern.
     */
    boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Only the send item triggers the check and the request; every item still passes through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String email = to.getText().toString();
        if (item.getItemId() == R.id.action_send) {
            if(email.isEmpty()){
                Toast.makeText(this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
            }else if(!isValidEmail(email)){
                Toast.makeText(this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
            }else {
                send(email);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the stored credentials, the device id, the message id and the target address as form
     * fields.
     */
    private void send(String email) {
        HashMap<String, String> input = new HashMap<>();
        input.put( "G_DEVICE", CommonUtils.getDeviceId(this) );
        input.put( "G_USERNAME", SharedPreference.getUserName(this) );
        input.put( "G_PASS", SharedPreference.getPassword(this) );
        input.put( "G_PIN", SharedPreference.getPin(this) );
        input.put( "G_MSGID", message.getId() );
        input.put( "G_EMAILID", email );
        input.put("app_name", getPackageName());

        String url = CommonUtils.getFwd(SharedPreference.getActivationCode(this));
        // Messages from the notification table use their own forward URL; all others use the
        // regular one.
        if(notif)
        url = CommonUtils.getNotiFwd(SharedPreference.getActivationCode(this));

        new CustomRequest().newStringRequest(this, true,url , input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only the presence of FORWARDSTATUS is checked, not its value. A response
                    // without it leaves the screen open with no message, and an unparsable
                    // response is only printed.
                    if(jsonObject.has("FORWARDSTATUS")) {
                        // The local record keeps the original sender, subject, date and time, with
                        // the target address added.
                        Database.getDatabase(ForwardActivity.this).insertFwdMsg(null,message.getId(),message.getFrom(),"",
                                message.getSub(),message.getDate(),message.getTime(),email);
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
     * Builds one attachment row: the file name is the text after the last "/", and the icon is
     * chosen by the text after the last ".", ignoring case. Example: "a/b/report.PDF" gives the
     * name "report.PDF" and the pdf icon. A name with no dot makes the whole string the type,
     * which falls through to the text icon.
     */
    View getAttachmentView(String attachmentUrl){
        View view = inflater.inflate(R.layout.attachment, null);

        TextView attach = view.findViewById(R.id.attachment_title);

        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        if(attType.equalsIgnoreCase("png")||attType.equalsIgnoreCase("jpg")||attType.equalsIgnoreCase("jpeg")){
            imageView.setImageResource(R.drawable.picture);
        }else if(attType.equalsIgnoreCase("pdf")){
            imageView.setImageResource(R.drawable.pdf);
        }else if(attType.equalsIgnoreCase("docx")||attType.equalsIgnoreCase("doc")){
            imageView.setImageResource(R.drawable.word);
        }else if(attType.equalsIgnoreCase("xlsx")||attType.equalsIgnoreCase("xls")){
            imageView.setImageResource(R.drawable.xls);
        }
        else if(attType.equalsIgnoreCase("zip")){
            imageView.setImageResource(R.drawable.zip);
        }else{
            imageView.setImageResource(R.drawable.txt_doc);
        }
        return view;
    }

    /**
     * From Android N on, the compact HTML mode is requested explicitly; older versions use the
     * single-argument form.
     */
    private void setMsg(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            // Attachments are stored as a JSON array of URL strings. An empty or invalid value
            // throws here, so no attachment rows are added, but the body text is already set.
            JSONArray jsonArray = new JSONArray( message.getAttachment() );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Converts 8 dp to pixels, for example 16 px at density 2.0. The same params object is
            // shared by every row.
            int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8, getResources().getDisplayMetrics());
            params.setMargins(px, px, px, px);
            for(int i=0; i< jsonArray.length(); i++){
                View view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);
                linearLayout.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
