/*
 * Shows one notification message as a page. onCreateView looks up the message in the hosting
 * NotificationActivity's list by the index passed to newInstance, marks it read in the database,
 * and fills the subject, sender and age views. If the body is still empty, getInbox fetches it
 * from the server and stores the body and attachment list in both the Message and the database
 * before setMsg renders them; otherwise setMsg runs at once. setMsg adds one row per attachment,
 * built by getAttachmentView. Each row's download button either asks the activity to download the
 * file or opens a copy already recorded in the database.
 */
package app.dorviza.com.notification;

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

import app.dorviza.com.Message;
import app.dorviza.com.R;
import app.dorviza.com.database.Database;
import app.dorviza.com.forward.ForwardActivity;
import app.dorviza.com.util.CommonUtils;
import app.dorviza.com.util.CustomRequest;
import app.dorviza.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by NotificationActivity, because onCreateView and the download handler cast the
 * activity and context to that class.
 */
public class MessageFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Index into NotificationActivity's message list, read from the arguments in onCreate; it
     * stays 0 if no arguments were set.
     */
    private int mParam1;
    private String mParam2;
    /**
     * The message this page shows, set in onCreateView; the forward listener, getInbox and setMsg
     * all read or update it.
     */
    Message message;
    LinearLayout linearLayout;
    TextView msg;
    TextView subject;
    TextView from;
    TextView dateTime;
    View fwd;
    ProgressBar mProgressBar;


    /**
     * Month labels indexed by month number minus one in getMessageAge.
     */
    String month[] = {"Jan", "Feb" , "Mar" , "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov" , "Dec"};

    /**
     * Kept from onCreateView so getAttachmentView can inflate attachment rows later, including
     * when setMsg runs from a network reply.
     */
    LayoutInflater inflater;

    Context mContext;

    public static MessageFragment newInstance(int param1, String param2) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MessageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The activity, stored as the Context for database, request, toast and intent calls,
        // including those made from getInbox's callbacks.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;
        View view =  inflater.inflate(R.layout.fragment_message, container, false);

        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);
        // Tints the loading spinner with the primary color: before Lollipop the drawable is
        // wrapped with DrawableCompat so the tint takes effect, while later versions apply an
        // SRC_IN color filter to it directly.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        }else{
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
        fwd = view.findViewById(R.id.fwd);
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes only the message id to ForwardActivity, under the FWD_MSG1 key.
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG1", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = view.findViewById(R.id.layout);
        // The pager builds fragment i for list position i, so mParam1 picks the same message the
        // activity shows at this page.
        message = ((NotificationActivity)getActivity()).getMessage(mParam1);
        // Opening the page marks the message read; the activity's page listener does the same when
        // a page is selected.
        Database.getDatabase(mContext).updateReadNotifyStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means it has not been fetched yet. setOnClickListener above makes the view
        // clickable, so disabling forwarding must come after it; getInbox re-enables it once the
        // body is saved.
        if(message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        }else{
            setMsg();
        }
        // Forwarding is shown only when the message's flag equals exactly 1; any other value hides
        // the button.
        if(message.getFwdEnable()==1)
            fwd.setVisibility(View.VISIBLE);
        else
            fwd.setVisibility(View.GONE);
        return view;
    }

    /**
     * Fetches the body and attachment list of the current message; it must run after message is
     * set in onCreateView, since the request carries its id.
     */
    public void getInbox() {

        HashMap<String, String> input = new HashMap<>();
        // The form carries the stored pin, password and user name, the device id, the message id
        // and the app's package name.
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword( mContext));
        input.put("G_USERNAME",SharedPreference.getUserName( mContext));
        input.put("G_MSGID",message.getId());

        input.put("app_name", getActivity().getPackageName());

        mProgressBar.setVisibility(View.VISIBLE);
        // The endpoint URL is built from the stored activation code.
        new CustomRequest().newStringRequest(mContext, false, CommonUtils.getNotificationView(SharedPreference.getActivationCode(mContext))
                , input, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            mProgressBar.setVisibility(View.GONE);
                            // Expects a JSON array whose first object holds ATTACHMENT and BDY
                            // strings. An empty array or a missing key throws JSONException, which
                            // is only logged, so the body stays blank and forwarding stays
                            // disabled.
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);

                            Database db  = Database.getDatabase(mContext);

                            message.setAttachment(jsonObject.getString("ATTACHMENT"));
                            message.setMsg(jsonObject.getString("BDY"));
                            // Saving the body and attachments to the database lets a later view of
                            // this message find a non-empty body and skip the request.
                            db.updateNotifyMsgDetail(message.getId(), message.getMsg(), message.getAttachment());
                            setMsg();


                            fwd.setClickable(true);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the spinner is hidden and forwarding remains disabled.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds one attachment row inflated with a null parent, so the caller sets its layout params.
     * The type is the text after the last dot and the name is the text after the last slash: for
     * example, .../files/Report.PDF gives type PDF, which matches pdf case-insensitively, and name
     * Report.PDF.
     */
    View getAttachmentView(final String attachmentUrl){
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        final String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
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
        }else if(attType.equalsIgnoreCase("zip")){
            imageView.setImageResource(R.drawable.zip);
        }else{
            imageView.setImageResource(R.drawable.txt_doc);
        }
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Database db = Database.getDatabase(mContext);
                // isHave returns an array for a URL already downloaded, or null; its first two
                // entries are passed to openFile as the local uri and the url.
                String[] path  = db.isHave(attachmentUrl);
                if(path==null)
                {
                    // startDownload returns false when the URL is already queued, so a second tap
                    // while downloading only shows this toast.
                    if(!((NotificationActivity)mContext).startDownload(attachmentUrl)) {
                        Toast.makeText(mContext,"file already in download queue",Toast.LENGTH_LONG).show();
                    }
                }else
                {
                    // Any error while opening the stored file is only logged.
                    try {
                        ((NotificationActivity)mContext).openFile(path[0], path[1]);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Renders the body as HTML, using compact mode from Android N, then adds attachment rows. The
     * attachment field must be a JSON array of URL strings; anything else throws JSONException,
     * which is caught after the body is already set, so the text shows without attachments.
     */
    private void setMsg() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        }else{
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        try{
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            // A single params object with 8dp margins is shared by every row; at a display density
            // of 2.0 that is 16 px on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            params.setMargins(px, px, px, px);
            for(int i=0 ; i<jsonArray.length() ; i++){
                View view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);
                linearLayout.addView(view);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Seconds since timeStamp: 0 to 100 gives "1m ago", and under 3600 gives whole minutes, e.g.
     * 150 gives "2ms ago". From there timeStamp holds whole hours, e.g. 7200s gives "2hrs ago".
     * For 24 to 8759 hours the result is the month name from date[1] (1 to 12, or parseInt or the
     * lookup throws) plus date[0], e.g. {"05","03"} gives "Mar 05".
     */
    String getMessageAge(long timeStamp, String date[]){
        String age = "";
        // Converts elapsed milliseconds to whole seconds.
        timeStamp = (System.currentTimeMillis() - timeStamp)/1000;
        if(timeStamp <= 100)
            age = "1m ago";
        else if(timeStamp < 3600)
            age = timeStamp/60 + "ms ago";
        else if((timeStamp = timeStamp/3600) == 1)
            age = "1 hr ago";
        else if(timeStamp < 24)
            age = timeStamp + "hrs ago";
        else if(timeStamp == 8760)
            age = "1y ago";
        else if (timeStamp > 8760)
            age = timeStamp / 8760 + "ys ago";
        else
            age = month[Integer.parseInt(date[1])-1] + " " + date[0];
        return age;
    }

}
