/*
 * Shows a stored message ready to forward by email, and sends the forward request to the server.
 * onCreate picks the source from the intent: an FWD_MSG id loads an inbox message, otherwise
 * FWD_MSG1 loads a notification message and sets notif. That flag later selects the notification
 * forward URL. The body is rendered from HTML, and the attachment list becomes one row per file.
 * The send menu action validates the address and posts the request. A reply containing
 * FORWARDSTATUS records the forward locally and closes the screen.
 */
package app.vvs.com.forward;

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

import app.vvs.com.Message;
import app.vvs.com.R;
import app.vvs.com.database.Database;
import app.vvs.com.util.CommonUtils;
import app.vvs.com.util.CustomRequest;
import app.vvs.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends AppCompatActivity {

    Message message;
    EditText to;
    TextView msg;
    LinearLayout linearLayout;
    LayoutInflater inflater;
    /**
     * True when the message came from the notification table; send() reads it to choose the URL.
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

        // The extra that is present decides which table is read. message must come back non-null,
        // because getSub() below is called on it.
        if(getIntent().hasExtra("FWD_MSG"))
        {
            String msgId = getIntent().getStringExtra("FWD_MSG");
            message = Database.getDatabase(this).getMessage(msgId);

        }else {
            String msgId = getIntent().getStringExtra("FWD_MSG1");
            message = Database.getDatabase(this).getNotiMsg(msgId);
            notif = true;
        }


        linearLayout = findViewById(R.id.layout);
        msg = findViewById(R.id.message);
        to = findViewById(R.id.to);
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView subject = findViewById(R.id.subject);

        subject.setText("Fwd :"+message.getSub());

        // setMsg uses msg, linearLayout and inflater, so it must run after they are assigned.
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
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Read for every menu item, although only the send action uses it.
        String email = to.getText().toString();
        switch (item.getItemId()) {
            case R.id.action_send:

                // Empty input is checked first so the user gets the specific message; isValidEmail
                // would reject it as well.
                if(email.isEmpty())
                    Toast.makeText(this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
                else if(!isValidEmail(email))
                    Toast.makeText(this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
                else {
                    send(email);
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends the message id and target email along with the saved credentials and device id. The
     * activation code is the input to both URL builders, and notif chooses between them.
     */
    private void send(String email) {

        HashMap<String,String> input = new HashMap<>();
        input.put("G_DEVICE", CommonUtils.getDeviceId(ForwardActivity.this));
        input.put("G_USERNAME",SharedPreference.getUserName(this));
        input.put("G_PASS",SharedPreference.getPassword(this));
        input.put("G_PIN",SharedPreference.getPin(this));
        input.put("G_MSGID" ,message.getId());
        input.put("G_EMAILID",email);
        input.put("app_name",getPackageName());

        String url = CommonUtils.getFwd(SharedPreference.getActivationCode(ForwardActivity.this));
        if(notif)
        {
            url  = CommonUtils.getNotiFwd(SharedPreference.getActivationCode(ForwardActivity.this));
        }



        new CustomRequest().newStringRequest(ForwardActivity.this, true, url, input
                , new Response.Listener<String>() {

                    @Override

                    public void onResponse(String s) {
                        try {
                            JSONObject obj = new JSONObject(s);
                            // Only the key's presence is tested, not its value. A reply without
                            // the key leaves the screen open with no feedback.
                            if(obj.has("FORWARDSTATUS"))
                            {
                                // Records the forward with a null first argument, the original id
                                // and header fields, and the target email.
                                Database.getDatabase(ForwardActivity.this).insertFwdMsg(null, message.getId(), message.getFrom(), "",
                                        message.getSub(), message.getDate(), message.getTime(), email);
                                Toast.makeText(ForwardActivity.this, "Message forwarded", Toast.LENGTH_LONG).show();
                                // Closes the screen only after the local record is written and the
                                // toast is shown.
                                onBackPressed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override

                    public void onErrorResponse(VolleyError volleyError) {

                    }

                });
    }


    /**
     * Builds one attachment row. The text after the last "/" becomes the shown name, and the text
     * after the last "." picks an icon, ignoring case. For example, "files/report.PDF" gives the
     * name "report.PDF" and the PDF icon. With no "." the whole string is taken as the type, and
     * unlisted types such as txt get the generic document icon.
     */
    View getAttachmentView(String attachmentUrl)
    {
        View view = inflater.inflate(R.layout.attachment,null);
        TextView attach = view.findViewById(R.id.attachment_title);

        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".")+1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/")+1);
        attach.setText(attname);

        ImageView imageView = view.findViewById(R.id.attachment_image);
        if(attType.equalsIgnoreCase("png")||attType.equalsIgnoreCase("jpg")||attType.equalsIgnoreCase("jpeg"))
            imageView.setImageResource(R.drawable.picture);
        else if(attType.equalsIgnoreCase("pdf"))
            imageView.setImageResource(R.drawable.pdf);
        else if(attType.equalsIgnoreCase("docx")||attType.equalsIgnoreCase("doc"))
            imageView.setImageResource(R.drawable.word);
        else if(attType.equalsIgnoreCase("xlsx")||attType.equalsIgnoreCase("xls"))
            imageView.setImageResource(R.drawable.xls);
        else if(attType.equalsIgnoreCase("zip"))
            imageView.setImageResource(R.drawable.zip);
        else
            imageView.setImageResource(R.drawable.txt_doc);

        return view;

    }

    private void setMsg()
    {


        // FROM_HTML_MODE_COMPACT exists from Android N; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        JSONArray jsonArray;
        try {
            // The attachment field must be a JSON array of URL strings. If it does not parse, no
            // rows are added, but the body text above is already set.
            jsonArray = new JSONArray(message.getAttachment());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8 dp converted to pixels for the current screen, e.g. 16 px at a density of 2.0.
            int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            // One params object is shared by every row, so all rows get the same margins.
            params.setMargins(px,px,px,px);


            for(int i= 0 ; i<jsonArray.length(); i++)
            {
                View view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);

                linearLayout.addView(view);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
