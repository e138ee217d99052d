/*
 * Lets the user forward one stored message to an email address. onCreate loads the message from
 * either the inbox table or the notification table, depending on the extra that started the
 * screen. It then shows the subject, the HTML body and one row per attachment. The send menu
 * action checks the typed address and calls send. send posts to the forward URL for the matching
 * table; when the reply contains FORWARDSTATUS, a copy is saved as a forwarded message and the
 * screen closes.
 */
package app.quararix.com.forward;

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

import app.quararix.com.Message;
import app.quararix.com.R;
import app.quararix.com.database.Database;
import app.quararix.com.util.CommonUtils;
import app.quararix.com.util.CustomRequest;
import app.quararix.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends AppCompatActivity {

    LinearLayout linearLayout;
    LayoutInflater inflater;
    /**
     * The message being forwarded; set once in onCreate and read by setMsg and send.
     */
    Message message;
    /**
     * True when the message came from the notification table; send then uses the notification
     * forward URL.
     */
    boolean notif;
    TextView msg;
    EditText to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forward);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // "FWD_MSG" selects an inbox message. Otherwise "FWD_MSG1" is read from the notification
        // table and notif is set. If neither extra is present, msgId is null.
        if(getIntent().hasExtra("FWD_MSG"))
        {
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
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView subject = findViewById(R.id.subject);
        subject.setText("Fwd :" + message.getSub());
        // setMsg uses msg, linearLayout and inflater, so it must run after they are assigned
        // above.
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

    boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The field is read on every menu selection, but only action_send uses it.
        String email = to.getText().toString();

        if (item.getItemId() == R.id.action_send) {

            // The empty check comes first so an empty field gets its own message, although
            // isValidEmail would also reject it.
            if(email.isEmpty())
            {
                Toast.makeText(ForwardActivity.this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
            }
            else if(!isValidEmail(email))
            {
                Toast.makeText(ForwardActivity.this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
            }
            else{
                send(email);
            }
        }

        // Every item, including a send attempt, falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the device id, the stored credentials, the message id, the target address and the
     * package name. The reply is handled on the response listener, and nothing here blocks a
     * second tap while a request is pending.
     */
    private void send(String email){

        HashMap<String, String> input = new HashMap<>();
        input.put("G_DEVICE", CommonUtils.getDeviceId(this));
        input.put("G_USERNAME", SharedPreference.getUserName(this));
        input.put("G_PASS", SharedPreference.getPassword(this));
        input.put("G_PIN", SharedPreference.getPin(this));
        input.put("G_MSGID", message.getId());
        input.put("G_EMAILID", email);
        input.put("app_name", this.getPackageName());

        String url = CommonUtils.getFwd(SharedPreference.getActivationCode(this));
        // Notification-table messages use a separate forward URL, also built from the activation
        // code.
        if(notif)
            url = CommonUtils.getNotiFwd(SharedPreference.getActivationCode(this));

        CustomRequest request = new CustomRequest();
        request.newStringRequest(this, true, url, input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject object = new JSONObject(response);

                    // Success depends only on the key being present, whatever its value. A reply
                    // without it, or one that is not JSON, leaves the screen open with no message
                    // to the user.
                    if(object.has("FORWARDSTATUS"))
                    {
                        // The copy keeps the original fields and adds the target address, with
                        // null as the first argument and an empty fourth field.
                        Database.getDatabase(ForwardActivity.this).insertFwdMsg(null, message.getId(), message.getFrom(), "",
                                message.getSub(), message.getDate(), message.getTime(), email);
                        Toast.makeText(ForwardActivity.this, "Message forwarded", Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }

                }catch (JSONException e){e.printStackTrace();}
            }

        }, new Response.ErrorListener() {
            // Network errors are ignored; the screen stays open and shows nothing.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * The title is the text after the last "/", and the icon is chosen from the text after the
     * last "." compared without case. For "files/report.PDF", the title is "report.PDF" and the
     * pdf icon is used. A URL with no dot makes the whole string the type, so it gets the generic
     * icon.
     */
    View getAttachmentView(String attachmentUrl){

        // The row is inflated with a null parent, so its caller must set layout params before
        // adding it.
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);

        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);

        ImageView imageView = view.findViewById(R.id.attachment_image);


        if(attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg"))
            imageView.setImageResource(R.drawable.picture);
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
     * The attachment field is read as a JSON array of URL strings, with one row added per entry in
     * array order.
     */
    private void setMsg(){

        // FROM_HTML_MODE_COMPACT exists from API 24; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try{
            JSONArray jsonArray = new JSONArray(message.getAttachment());

            // One params object is shared by every row: full width, content height and an 8 dp
            // margin on all sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Converts 8 dp to pixels for this screen; at a density of 2.0 it gives 16 px.
            final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            params.setMargins(px, px, px, px);

            for(int i = 0 ; i < jsonArray.length() ; i++){
                View view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);

                linearLayout.addView(view);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
}
