/*
 * Shows one message as a page. It takes the message from the host activity by index, marks it
 * read, and fills in the subject, sender and age. It then either renders the stored body or
 * fetches body and attachments from the server first. Rendering turns the HTML body into text and
 * adds one row for each attachment URL in the message's JSON attachment list. An attachment row
 * either opens a file already recorded in the database or asks the host activity to start a
 * download, so the fragment must run inside MessageViewActivity. The forward button passes the
 * message id to ForwardActivity.
 */
package app.brasalix.com.message;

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

import app.brasalix.com.Message;
import app.brasalix.com.R;
import app.brasalix.com.database.Database;
import app.brasalix.com.forward.ForwardActivity;
import app.brasalix.com.util.CommonUtils;
import app.brasalix.com.util.CustomRequest;
import app.brasalix.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MessageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MessageFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onCreateView from the host activity's list. The forward click, getInbox and setMsg
     * all read it afterwards.
     */
    Message message;

    /**
     * Index into the host activity's sorted message list, read from the arguments that newInstance
     * builds.
     */
    private int mParam1;
    private String mParam2;

    TextView subject, from, dateTime, msg;
    ProgressBar mProgressBar;
    Context mContext;
    View fwd;

    /**
     * getMessageAge indexes this by month number minus one, so a month part of "03" gives "Mar".
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    LinearLayout linearLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessageFragment.
     */
    public static MessageFragment newInstance(int param1, String param2) {
        // The index travels in the arguments Bundle, which the framework keeps when it recreates
        // the fragment.
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them;
     * per-instance state comes from the arguments instead.
     */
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
        // This is the host activity. Later callbacks use it, namely the network response and the
        // click listeners, and the attachment code casts it to MessageViewActivity.
        mContext = getActivity();
    }

    /**
     * Stored in onCreateView so that getAttachmentView can inflate rows later, including when the
     * network response arrives.
     */
    LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);

        // Tints the spinner with the primary color. Older platforms need DrawableCompat to wrap,
        // tint and unwrap; newer ones take a color filter directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        fwd = view.findViewById(R.id.fwd);
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext, ForwardActivity.class);
                i.putExtra("FWD_MSG", message.getId());
                startActivity(i);
            }
        });
        linearLayout = view.findViewById(R.id.layout);

        // The position and the list index match because PagerAdapter builds fragment i with
        // newInstance(i, ""), and both read the same sorted list.
        message = ((MessageViewActivity) getActivity()).getMessage(mParam1);

        // Opening a page marks its message read; the activity's page listener does the same when a
        // page is selected.
        Database.getDatabase(mContext).updateReadStatus(message.getId());

        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The date string is split on "-". getMessageAge reads parts [0] and [1] only when the
        // message is between one day and one year old.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means only the header was stored, so the body and attachment list are
        // fetched. Otherwise the stored copy is rendered without a request.
        if (message.getMsg().isEmpty()) {
            // This must come after setOnClickListener, which makes the view clickable again.
            // Forwarding stays off until the fetched body has been saved.
            fwd.setClickable(false);
            getInbox();
        } else {
            setMsg();
        }
        // Only a value of exactly 1 shows the forward button; any other value hides it.
        if (message.getFwdEnable() == 1)
            fwd.setVisibility(View.VISIBLE);
        else
            fwd.setVisibility(View.GONE);
        return view;
    }

    /**
     * Sends the stored PIN, password and user name, the device id, the message id and the package
     * name to the message-view endpoint built from the activation code. The spinner shows until a
     * response or an error arrives.
     */
    public void getInbox() {
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName());

        mProgressBar.setVisibility(View.VISIBLE);

        CustomRequest request = new CustomRequest();
        request.newStringRequest(mContext, false, CommonUtils.getMessageView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    mProgressBar.setVisibility(View.GONE);
                    // Expects a JSON array whose first object holds the attachment list under
                    // ATTACHMENT and the HTML body under BDY. If parsing fails, the spinner is
                    // already hidden and forwarding stays disabled.
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject object = jsonArray.getJSONObject(0);
                    Database database = Database.getDatabase(mContext);
                    message.setAttachment(object.getString("ATTACHMENT"));
                    message.setMsg(object.getString("BDY"));
                    // Saves the body and attachments, so the next time this message opens it has a
                    // non-empty body and skips the request.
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
                // On error the body stays empty and forwarding stays disabled; only a toast
                // reports it.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds one attachment row. The text after the last "/" becomes the title, and the text after
     * the last "." picks the icon, ignoring case. For example, "files/report.PDF" shows
     * "report.PDF" with the PDF icon. A URL with no dot uses the whole string as the type, so it
     * gets the generic icon.
     */
    View getAttachmentView(final String attachmentUrl) {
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

        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null result means the file was downloaded before. Its two entries go to
                // openFile as the local URI and the original URL.
                String[] path = Database.getDatabase(mContext).isHave(attachmentUrl);
                if (path == null) {
                    // startDownload returns false when the same URL is already queued, which is
                    // why this toast appears.
                    if (!((MessageViewActivity) mContext).startDownload(attachmentUrl)) {
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
                    }
                } else {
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
     * Renders the HTML body, using compact mode where the platform offers it. It then parses the
     * attachment field as a JSON array of URL strings and appends one row for each entry.
     */
    private void setMsg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        JSONArray attachment;
        try {
            attachment = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 8 dp to pixels for the current screen, giving 16 px at density 2.0. The
            // same params object is reused for every row.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            for (int i = 0; i < attachment.length(); i++) {
                View view = getAttachmentView(attachment.getString(i));
                view.setLayoutParams(params);
                linearLayout.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Examples: 0–100 s gives "1m ago", and 3599 s gives "59ms ago". Whole hours follow: 1 gives
     * "1 hr ago" and 23 gives "23hrs ago". From 8760 hours the count divided by 8760 is shown.
     * From 24 up to 8759 hours the month name from date is used.
     */
    String getMessageAge(long timeStamp, String[] date) {
        // The age in whole seconds; integer division by 1000 drops the milliseconds.
        long msgTime = (System.currentTimeMillis() - timeStamp) / 1000;

        // Up to 100 seconds counts as one minute; from 101 to 3599 seconds whole minutes are
        // shown, so 150 s gives "2ms ago".
        if (msgTime <= 100)
            return "1m ago";
        else if (msgTime < 3600)
            return msgTime / 60 + "ms ago";

        // From here the age is in whole hours, and it is at least 1 because the seconds were 3600
        // or more. For example, 7300 s gives 2 and then "2hrs ago".
        msgTime = msgTime / 3600;

        if (msgTime == 1)
            return "1 hr ago";
        else if (msgTime < 24)
            return msgTime + "hrs ago";
        else if (msgTime == 8760)
            return "1y ago";
        else if (msgTime > 8760)
            return (msgTime / 8760) + "ys ago";

        // Reached for 24 to 8759 hours. date[1] is a 1-based month number and date[0] follows the
        // month name, so {"12","03"} gives "Mar 12".
        return month[Integer.parseInt(date[1]) - 1] + " " + date[0];
    }
}
