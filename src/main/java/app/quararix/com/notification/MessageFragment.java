/*
 * Displays one notification message inside NotificationActivity's pager, picking it by the
 * position passed to newInstance and reading it from the activity's list. When the view is created
 * it marks the message read in the database and fills in the subject, sender and age. It then
 * renders the stored body and attachment rows, or, when the body is empty, fetches body and
 * attachments from the server, saves them and renders them. Each attachment row opens the local
 * copy when the database knows one, and otherwise asks the activity to download it. The forward
 * button opens ForwardActivity with the message id and is shown only when the message allows
 * forwarding.
 */
package app.quararix.com.notification;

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

import app.quararix.com.Message;
import app.quararix.com.R;
import app.quararix.com.database.Database;
import app.quararix.com.forward.ForwardActivity;
import app.quararix.com.util.CommonUtils;
import app.quararix.com.util.CustomRequest;
import app.quararix.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a single notification message with its attachments.
 * Use the {@link MessageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MessageFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Position of this fragment's message in the hosting activity's msgInbox; it is set from the
     * arguments in onCreate and used in onCreateView.
     */
    private int mParam1;
    private String mParam2;

    TextView msg;
    TextView subject;
    TextView from;
    TextView dateTime;
    /**
     * Month abbreviations, indexed by month number minus one in getMessageAge.
     */
    String[] month= {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    ProgressBar mProgressBar;
    Context mContext;
    LinearLayout linearLayout;
    /**
     * Kept from onCreateView so that getAttachmentView can inflate rows later, including after a
     * network reply.
     */
    LayoutInflater inflater;
    /**
     * This is the same object as the activity's list entry, so the body and attachments that
     * getInbox sets stay on it, and a recreated fragment for this position renders them directly.
     */
    Message message;
    View fwd;
    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the position and the string in the arguments Bundle so they survive fragment
     * recreation; onCreate reads them back.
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
        // mContext is the hosting activity; later code casts it to NotificationActivity.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        msg = view.findViewById(R.id.message);
        subject= view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);
        // Tints the spinner with the primary color: before Lollipop through a DrawableCompat
        // wrapper that is then unwrapped, and from Lollipop on with an SRC_IN color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            mProgressBar.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary),
                            PorterDuff.Mode.SRC_IN);
        }
        fwd = view.findViewById(R.id.fwd);
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ForwardActivity.class);
                // message is assigned further down in this method, before any click can arrive.
                intent.putExtra("FWD_MSG1", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = view.findViewById(R.id.layout);
        // The cast requires this fragment to be hosted by NotificationActivity, and mParam1 must
        // be a valid index into its list.
        message = ((NotificationActivity)getActivity()).getMessage(mParam1);
        Database.getDatabase(mContext).updateReadNotifyStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The date string is split on '-' for the fallback label that getMessageAge uses when no
        // relative label applies.
        dateTime.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));
        // An empty body means the details were never fetched, so forwarding stays unclickable
        // until getInbox has filled them in.
        if(message.getMsg().isEmpty()){
            fwd.setClickable(false);
            getInbox();
        }
        else{
            setMsg();
        }
        if(message.getFwdEnable()==1){
            fwd.setVisibility(View.VISIBLE);
        }
        else{
            fwd.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Posts the stored credentials, device id, message id and package name to the notification
     * view endpoint for the activation code. The reply must be a JSON array whose first object
     * holds ATTACHMENT and BDY; these are set on message, written to the database and rendered,
     * and then forwarding is enabled. On a parse error the spinner is hidden and nothing else
     * changes; on a network error a toast is shown.
     */
    public void getInbox() {
        HashMap<String,String> input = new HashMap<>();
        input.put("G_PIN",SharedPreference.getPin(mContext));
        input.put("G_DEVICE",CommonUtils.getDeviceId(mContext));
        input.put("G_PASS",SharedPreference.getPassword(mContext));
        input.put("G_USERNAME",SharedPreference.getUserName(mContext));
        input.put("G_MSGID",message.getId());
        input.put("app_name", getActivity().getPackageName());
        mProgressBar.setVisibility(View.VISIBLE);
        new CustomRequest().newStringRequest(mContext,false,CommonUtils.getNotificationView(SharedPreference.getActivationCode(mContext)),
                input, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            mProgressBar.setVisibility(View.GONE);
                            JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                            Database database = Database.getDatabase(mContext);
                            message.setAttachment(jsonObject.getString("ATTACHMENT"));
                            message.setMsg(jsonObject.getString("BDY"));
                            database.updateNotifyMsgDetail(message.getId(),message.getMsg(),message.getAttachment());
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
    View getAttachmentView(String attachmentUrl){
        // Inflated without a parent, so the row has no layout params until setMsg sets them.
        View view = inflater.inflate(R.layout.attachment,null);
        TextView attach = view.findViewById(R.id.attachment_title);
        // Both substrings start after the last '.' or '/'; for "a/b/report.PDF" the type is "PDF"
        // and the name is "report.PDF". With no '.', lastIndexOf gives -1, so the type is the
        // whole string and the generic icon is used.
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/")+1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        // The comparisons ignore case, and any extension not listed here gets the generic document
        // icon.
        if(attType.equalsIgnoreCase("png") ||attType.equalsIgnoreCase("jpg")||attType.equalsIgnoreCase("jpeg")){
            imageView.setImageResource(R.drawable.picture);
        }
        else if(attType.equalsIgnoreCase("pdf"))
            imageView.setImageResource(R.drawable.pdf);
        else if(attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")){
            imageView.setImageResource(R.drawable.word);
        }
        else if(attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls"))
            imageView.setImageResource(R.drawable.xls);
        else if(attType.equalsIgnoreCase("zip")){
            imageView.setImageResource(R.drawable.zip);
        }
        else{
            imageView.setImageResource(R.drawable.txt_doc);
        }
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null result holds the local URI and the URL, which are passed in that
                // order to openFile.
                String[] path = Database.getDatabase(mContext).isHave(attachmentUrl);
                if (path == null) {
                    // startDownload returns false when this URL is already pending.
                    if (!((NotificationActivity) mContext).startDownload(attachmentUrl))
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        ((NotificationActivity) mContext).openFile(path[0], path[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Renders the HTML body, using compact mode on Android N and later, then appends one row for
     * each entry of the attachment JSON array of URL strings. If the attachment text is not a JSON
     * array, the exception is caught after the body is set, so only the rows are missing. Each
     * call adds rows to linearLayout without removing earlier ones.
     */
    private void setMsg() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(),Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        try {
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 8dp converted to pixels for the current density; at density 2.0 this gives 16px of
            // margin on each side.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            params.setMargins(px,px,px,px);
            for(int i=0;i<jsonArray.length();i++){
                View v = getAttachmentView(jsonArray.getString(i));
                v.setLayoutParams(params);
                linearLayout.addView(v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a millisecond timestamp into a short label using whole seconds since now. For example,
     * 90 s gives "1m ago", 300 s gives "5ms ago", 5000 s is one whole hour and gives "1 hr ago",
     * and 36000 s gives "10hrs ago". Exactly 8760 whole hours gives "1y ago", and more gives
     * hours/8760 followed by "ys ago". Other ages of a day or more use the month abbreviation for
     * date[1] followed by date[0], so date[1] must parse to a value from 1 to 12.
     */
    String getMessageAge(long timeStamp, String[] date) {
        String time = "";
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;

        if (diff <= 100) {
            time = "1m ago";
        } else if (diff < 3600) {
            time = (diff / 60) + "ms ago";
        } else if (diff / 3600 == 1) {
            time = "1 hr ago";
        } else if ((diff / 3600) < 24) {
            time = diff / 3600 + "hrs ago";
        } else if (diff / 3600 == 8760) {
            time = "1y ago";
        } else if (diff / 3600 > 8760) {
            time = diff / 3600 / 8760 + "ys ago";
        } else {
            time = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
        }
        return time;
    }

}
