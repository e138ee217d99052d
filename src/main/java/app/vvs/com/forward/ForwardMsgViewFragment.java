/*
 * Shows one forwarded message, taken by index from the hosting ForwardMessageViewActivity, with
 * its subject, recipient, age, HTML body and one row per attachment. onCreate reads the index from
 * the arguments set by newInstance, and onCreateView fills the header. It then either renders the
 * body at once or, when the cached body is empty, fetches it with getInbox. getInbox writes the
 * fetched body and attachment list to the Message and the Database before calling setMsg. setMsg
 * builds attachment rows through getAttachmentView, whose download button opens a file the
 * Database already knows or asks the activity to download it.
 */
package app.vvs.com.forward;

import android.content.Context;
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

public class ForwardMsgViewFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    TextView subject;
    TextView from;
    TextView dateTime;
    /**
     * Month abbreviations indexed 0 to 11; getMessageAge subtracts 1 from a 1-based month number
     * to pick one.
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    TextView msg;
    Context mContext;
    View rootView;
    /**
     * Index of the message in the hosting activity, passed to getMessage in onCreateView.
     */
    private int mParam1;
    private String mParam2;
    /**
     * Container that receives one attachment row per entry in setMsg.
     */
    LinearLayout linearLayout;
    View fwd;
    Message message;
    /**
     * Inflater kept from onCreateView so getAttachmentView can inflate rows later, including after
     * the network reply arrives.
     */
    LayoutInflater inflater;
    ProgressBar mProgressBar;

    /**
     * Packs the message index and a string into the arguments Bundle, which the framework keeps
     * across fragment re-creation, so onCreate can read them back.
     */
    public static ForwardMsgViewFragment newInstance(int param1, String param2) {
        ForwardMsgViewFragment fragment = new ForwardMsgViewFragment();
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
        // The hosting activity serves as the Context below and is cast to
        // ForwardMessageViewActivity, so this fragment only works inside that activity.
        mContext = getActivity();
    }

    /**
     * Only usable after onCreateView has assigned rootView.
     */
    View findViewById(int resource) {
        return rootView.findViewById(resource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_forward_msg_view, container, false);
        msg = (TextView) findViewById(R.id.message);
        subject = (TextView) findViewById(R.id.subject);
        from = (TextView) findViewById(R.id.from);
        dateTime = (TextView) findViewById(R.id.dateTime);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.inflater = inflater;
        // Below Lollipop the indeterminate drawable is wrapped so the support tint applies, then
        // unwrapped and set back; newer versions tint it in place with an SRC_IN filter, which
        // keeps the drawable's shape and swaps its colour to colorPrimary.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final Drawable drawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(mContext, R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(mContext, R.color.colorPrimary),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        linearLayout = (LinearLayout) findViewById(R.id.layout);

        message = ((ForwardMessageViewActivity) mContext).getMessage((int) mParam1);
        subject.setText("Fwd: " + message.getSub());
        from.setText("You");
        ((TextView) findViewById(R.id.me)).setText("to " + message.getFwdName());
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means the full message has not been fetched yet, so it is loaded from the
        // server; otherwise the stored body and attachments are shown directly.
        if (message.getMsg().isEmpty()) {
            getInbox();
        } else {
            setMsg();
        }
        return rootView;
    }

    /**
     * Sends the stored PIN, device id, password, username, message id and package name to a URL
     * built from the activation code, with the progress bar visible until a reply or error
     * arrives.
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
        new CustomRequest().newStringRequest(mContext, false, CommonUtils.getFWDMessageView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The bar is hidden before parsing, so a reply that is not a JSON array, or
                    // lacks ATTACHMENT or BDY, leaves the body empty with only a stack trace
                    // printed.
                    mProgressBar.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    Database database = Database.getDatabase(mContext);
                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    // Persisted before rendering, so the fetched body and attachment list are
                    // stored under the message id.
                    database.updateFwdMsgDetail(message.getId(), message.getMsg(), message.getAttachment());
                    setMsg();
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
     * Type and title are cut after the URL's last dot and last slash. A URL ending in report.PDF
     * gives type PDF and title report.PDF, and equalsIgnoreCase picks the pdf icon; a URL with no
     * dot uses the whole string as the type and falls through to the generic text icon.
     */
    View getAttachmentView(final String attachmentUrl) {
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        if (attType.equalsIgnoreCase("png")
                || attType.equalsIgnoreCase("jpg")
                || attType.equalsIgnoreCase("jpeg")) {
            imageView.setImageResource(R.drawable.picture);
        } else if (attType.equalsIgnoreCase("pdf")) {
            imageView.setImageResource(R.drawable.pdf);
        } else if (attType.equalsIgnoreCase("docx")
                || attType.equalsIgnoreCase("doc")) {
            imageView.setImageResource(R.drawable.word);
        } else if (attType.equalsIgnoreCase("xlsx")
                || attType.equalsIgnoreCase("xls")) {
            imageView.setImageResource(R.drawable.xls);
        } else if (attType.equalsIgnoreCase("zip")) {
            imageView.setImageResource(R.drawable.zip);
        } else {
            imageView.setImageResource(R.drawable.txt_doc);
        }
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Database db = Database.getDatabase(mContext);
                // isHave returns null when the URL has no local record; otherwise its two entries
                // are passed to openFile.
                String[] path = db.isHave(attachmentUrl);
                if (path == null) {
                    // startDownload returning false is taken to mean the URL is already queued.
                    if (!((ForwardMessageViewActivity) mContext).startDownload(attachmentUrl))
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        ((ForwardMessageViewActivity) mContext).openFile(path[0], path[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    private void setMsg() {
        // FROM_HTML_MODE_COMPACT exists only from Android N; older versions use the one-argument
        // fromHtml.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        try {
            // The attachment field is read as a JSON array of URL strings; if it cannot be parsed
            // no rows are added, but the body set above stays visible.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 8 dp converted to pixels for the screen density, used as the margin on every side;
            // one LayoutParams object is shared by all rows.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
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
     * timeStamp is in milliseconds, matching currentTimeMillis, and diff starts out in seconds.
     */
    String getMessageAge(long timeStamp, String[] date) {
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;
        // Up to 100 seconds, including future timestamps that give a negative diff, reads as 1m
        // ago; below an hour whole minutes are shown, so 150 seconds gives 2ms ago.
        if (diff <= 100) {
            return "1m ago";
        } else if (diff < 3600) {
            return (diff / 60) + "ms ago";
        } else if ((diff /= 3600) == 1) {
            return "1 hr ago";
        } else if (diff < 24) {
            return diff + "hrs ago";
        } else if (diff == 8760) {
            return ("1y ago");
        } else if (diff > 8760) {
            return ((diff / 8760) + "ys ago");
        } else {
            // From one day to under a year the date is shown instead: date[1] is read as a month
            // number 1 to 12 and date[0] follows it, so parts 15 and 03 give Mar 15; a non-numeric
            // or out-of-range month throws.
            return month[Integer.parseInt(date[1]) - 1] + " " + date[0];
        }

    }
}
