/*
 * Shows one message as a pager page. The page index from its arguments picks a Message from the
 * host MessageViewActivity, which is marked read and has its header fields filled at once. If the
 * stored body is empty, getInbox posts the saved credentials and message id to the server, saves
 * the returned body and attachment list in the Database, then calls setMsg; otherwise setMsg runs
 * directly. setMsg renders the HTML body and adds one row per attachment URL, each row either
 * opening a recorded local copy or asking the activity to download it.
 */
package app.dorviza.com.message;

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

public class MessageFragment extends Fragment {

    /**
     * Bundle key for the page index, read back in onCreate into mParam1.
     */
    private static final String ARG_PARAM1 = "param1";

    private static final String ARG_PARAM2 = "param2";

    TextView dateTime, from, subject, msg;
    ProgressBar mProgressBar;
    View fwd;
    /**
     * Position of this page's message in the host activity's list, resolved through getMessage in
     * onCreateView.
     */
    private int mParam1;
    private String mParam2;
    LinearLayout linearLayout;
    Context mContext;
    LayoutInflater inflater;
    /**
     * Set in onCreateView and shared by the click listeners and network callbacks, which fill in
     * its body and attachments before setMsg reads them.
     */
    Message message;
    /**
     * Indexed by a 1-based month number minus one in getMessageAge.
     */
    String month[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public MessageFragment() {
        // Required empty public constructor
    }


    /**
     * Keeps the values in the argument Bundle, so they are still there when the framework
     * recreates the fragment from its arguments.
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
        // Cached host context, used for the Database, toasts, preference reads and the cast in the
        // download click handler.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because getAttachmentView inflates rows after this method has returned.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);
        // Before Lollipop the indeterminate drawable is wrapped and tinted with the primary
        // colour; from Lollipop on a colour filter does the same.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = mProgressBar.getIndeterminateDrawable();
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
        fwd = view.findViewById(R.id.fwd);

        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = view.findViewById(R.id.layout);

        // Assumes the host is MessageViewActivity; any other host fails this cast.
        message = ((MessageViewActivity) getActivity()).getMessage(mParam1);

        // Marks the message read as soon as its view is built, which also covers the first page
        // shown, where the activity's page listener is not called.
        Database.getDatabase(mContext).updateReadStatus(message.getId());

        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // getDate is split on '-' and getMessageAge reads element 1 as the month and element 0 as
        // the day, e.g. "05-03" gives {"05","03"} and, for ages of 24 to 8759 hours, "Mar 05".
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means only the header is stored locally; forwarding stays unclickable
        // until getInbox has loaded and saved the body.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else {
            setMsg();
        }
        // The forward control is shown only when getFwdEnable returns 1.
        if (message.getFwdEnable() == 1) {
            fwd.setVisibility(View.VISIBLE);
        } else {
            fwd.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Fetches the body and attachment list for the current message using the stored credentials.
     * After a failed request the progress bar is hidden and a message shown; forwarding stays
     * unclickable.
     */
    public void getInbox() {
        // Every request field is a string; app_name carries the package name of the host activity.
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName());
        mProgressBar.setVisibility(View.VISIBLE);
        // The request URL is built from the stored activation code.
        new CustomRequest().newStringRequest(mContext, false, CommonUtils.getMessageView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    mProgressBar.setVisibility(View.GONE);
                    // Expects a JSON array whose first object has ATTACHMENT, a JSON array of URLs
                    // as text that setMsg parses, and BDY, the HTML body.
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    Database database = Database.getDatabase(mContext);
                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    // Once saved, the body is no longer empty, so the next opening of this message
                    // skips the request.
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

    /**
     * Builds one attachment row. The text after the last '/' is the title and the text after the
     * last '.' picks the icon, ignoring case: "files/Report.PDF" gives the title "Report.PDF" and
     * the PDF icon. A URL with no '.' uses the whole string as its type and gets the default icon.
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
            public void onClick(View v) {
                // isHave gives null when no local copy is recorded; otherwise its two entries go
                // to openFile as the local URI and the source URL.
                String[] path = Database.getDatabase(mContext).isHave(attachmentUrl);
                if (path == null) {
                    // startDownload returns false when the same URL is already pending, so the
                    // user is told instead of the download being queued twice.
                    if (!((MessageViewActivity) mContext).startDownload(attachmentUrl))
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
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
     * Renders the HTML body, then appends one row to linearLayout for each URL in the attachment
     * JSON array.
     */
    private void setMsg() {

        // FROM_HTML_MODE_COMPACT exists only from Android N; older versions use the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));

        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            // One LayoutParams instance is shared by every attachment row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 8dp converted to pixels for the current screen, e.g. 16 px at a density factor of 2.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            layoutParams.setMargins(px, px, px, px);

            View view;
            for (int i = 0; i < jsonArray.length(); i++) {
                view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(layoutParams);
                linearLayout.addView(view);
            }

        } catch (JSONException e) {
            // An attachment value that is not a JSON array adds no rows, but the body text is
            // already set.
            e.printStackTrace();
        }
    }

    /**
     * timeStamp is in milliseconds, like currentTimeMillis, and the difference is cut to whole
     * seconds. A future timestamp gives a negative difference and so "1m ago".
     */
    String getMessageAge(long timeStamp, String[] date) {
        long diff = System.currentTimeMillis() - timeStamp;
        diff = diff / 1000;
        String s = null;
        if (diff <= 100) {
            s = "1m ago";
        } else if (diff < 3600) {
            // From 101 to 3599 seconds the age is given in whole minutes, e.g. 600 seconds gives
            // "10ms ago".
            s = diff / 60 + "ms ago";
        } else {
            // From here diff is in whole hours, e.g. 5 gives "5hrs ago". At 8760 and above the
            // count is divided by 8760.
            diff = diff / 3600;
            if (diff == 1) {
                s = "1 hr ago";
            } else if (diff < 24) {
                s = diff + "hrs ago";
            } else if (diff == 8760) {
                s = "1y ago";
            } else if (diff > 8760) {
                s = diff / 8760 + "ys ago";
            } else {
                // Hours from 24 to 8759 show the month and date[0], e.g. {"05","03"} gives "Mar
                // 05".
                s = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }
        }
        return s;
    }
}
