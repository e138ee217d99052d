/*
 * Displays one forwarded message. onCreateView looks up the message from the host
 * ForwardMessageViewActivity by the int argument and fills in the subject, recipient and age
 * headers. It then renders the stored body at once, or fetches it with getInbox when the body is
 * empty. getInbox saves the fetched body and attachment list to the local database before calling
 * setMsg, so later views skip the request. setMsg renders the HTML body and adds one row per
 * attachment, built by getAttachmentView. The host activity must be a ForwardMessageViewActivity,
 * because several methods cast the context to it.
 */
package app.vgs.com.forward;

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

import app.vgs.com.Message;
import app.vgs.com.R;
import app.vgs.com.database.Database;
import app.vgs.com.util.CommonUtils;
import app.vgs.com.util.CustomRequest;
import app.vgs.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a single forwarded message. Use the {@link ForwardMsgViewFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public class ForwardMsgViewFragment extends Fragment {
    /**
     * The message on screen. onCreateView sets it, getInbox fills in its body and attachments, and
     * setMsg reads them.
     */
    Message message;
    TextView msg, subject, from, dateTime;
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private int mParam1;
    private String mParam2;
    LinearLayout linearLayout;

    /**
     * getMessageAge indexes this by month number minus one, so index 0 is January and index 11 is
     * December.
     */
    String month[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public ForwardMsgViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ForwardMsgViewFragment.
     */
    public static ForwardMsgViewFragment newInstance(int param1, String param2) {
        // The values go into the arguments Bundle rather than fields so that they survive when the
        // framework recreates the fragment through the empty constructor.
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
        // The context is kept for later use in network callbacks and attachment click handlers.
        // The lifecycle runs onCreate before onCreateView, so it is set before any view code uses
        // it.
        mContext = getActivity();
    }

    Context mContext;

    View rootView;

    /**
     * Looks up views inside this fragment's inflated layout, so it works only after onCreateView
     * has assigned rootView.
     */
    View findViewById(int resource) {
        return rootView.findViewById(resource);
    }

    ProgressBar mProgressBar;
    View fwd;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_forward_msg_view, container, false);
        msg = (TextView) findViewById(R.id.message);
        subject = (TextView) findViewById(R.id.subject);
        from = (TextView) findViewById(R.id.from);
        dateTime = (TextView) findViewById(R.id.dateTime);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The inflater is stored because getAttachmentView inflates attachment rows later,
        // possibly from inside the getInbox network callback.
        this.inflater = inflater;
        // Below Lollipop the indeterminate drawable is tinted through a DrawableCompat wrapper,
        // which is unwrapped afterwards. Newer versions apply a SRC_IN colour filter directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(mContext, R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
        linearLayout = (LinearLayout) findViewById(R.id.layout);
        // mParam1 is the key the activity uses to find the message to show.
        message = ((ForwardMessageViewActivity) mContext).getMessage(mParam1);
        subject.setText("Fwd: " + message.getSub());
        from.setText("You");
        ((TextView) findViewById(R.id.me)).setText("to " + message.getFwdName());
        // getDateTime is treated as epoch milliseconds. The date string is split on "-" so that
        // getMessageAge can fall back to a month and day label.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means the message has not been fetched yet, so it is requested from the
        // server. Otherwise the stored copy is rendered without a request.
        if (message.getMsg().isEmpty()) {
            getInbox();
        } else {
            setMsg();
        }


        return rootView;
    }


    public void getInbox() {

        HashMap<String, String> input = new HashMap<>();

        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        // The message id tells the server which forwarded message body to return.
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName());

        mProgressBar.setVisibility(View.VISIBLE);
        CustomRequest customRequest = new CustomRequest();

        // The endpoint is built from the activation code that LoginActivity saved from the login
        // reply's FOLDERNAME.
        customRequest.newStringRequest(mContext, false, CommonUtils.getFWDMessageView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The spinner is hidden before parsing, so it also disappears when the reply
                    // is not valid JSON.
                    mProgressBar.setVisibility(View.GONE);

                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first object in the returned array is read. Its BDY becomes the
                    // body and its ATTACHMENT becomes the attachment list.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    Database database = Database.getDatabase(mContext);
                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    // Storing the body means the next open of this message finds it non-empty and
                    // skips the request.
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

    LayoutInflater inflater;

    /**
     * Builds one attachment row: the icon is chosen by file extension, the title is the last path
     * segment, and the download button is wired to open or fetch the file.
     */
    View getAttachmentView(final String attachmentUrl) {
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        // The type is the text after the last dot. For "docs/report.PDF" the type is "PDF" and the
        // name is "report.PDF", and the case-insensitive match picks the pdf icon. With no dot,
        // lastIndexOf gives -1, so the whole URL becomes the type and the txt_doc icon is used.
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
                // The database returns the stored location as two strings for a URL it has already
                // downloaded, or null when it has none.
                String[] path = Database.getDatabase(mContext).isHave(attachmentUrl);

                if (path == null) {
                    // startDownload returning false is reported as the file already being queued.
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

    private void setMsg() {
        // From Android N onward fromHtml requires a flags argument. Compact mode is used there,
        // and older versions call the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {

            // The attachment field must be a JSON array of URL strings. If it is not, the
            // exception is logged and only the body, already set above, is shown.
            JSONArray jsonArray = new JSONArray(message.getAttachment());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 8dp margin is converted to pixels for this screen's density. One LayoutParams
            // object is shared by every row.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);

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
     * Turns a past epoch-millisecond time into a short age label; date is the split date string
     * used for older messages.
     */
    String getMessageAge(long timeStamp, String date[]) {
        String msgAge = "";
        timeStamp = System.currentTimeMillis() - timeStamp;
        timeStamp = timeStamp / 1000;//convert to seconds
        long m = 60;
        // Anything up to 100 seconds old shows as "1m ago".
        if (timeStamp <= 100) { // at most 100 sec
            msgAge = "1m ago";
        } else if (timeStamp < (3600)) { // within the last hour
            // Under an hour the label is whole minutes. For example, 600 seconds gives 600 / 60 =
            // 10.
            msgAge = (timeStamp / m) + "ms ago";
        } else {
            // From here timeStamp counts whole hours. For example, 5400 seconds is 1 hour, which
            // gives "1 hr ago".
            timeStamp = timeStamp / (3600); // hr
            if (timeStamp == 1) {
                msgAge = "1 hr ago";
            } else if (timeStamp < 24) {
                msgAge = timeStamp + "hrs ago";
            } else if (timeStamp == 8760) {
                msgAge = "1y ago";
            } else if (timeStamp > 8760) {
                msgAge = (timeStamp / 8760) + "ys ago";
            } else {
                // Between one day and one year the date is shown instead. date[1] is read as a
                // 1-based month and date[0] follows it, so {"15", "03"} gives "Mar 15".
                msgAge = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }
        }
        return msgAge;
    }
}
