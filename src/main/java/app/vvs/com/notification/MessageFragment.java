/*
 * Shows one notification message inside the pager of NotificationActivity. The host hands it a
 * list index, and the fragment reads that Message from the host's list, marks it read in the
 * database and fills in subject, sender and age. When the stored body is empty, it fetches the
 * body and attachment list from the server, saves both to the database and only then renders them;
 * otherwise it renders them at once. Each attachment URL becomes a row whose button either opens a
 * file already recorded in the database or asks the host activity to download it.
 */
package app.vvs.com.notification;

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

import app.vvs.com.Message;
import app.vvs.com.R;
import app.vvs.com.database.Database;
import app.vvs.com.forward.ForwardActivity;
import app.vvs.com.util.CommonUtils;
import app.vvs.com.util.CustomRequest;
import app.vvs.com.util.SharedPreference;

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
    /**
     * Index into the host's sorted msgInbox list, read from the arguments in onCreate; getMessage
     * indexes the list directly, so it must be below the list size.
     */
    private int mParam1;
    Context mContext;
    TextView subject, from, dateTime, msg;
    private String mParam2;
    LayoutInflater inflater;
    LinearLayout linearLayout;
    /**
     * Set in onCreateView and updated in place by getInbox, so the forward and download handlers
     * see the body and attachments once they load.
     */
    Message message;
    /**
     * Indexed by month number minus one in getMessageAge.
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    ProgressBar mProgressBar;
    View fwd;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessageFragment.
     */
    public static MessageFragment newInstance(int param1, String param2) {
        // The index travels in the arguments bundle rather than a constructor, so onCreate can
        // read it again when the system recreates the fragment.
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
        // Without arguments mParam1 stays 0, so the fragment shows the first message in the host's
        // list.
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // mContext is the host activity; the download click handler later casts it to
        // NotificationActivity.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that getAttachmentView can inflate attachment rows later, including after
        // getInbox's response arrives.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);
        // Both branches colour the spinner with colorPrimary: older versions tint a wrapped compat
        // drawable, and newer ones apply an SRC_IN colour filter.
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

                // Only the message id is passed to ForwardActivity, under the "FWD_MSG1" extra.
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG1", message.getId());
                startActivity(intent);


            }
        });
        linearLayout = view.findViewById(R.id.layout);
        // The cast requires the host to be NotificationActivity, and the index picks the same
        // position in the host's newest-first list that the pager page has.
        message = ((NotificationActivity) getActivity()).getMessage(mParam1);
        // The message is marked read as soon as its view is built, which also covers the page the
        // pager opens on.
        Database.getDatabase(mContext).updateReadNotifyStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The date field is split on '-', and getMessageAge reads these parts only for ages from
        // 24 hours up to a year.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));


        // An empty body means the message has not been fetched yet. setClickable(false) must come
        // after setOnClickListener, because setting a listener makes the view clickable again; the
        // response re-enables it.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else {
            setMsg();
        }

        // Visibility depends only on the flag, not on whether the body has loaded.
        if (message.getFwdEnable()==1) {
            fwd.setVisibility(View.VISIBLE);
        }
        else {
            fwd.setVisibility(View.GONE);
        }
        return view;
    }

    public void getInbox() {

        // The request body holds the stored credentials, the device id, this message's id and the
        // package name.
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName());
        mProgressBar.setVisibility(View.VISIBLE);
        // On an error the progress bar is hidden and a message shown; the forward button keeps its
        // state.
        new CustomRequest().newStringRequest(mContext, false, CommonUtils.getNotificationView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    mProgressBar.setVisibility(View.GONE);
                    // The response must be a JSON array whose first object has BDY and ATTACHMENT.
                    // An empty array or a missing key throws JSONException, which is caught below
                    // and leaves the spinner hidden, the body empty and forward unclickable.
                    JSONArray msgJSONArray = new JSONArray(response);
                    JSONObject object = msgJSONArray.getJSONObject(0);
                    Database database = Database.getDatabase(mContext);
                    message.setAttachment(object.getString("ATTACHMENT"));
                    message.setMsg(object.getString("BDY"));
                    // The body is saved to the database so that later views of this message can
                    // take the non-empty branch in onCreateView instead of fetching it again.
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

    /**
     * The name and type are cut from the URL. For example, ".../files/report.PDF" gives the name
     * "report.PDF" and the type "PDF", which matches pdf regardless of case. A URL with no dot
     * makes lastIndexOf return -1, so the whole URL becomes the type and gets the generic icon.
     */
    View getAttachmentView(final String attachmentUrl) {
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = (TextView) view
                .findViewById(R.id.attachment_title);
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

                Database database = Database.getDatabase(mContext);
                // isHave returns null when no download is recorded for this URL; otherwise the
                // stored pair is handed to openFile.
                String[] path = database.isHave(attachmentUrl);
                if (path == null) {
                    // A false result from startDownload means this URL is already queued in the
                    // current activity.
                    if (!((NotificationActivity) mContext).startDownload(attachmentUrl)) {
                        Toast.makeText(mContext, "file already in download queue",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Any failure while opening is only logged; openFile shows its own messages
                    // for the cases it handles.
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


    private void setMsg() {

        // From Android N, fromHtml takes an explicit mode; COMPACT separates block elements with
        // single line breaks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            // The attachment string must be a JSON array of URL strings. Anything else throws and
            // is logged, so only the body is shown; an empty array adds no rows.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 8dp to pixels; for example, a density of 2.0 gives 16 px on every side. One
            // params object is shared by all rows.
            int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics()));
            params.setMargins(margin, margin, margin, margin);
            // Rows are appended to linearLayout in array order.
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
     * Formats the age using integer division. Up to 100 s shows "1m ago". 150 s gives 150/60 = 2,
     * shown as "2ms ago". 7200 s gives 2 hours, shown as "2hrs ago". From 24 hours up to 8759
     * hours it shows the month abbreviation and date[0], so date is only read on that path. A
     * timestamp in the future gives a negative value and falls into the first branch.
     */
    String getMessageAge(long timeStamp, String[] date) {
        String agoStr = "";
        // The age is in whole seconds and is negative when the timestamp is later than now.
        long seconds = (System.currentTimeMillis() - timeStamp) / 1000;
        if (seconds <= 100) {
            agoStr = "1m ago";
        } else if (seconds < 60 * 60) {
            agoStr = seconds / 60 + "ms ago";
        } else {
            // Whole hours: 5400 s gives 1 and so "1 hr ago", and every value from 3600 to 7199 s
            // gives 1.
            seconds = seconds / 60 / 60;
            if (seconds == 1) {
                agoStr = "1 hr ago";
            } else if (seconds < 24) {
                agoStr = seconds + "hrs ago";
            } else if (seconds == 8760) {
                agoStr = "1y ago";
            } else if (seconds > 8760) {
                agoStr = seconds / 8760 + "ys ago";
            } else {
                // date[1] is parsed as a month from 1 to 12, so "3" gives "Mar". A non-numeric
                // part throws NumberFormatException and a value outside 1 to 12 throws an index
                // exception; neither is caught here.
                agoStr = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }

        }

        return agoStr;
    }
}
