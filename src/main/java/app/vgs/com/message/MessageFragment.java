/*
 * Shows one message as a page of the message pager. It takes the message from the host activity by
 * list index, marks it read, and fills in the subject, the sender and an age label. When the
 * stored body is empty, it fetches the body and attachment list from the server, saves them to the
 * local database and then renders them; otherwise it renders the stored fields at once. Rendering
 * turns the HTML body into text and adds one row per attachment URL. Each row's download button
 * either opens a file already downloaded or asks the activity to queue a download.
 */
package app.vgs.com.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.vgs.com.Message;
import app.vgs.com.R;
import app.vgs.com.database.Database;
import app.vgs.com.forward.ForwardActivity;
import app.vgs.com.util.CommonUtils;
import app.vgs.com.util.CustomRequest;
import app.vgs.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    TextView msg, subject, from, dateTime;
    ProgressBar mProgressBar;
    private int mParam1;
    private String mParam2;
    Context mContext;
    LinearLayout linearLayout;
    LayoutInflater inflater;
    View fwd;

    /**
     * The message being shown. It is the same object held in the activity's list, so the setters
     * called after a fetch also change the activity's copy.
     */
    Message message;
    /**
     * Month labels indexed by month number minus one, used by getMessageAge for messages older
     * than a day.
     */
    String[] month = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    /**
     * Arguments go into a Bundle so they survive fragment recreation; param1 is the message's
     * index in the activity's sorted list.
     */
    public static MessageFragment newInstance(int param1, String param2) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The host is later cast to MessageViewActivity, so this fragment works only inside that
        // activity.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Stored for getAttachmentView, which can inflate rows after this method returns, for
        // example when the network reply arrives.
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_message, container, false);

        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);

        // Tints the spinner with the primary colour: below Lollipop through a DrawableCompat
        // wrapper, and on newer releases with an SRC_IN colour filter, which keeps the shape and
        // replaces the colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        }else{
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(),
                    R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        fwd = view.findViewById(R.id.fwd);
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ForwardActivity.class);
                // Reads the field when clicked, so it forwards the message loaded further down.
                intent.putExtra("FWD_MSG",message.getId());
                startActivity(intent);
            }
        });

        linearLayout = view.findViewById(R.id.layout);

        // mParam1 must be a valid index into the activity's list, or getMessage throws.
        message = ((MessageViewActivity) getActivity()).getMessage(mParam1);
        Database database = Database.getDatabase(mContext);
        database.updateReadStatus(message.getId());

        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The date is split on dashes; getMessageAge uses the second part as the month number and
        // the first part as the day.
        dateTime.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));

        // An empty body means it was never fetched. setClickable(false) must come after
        // setOnClickListener, which makes the view clickable; the response handler enables it
        // again once a body exists.
        if (message.getMsg().isEmpty())
        {
            fwd.setClickable(false);
            getInbox();
        }else {
            setMsg();
        }

        // Any value other than 1 hides the forward button.
        if (message.getFwdEnable() == 1)
            fwd.setVisibility(View.VISIBLE);
        else
            fwd.setVisibility(View.GONE);

        return view;
    }


    /**
     * Requests this message's full body and attachment list, sending the stored credentials,
     * device id, message id and package name to a URL built from the activation code. The spinner
     * stays visible until one of the callbacks runs.
     */
    public void getInbox(){

        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName() );

        mProgressBar.setVisibility(View.VISIBLE);

        CustomRequest request = new CustomRequest();
        request.newStringRequest(mContext, false, CommonUtils.getMessageView(SharedPreference.getActivationCode(mContext)),
                input, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    mProgressBar.setVisibility(View.GONE);
                    // The reply must be a JSON array whose first object holds BDY and ATTACHMENT.
                    // If parsing fails, the error is printed and forwarding stays disabled,
                    // although the spinner is already hidden.
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject object = jsonArray.getJSONObject(0);

                    Database database = Database.getDatabase(mContext);

                    message.setAttachment(object.getString("ATTACHMENT"));
                    message.setMsg(object.getString("BDY"));

                    // Once saved, a later load finds a non-empty body and makes no request.
                    database.updateMsgDetail(message.getId(), message.getMsg(), message.getAttachment());

                    setMsg();

                    fwd.setClickable(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
            }
        });

    }
    View getAttachmentView(final String attachmentUrl) {
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);

        if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
            imageView.setImageResource(R.drawable.picture);
        }
        else if(attType.equalsIgnoreCase("pdf")){
            imageView.setImageResource(R.drawable.pdf);
        }
        else if(attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc") ){
            imageView.setImageResource(R.drawable.word);
        }
        else if(attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls") ){
            imageView.setImageResource(R.drawable.xls);
        }
        else if(attType.equalsIgnoreCase("zip")) {
            imageView.setImageResource(R.drawable.zip);
        }
        else
            imageView.setImageResource(R.drawable.txt_doc);

        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Database database = Database.getDatabase(mContext);
             // A null result means no recorded download for this URL; otherwise the first two
             // entries are passed to openFile as path and url.
             String[] path = database.isHave(attachmentUrl);

             if (path == null) {
                 // startDownload returns false when this URL is already queued.
                 if (!((MessageViewActivity)mContext).startDownload(attachmentUrl))
                     Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
             }else {
                 try {
                     ((MessageViewActivity) mContext).openFile(path[0], path[1]);
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
            }
        });

        return view;
    }

    /**
     * Uses compact HTML mode on Android N and later, where the flag exists. The attachment field
     * must be a JSON array of URL strings. If it does not parse, the body still shows but no rows
     * are added. All rows share one params object with an 8 dp margin converted to pixels.
     */
    private void setMsg(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            msg.setText(Html.fromHtml(message.getMsg(),Html.FROM_HTML_MODE_COMPACT));
        else
            msg.setText(Html.fromHtml(message.getMsg()));

        try {
            JSONArray jsonArray = new JSONArray(message.getAttachment());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int px =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8, mContext.getResources().getDisplayMetrics());
            params.setMargins(px ,px,px ,px);

            for (int i=0;i<jsonArray.length();i++){
                View view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);
                linearLayout.addView(view);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Up to 100 seconds gives 1m ago. Under an hour gives whole minutes, so 150 seconds gives 2ms
     * ago. Past that the gap is cut to whole hours: exactly 1, under 24, exactly 8760, or above
     * 8760 as whole years, so 17520 hours gives 2ys ago. In between it shows the month and day:
     * date {"05","03"} gives Mar 05. date[1] must parse to a number from 1 to 12.
     */
    String getMessageAge(long timeStamp, String date[]){

        String ans;
        // elapsed seconds, later converted to hours
        long diff = (System.currentTimeMillis() - timeStamp)/1000;

        if (diff <= 100){
            ans = "1m ago";
        }else if (diff < 60*60){
            ans =  diff/60 + "ms ago";
        }else {
            diff = diff/60/60;
            if (diff == 1){
                ans = "1 hr ago";
            }else if (diff < 24){
                ans = diff+"hrs ago";
            }else if (diff == 8760){
                ans = "1y ago";
            }else if (diff > 8760){
                ans = diff/8760 + "ys ago";
            }else {
                ans = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }
        }
        return ans;
    }

}
