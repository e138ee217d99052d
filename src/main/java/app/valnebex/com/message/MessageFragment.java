/*
 * Shows one message as a swipeable page. onCreate reads a position argument, and onCreateView
 * looks the message up in the hosting MessageViewActivity, marks it read and fills in the subject,
 * sender and age. If the stored body is empty, getInbox fetches the body and attachment list from
 * the server, saves them to the local database and then renders them through setMsg; otherwise
 * setMsg runs at once. setMsg adds one row per attachment, built by getAttachmentView, whose
 * button opens an already downloaded file or asks the activity to download it. The host must be a
 * MessageViewActivity, because it is cast to that type.
 */
package app.valnebex.com.message;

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
     * Index into the activity's sorted message list, taken from the arguments in onCreate and used
     * by onCreateView to fetch the message.
     */
    private int mParam1;
    TextView msg;
    TextView subject;
    TextView from;
    TextView dateTime;
    ProgressBar mProgressBar;
    /**
     * Set in onCreateView and then changed in place by the getInbox response before setMsg reads
     * it again.
     */
    Message message;
    LinearLayout linearLayout;
    /**
     * Kept from onCreateView so that getAttachmentView can inflate rows later, including after the
     * network response arrives.
     */
    LayoutInflater inflater;
    Context mContext;
    /**
     * Indexed by the month number minus one in getMessageAge, so "03" maps to "Mar".
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Its click handler reads message.getId(), so message must be assigned before the button can
     * be used.
     */
    View fwd;

    private String mParam2;

    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessageFragment.
     */
    public static MessageFragment newInstance(int param1, String param2) {
        // The arguments bundle is kept when the fragment is recreated; PagerAdapter passes the
        // list position as param1 and an empty string as param2.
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
        // mContext is the host activity; the later casts to MessageViewActivity rely on this.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);
        // Before Lollipop, the spinner drawable is wrapped so the compat tint applies; on newer
        // versions an SRC_IN colour filter recolours it. Either way it shows colorPrimary.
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
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = view.findViewById(R.id.layout);
        // The message has to be loaded before anything below uses it, including the forward click
        // and getInbox.
        message = ((MessageViewActivity) getActivity()).getMessage(mParam1);
        Database.getDatabase(mContext).updateReadStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // getMessageAge reads date[1] as a 1-based month and shows date[0] after it, so parts "12"
        // and "03" give "Mar 12".
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means only the header is stored locally, so forwarding is disabled until
        // getInbox loads the body and turns it back on.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else {
            setMsg();
        }
        // Only a value of 1 shows the forward button; any other value hides it.
        if (message.getFwdEnable() == 1)
            fwd.setVisibility(View.VISIBLE);
        else
            fwd.setVisibility(View.GONE);
        return view;
    }

    /**
     * Posts the stored credentials, device id, message id and package name as form fields to the
     * message-view address built from the activation code. It shows the spinner while the request
     * is in flight.
     */
    public void getInbox() {
        final HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName());
        mProgressBar.setVisibility(View.VISIBLE);
        CustomRequest customRequest = new CustomRequest();
        customRequest.newStringRequest(mContext, false, CommonUtils.getMessageView(SharedPreference.getActivationCode(mContext)), input,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The spinner is hidden before parsing, so a malformed reply also
                            // clears it. In that case the JSONException is only logged and
                            // forwarding stays disabled.
                            mProgressBar.setVisibility(View.GONE);
                            JSONArray jsonArray = new JSONArray(response);
                            // Only the first element of the reply array is read, using its
                            // ATTACHMENT and BDY fields.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            Database database = Database.getDatabase(mContext);
                            message.setAttachment(jsonObject.getString("ATTACHMENT"));
                            message.setMsg(jsonObject.getString("BDY"));
                            // The body is saved so the next visit takes the setMsg branch in
                            // onCreateView and skips the network.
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
                        // On a network error the message stays without a body and forwarding stays
                        // disabled.
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The type is the text after the last dot and the shown name is the text after the last slash.
     * For example, "a/b/report.PDF" gives the type "PDF", which matches the pdf icon regardless of
     * case, and the name "report.PDF". With no dot, the whole URL becomes the type and gets the
     * generic icon.
     */
    View getAttachmentView(final String attachmentUrl) {
        // The row is inflated without a parent, so setMsg supplies its layout params.
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        final String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        final String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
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
                String[] path;
                // isHave gives null for a URL not yet downloaded. Otherwise its two entries go to
                // openFile as the stored location and the name used for the extension.
                if ((path = Database.getDatabase(mContext).isHave(attachmentUrl)) == null) {
                    // startDownload returns false when this URL is already waiting in the queue.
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
     * Renders the HTML body and then appends a row for each attachment URL in the message's
     * attachment JSON array.
     */
    private void setMsg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the flag-taking overload is used; older versions only have the
            // single-argument form.
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        // If the attachment text does not parse as a JSON array, the body still shows and no rows
        // are added.
        try {
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 8 dp to pixels, for example 16 px at a density of 2.0.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    mContext.getResources().getDisplayMetrics());

            // One params object with equal margins is shared by every attachment row.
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
     * Works from the elapsed whole seconds since timeStamp in milliseconds, using integer
     * division. For example, 150 s gives 150/60 = 2, so "2ms ago", and 7200 s gives 2 hours, so
     * "2hrs ago". Any time up to 100 s, including a timestamp in the future, gives "1m ago".
     */
    String getMessageAge(long timeStamp, String[] date) {
        String msgAge;
        long sec = ((System.currentTimeMillis() - timeStamp) / 1000);
        if (sec <= 100)
            msgAge = "1m ago";
        else if (sec < 3600)
            msgAge = sec / 60 + "ms ago";
        else {
            // From 3600 to 7199 seconds this leaves 1, which gives the singular "1 hr ago".
            sec = sec / 3600;
            if (sec == 1)
                msgAge = "1 hr ago";
            else if (sec < 24)
                msgAge = sec + "hrs ago";
            else {
                // At 8760 hours or more the age is shown in whole multiples of 8760 hours, so
                // 17520 gives "2ys ago". Between 24 and 8759 hours the month and day from the date
                // string are shown.
                if (sec == 8760)
                    msgAge = "1y ago";
                else if (sec > 8760)
                    msgAge = sec / 8760 + "ys ago";
                else
                    msgAge = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }
        }
        return msgAge;
    }
}
