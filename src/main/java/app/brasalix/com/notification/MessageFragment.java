/*
 * Shows one notification message as a pager page. It takes its list position from the arguments,
 * reads the message from the hosting NotificationActivity's list, marks it read in the database
 * and fills the subject, sender and age labels. When the stored body is empty it fetches the body
 * and attachment list from the server, saves both to the database and then renders them; otherwise
 * it renders the stored copy at once. Rendering turns the body HTML into text and adds one row per
 * attachment URL, whose button either opens a file the database already knows or asks the activity
 * to download it. The fragment must be hosted by NotificationActivity, since it casts its activity
 * and context to that type.
 */
package app.brasalix.com.notification;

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

public class MessageFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Month labels indexed by month number minus one, so a month part of "03" picks "Mar".
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * Position of this page's message in the activity's sorted list, set through newInstance and
     * read back in onCreate.
     */
    private int mParam1;
    private String mParam2;

    ProgressBar mProgressBar;
    Context mContext;
    View fwd;

    /**
     * Kept from onCreateView so getAttachmentView can inflate rows later, including from inside
     * the network callback.
     */
    LayoutInflater inflater;
    LinearLayout linearLayout;

    TextView subject;
    TextView msg;
    TextView from;
    TextView dateTime;
    /**
     * The same object as the activity's list entry, so the body and attachment set after a fetch
     * are visible through the activity's list too.
     */
    Message message;

    /**
     * Packs the list position into the arguments bundle, which the framework restores when it
     * re-creates the fragment.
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
        // Kept as the activity itself; the download and open calls later cast it to
        // NotificationActivity.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);
        // Tints the spinner with the primary colour: before Lollipop through a wrapped compat
        // drawable, from Lollipop on with an SRC_IN colour filter on the drawable itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        fwd = view.findViewById(R.id.fwd);
        // The listener reads message only when clicked, after it has been assigned below, and
        // passes its id to the forward screen.
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG1", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = view.findViewById(R.id.layout);
        // Reads the message by position from the host's list, so the activity must have loaded and
        // sorted msgInbox before pages are built. The read flag is set when the view is built; a
        // ViewPager also builds neighbouring pages ahead of time, so those are marked here as
        // well.
        message = ((NotificationActivity) getActivity()).getMessage(mParam1);
        Database.getDatabase(mContext).updateReadNotifyStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The date string is split on '-' for the month form that getMessageAge uses between one
        // day and one year.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means only the header is stored locally; forwarding stays unclickable
        // until a successful fetch restores it.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else
            setMsg();
        // Visibility comes only from the stored fwdEnable flag, 1 meaning shown; clickability is
        // handled separately above.
        if (message.getFwdEnable() == 1)
            fwd.setVisibility(View.VISIBLE);
        else
            fwd.setVisibility(View.GONE);
        return view;
    }

    /**
     * Posts the saved credentials, device id, message id and package name to the notification
     * endpoint built from the activation code, showing the spinner while the request runs.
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
        CustomRequest customRequest = new CustomRequest();
        customRequest.newStringRequest(mContext, false, CommonUtils.getNotificationView
                (SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    mProgressBar.setVisibility(View.GONE);
                    // The reply is read as a JSON array whose first object holds ATTACHMENT and
                    // BDY; a malformed reply lands in the catch, leaving the page without a body
                    // and forwarding unclickable.
                    JSONArray array = new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    Database database = Database.getDatabase(mContext);
                    message.setAttachment(object.getString("ATTACHMENT"));
                    message.setMsg(object.getString("BDY"));
                    // Saving before rendering means the next opening of this message finds a
                    // non-empty body and makes no request.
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
     * Builds one attachment row from a URL. The type is the text after the last '.', the title the
     * text after the last '/', so ".../files/report.PDF" shows "report.PDF" with the pdf icon
     * because matching ignores case; any type not listed gets the text icon. The row is inflated
     * without a parent, so the caller sets its layout params.
     */
    View getAttachmentView(String attachmentUrl) {
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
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
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database lookup picks the action: null means not downloaded yet, so the
                // activity is asked to queue it, and false from startDownload means the same URL
                // is already pending. Otherwise path holds the local URI first and the URL second,
                // the order openFile expects.
                String[] path = Database.getDatabase(mContext).isHave(attachmentUrl);
                if (path == null) {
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
     * Renders the body as HTML, in compact mode from Android N on, then adds attachment rows. The
     * attachment field must be a JSON array of URL strings; if it is not, the catch leaves the
     * body shown with no rows.
     */
    private void setMsg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        else
            msg.setText(Html.fromHtml(message.getMsg()));
        try {
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every row shares one params object with an 8dp margin on each side; at a display
            // density of 2.0 that is 16px.
            final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            params.setMargins(px, px, px, px);

            for (int i = 0; i < jsonArray.length(); i++) {
                View view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);
                linearLayout.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elapsed time is in whole seconds. Up to 100s, and any future timestamp, shows "1m ago".
     * Below one hour the seconds are divided by 60, so 600s gives "10ms ago". After that the value
     * is in hours: 3600 to 7199s gives "1 hr ago" and 7200s gives "2hrs ago". From 24 to 8759
     * hours the month and day are shown. 20000 hours gives "2ys ago".
     */
    String getMessageAge(long timeStamp, String[] date) {
        String time = "";
        long dif = (System.currentTimeMillis() - timeStamp) / 1000;
        if (dif <= 100) {
            time = "1m ago";
        } else if (dif < (60 * 60)) {
            time = (dif / 60) + "ms ago";
        } else {
            // From here dif counts whole hours. The month branch needs date[1] to be a month
            // number from 1 to 12 and shows date[0] after the name, so {"05","03"} gives "Mar 05".
            dif = dif / 3600;
            // 8760 hours are counted as one year
            if (dif == 1)
                time = "1 hr ago";
            else if (dif < 24)
                time = dif + "hrs ago";
            else if (dif == 8760)
                time = "1y ago";
            else if (dif > 8760)
                time = (dif / 8760) + "ys ago";
            else
                time = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
        }
        return time;
    }
}
