/*
 * Shows one forwarded message inside its host activity. onCreateView takes the message at the
 * index given in the arguments from ForwardMessageViewActivity and fills in the subject, recipient
 * and relative age. If the body is empty it fetches the body and attachments from the server,
 * saves them in Database and then renders them; otherwise it renders straight away. setMsg renders
 * the HTML body and adds one row per attachment, built by getAttachmentView. Each row's download
 * button either opens a file already recorded in Database or asks the activity to download it.
 */
package app.dorviza.com.forward;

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

import app.dorviza.com.Message;
import app.dorviza.com.R;
import app.dorviza.com.database.Database;
import app.dorviza.com.util.CommonUtils;
import app.dorviza.com.util.CustomRequest;
import app.dorviza.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardMsgViewFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back,
     * so both sides must use the same constants.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    View rootView, fwd;
    Context mContext;
    ProgressBar mProgressBar;
    TextView from, dateTime, msg, subject;
    /**
     * Index of the message in the host activity, passed to getMessage in onCreateView.
     */
    private int mParam1;
    private String mParam2;

    /**
     * Indexed by month number minus one in getMessageAge, so a month part of "03" maps to "Mar".
     */
    String[] month = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
            "Nov", "Dec"};

    /**
     * Loaded in onCreateView before getInbox or setMsg run; getInbox fills in its body and
     * attachment in place.
     */
    Message message;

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
        // onCreate runs before onCreateView, so mContext is set by the time it is cast to
        // ForwardMessageViewActivity; any other host activity throws ClassCastException there.
        mContext = getActivity();
    }

    /**
     * Looks up views in rootView, so it only works after the inflate call at the top of
     * onCreateView.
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
        // Kept for getAttachmentView, which can run later from the network callback in getInbox.
        this.inflater = inflater;
        // Below Lollipop the indeterminate drawable is wrapped so DrawableCompat can tint it and
        // is then unwrapped; on newer versions a SRC_IN color filter gives the same colorPrimary
        // tint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(mContext, R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            int color = ContextCompat.getColor(mContext, R.color.colorPrimary);
            mProgressBar.getIndeterminateDrawable().setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);

        }

        linearLayout = (LinearLayout) findViewById(R.id.layout);
        message = ((ForwardMessageViewActivity) mContext).getMessage(mParam1);
        subject.setText("Fwd: " + message.getSub());
        from.setText("You");

        TextView me = (TextView) findViewById(R.id.me);
        me.setText("to " + message.getFwdName());
        // The date string is split on "-"; getMessageAge uses part 1 as a month number and part 0
        // as the text after the month name.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means the details were never fetched; once getInbox stores them in
        // Database, later views skip the network.
        if (message.getMsg().isEmpty()) {
            getInbox();
        } else setMsg();
        return rootView;
    }

    /**
     * Sends the stored credentials, device id and message id; the progress bar stays visible until
     * one of the two callbacks hides it.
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

        new CustomRequest().newStringRequest(mContext, false,
                CommonUtils.getFWDMessageView(SharedPreference.getActivationCode(mContext)),
                input, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            mProgressBar.setVisibility(View.GONE);
                            JSONArray jsonArray = new JSONArray(response);
                            // Only the first element of the returned array is used. A missing
                            // ATTACHMENT or BDY key throws JSONException, which is caught, so
                            // nothing is saved or rendered, though the progress bar is already
                            // hidden.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            Database db = Database.getDatabase(mContext);
                            message.setAttachment(jsonObject.getString("ATTACHMENT"));
                            message.setMsg(jsonObject.getString("BDY"));
                            // Saved before rendering, so the next open finds a non-empty body and
                            // calls setMsg directly.
                            db.updateFwdMsgDetail(message.getId(), message.getMsg(), message.getAttachment());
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

    View getAttachmentView(String attachmentUrl) {
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") ||
                attType.equalsIgnoreCase("jpeg")) {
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
                // isHave returns null when no download is recorded; otherwise path[0] and path[1]
                // are handed to openFile.
                String[] path = database.isHave(attachmentUrl);

                if (path == null) {
                    // A false return from startDownload is reported as the file already being
                    // queued.
                    if (!((ForwardMessageViewActivity) mContext).startDownload(attachmentUrl)) {
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
                    }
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

    LinearLayout linearLayout;
    LayoutInflater inflater;

    private void setMsg() {
        // FROM_HTML_MODE_COMPACT needs API 24, so older devices fall back to the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_COMPACT is only available from API 24
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        try {
            // The attachment value must be a JSON array of URL strings. If it cannot be parsed,
            // the catch leaves the body shown and adds no rows.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 8dp to pixels, for example 16px at density 2.0. One LayoutParams instance
            // is shared by every attachment row.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    mContext.getResources().getDisplayMetrics());
            layoutParams.setMargins(margin, margin, margin, margin);
            for (int i = 0; i < jsonArray.length(); i++) {
                View view = getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(layoutParams);
                // Rows are appended and linearLayout is never cleared, so each call adds another
                // full set.
                linearLayout.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a timestamp in milliseconds into a short label, falling back to month and day once it
     * is a day or more old.
     */
    String getMessageAge(long dateTime, String date[]) {
        String time;
        dateTime = System.currentTimeMillis() - dateTime;
        long diff = dateTime / 1000;
        // Elapsed seconds up to 100 give "1m ago"; from 101 to 3599 the value is whole minutes, so
        // 600 seconds gives "10ms ago".
        if (diff <= 100)
            time = "1m ago";
        else if (diff < 3600) {
            diff = diff / 60;
            time = diff + "ms ago";
        } else {
            // In whole hours, 7200 seconds gives "2hrs ago". Exactly 8760 gives "1y ago", and
            // above that it divides by 8760, so 17520 gives "2ys ago" and 9000 gives "1ys ago".
            diff = diff / 3600;
            if (diff == 1)
                time = "1 hr ago";
            else if (diff < 24)
                time = "" + diff + "hrs ago";
            else if (diff == 8760)
                time = "1y ago";
            else if (diff > 8760) {
                diff = diff / 8760;
                time = diff + "ys ago";
            } else time = month[Integer.parseInt(date[1]) - 1] + " " + date[0];

        }
        return time;
    }
}
