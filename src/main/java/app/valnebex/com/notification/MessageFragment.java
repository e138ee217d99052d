/*
 * Shows one notification message as a page in a swipe pager. The fragment gets its list position
 * as an argument and asks the hosting NotificationActivity for the Message at that position. It
 * marks the message read in the database and fills in the subject, sender and age. When the stored
 * body is empty it fetches the body and attachment list from the server, saves them and then
 * renders; otherwise it renders at once. Rendering turns the HTML body into text and adds one row
 * per attachment URL, whose button either opens a file already recorded in the database or asks
 * the activity to download it.
 */
package app.valnebex.com.notification;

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

import app.valnebex.com.Message;
import app.valnebex.com.R;
import app.valnebex.com.database.Database;
import app.valnebex.com.forward.ForwardActivity;
import app.valnebex.com.util.CommonUtils;
import app.valnebex.com.util.CustomRequest;
import app.valnebex.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores the page position and the second string; onCreate
     * reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Index of this page's message in the activity's sorted list; it stays 0 when no arguments
     * were set.
     */
    private int mParam1;
    private String mParam2;
    TextView from, subject, dateTime, msg;
    View fwd;
    Context mContext;
    LayoutInflater inflater;
    Message message;
    LinearLayout linearLayout;
    ProgressBar mProgressBar;
    /**
     * Month labels indexed by month number minus one in getMessageAge, so "1" gives "Jan" and "12"
     * gives "Dec".
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MessageFragment.
     */
    public static MessageFragment newInstance(int param1, String param2) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments are kept and restored by the framework when the fragment is recreated, so the
        // position outlives a rebuilt instance.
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
        // Used as the Context for requests, database calls and click handlers that run later; the
        // attachment handlers cast it to NotificationActivity, so the fragment must live in that
        // activity.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        // Views found here are kept in fields because setMsg and the network callbacks fill them
        // in later.
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);
        // Before Lollipop the indeterminate drawable is wrapped so DrawableCompat can tint it,
        // then unwrapped back. From Lollipop on, a SRC_IN color filter recolors it directly. Both
        // paths give the primary color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        fwd = view.findViewById(R.id.fwd);
        // Forwarding hands only the message id to ForwardActivity, under the FWD_MSG1 extra.
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG1", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = view.findViewById(R.id.layout);
        // Works only because the activity builds one fragment per index of its already sorted
        // list, so mParam1 and the list order must agree.
        message = ((NotificationActivity) getActivity()).getMessage(mParam1);
        // Opening a page records the message as read, even before its body is loaded.
        Database.getDatabase(mContext).updateReadNotifyStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The stored date string is split on '-'; getMessageAge uses element 1 as a 1-based month
        // number and element 0 as the text after it.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means the details were never fetched. Forwarding is disabled until
        // getInbox stores them; otherwise the cached body and attachments render at once.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else {
            setMsg();
        }
        // The forward control is shown only when the flag is exactly 1; any other value hides it.
        if (message.getFwdEnable() == 1) {
            fwd.setVisibility(View.VISIBLE);
        } else {
            fwd.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Posts the stored PIN, password, user name, device id, message id and package name to a URL
     * built from the activation code. On success it copies BDY and ATTACHMENT into the Message,
     * saves them and renders.
     */
    public void getInbox() {
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName());
        // The spinner is hidden again in both the success and the error callback.
        mProgressBar.setVisibility(View.VISIBLE);
        new CustomRequest().newStringRequest(mContext, false, CommonUtils.getNotificationView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Hidden before parsing, so a JSONException still clears the spinner; in that
                    // case the error is only logged and forwarding stays unclickable.
                    mProgressBar.setVisibility(View.GONE);
                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first array element is read; an empty array throws JSONException,
                    // which the catch below handles.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    Database database = Database.getDatabase(mContext);
                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    // Saving the details lets the next opening of this message take the cached
                    // branch in onCreateView with no request.
                    database.updateNotifyMsgDetail(message.getId(), message.getMsg(), message.getAttachment());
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

    /**
     * Builds one attachment row whose icon is chosen from the URL's file extension and whose title
     * is the last path segment.
     */
    View getAttachmentView(String attachmentUrl) {
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        // Extensions are compared ignoring case; anything not listed falls through to the generic
        // text icon.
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
                Database database = Database.getDatabase(mContext);
                // A non-null result means this URL was downloaded before: element 0 is passed to
                // openFile as the local location and element 1 as the URL that decides the file
                // type.
                String[] paths = database.isHave(attachmentUrl);
                if (paths == null) {
                    // startDownload returns false when the same URL is already waiting in the
                    // activity's queue, so only a duplicate click shows this message.
                    if (!((NotificationActivity) mContext).startDownload(attachmentUrl)) {
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Exceptions from opening the file are only logged, so a failed open leaves
                    // the user on the page with no feedback.
                    try {
                        ((NotificationActivity) mContext).openFile(paths[0], paths[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Renders the HTML body, then appends one row per attachment to the layout. Each call adds
     * rows, and it runs once per view creation.
     */
    private void setMsg() {
        // From Android N, Html.fromHtml takes a mode flag; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            // The attachment field must be a JSON array of URL strings. If it does not parse, no
            // rows are added, but the body set above still shows.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 8 dp to pixels for the current screen; at density 2.0 this gives 16 px on
            // every side.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            for (int i = 0; i < jsonArray.length(); i++) {
                View v = getAttachmentView(jsonArray.getString(i));
                v.setLayoutParams(params);
                linearLayout.addView(v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a millisecond timestamp into a short age label. Up to 100 s gives "1m ago". 150 s
     * gives 2 plus "ms ago". 7200 s becomes 2 hours, giving "2hrs ago". 48 hours falls to the date
     * branch, so ["14","03"] shows "Mar 14". 17520 hours gives "2ys ago".
     */
    String getMessageAge(long timeStamp, String[] date) {
        String age;
        long seconds = (System.currentTimeMillis() - timeStamp) / 1000;
        if (seconds <= 100) {
            age = "1m ago";
        } else if (seconds < 60 * 60) {
            age = seconds / 60 + "ms ago";
        } else {
            // From here on, seconds holds whole hours, and 8760 is the number of hours in a
            // 365-day year.
            seconds = seconds / (3600);
            if (seconds == 1) {
                age = seconds + " hr ago";
            } else if (seconds < 24)
                age = seconds + "hrs ago";
            else if (seconds == 8760) {
                age = "1y ago";
            } else if (seconds > 8760) {
                age = seconds / 8760 + "ys ago";
            } else {
                // Used for ages from 24 hours up to just under 8760 hours; a month outside 1 to 12
                // throws.
                age = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }
        }
        return age;
    }
}
