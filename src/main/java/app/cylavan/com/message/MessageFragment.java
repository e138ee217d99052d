/*
 * Shows one message from the host activity's list, picked by the position given to newInstance.
 * onCreateView reads that message from MessageViewActivity, marks it read in the Database and
 * fills in the header. If the body is stored it renders it; if not, getInbox fetches it, saves it
 * and then renders it. setMsg shows the HTML body and adds one row per attachment URL through
 * getAttachmentView. Each row's download button hands off to the activity's startDownload or
 * openFile, and the forward button opens ForwardActivity.
 */
package app.cylavan.com.message;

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

import app.cylavan.com.Message;
import app.cylavan.com.R;
import app.cylavan.com.database.Database;
import app.cylavan.com.forward.ForwardActivity;
import app.cylavan.com.util.CommonUtils;
import app.cylavan.com.util.CustomRequest;
import app.cylavan.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MessageViewActivity, because onCreateView and the attachment click both cast
 * the host to that class.
 */
public class MessageFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    Context mContext;
    LinearLayout linearLayout;
    TextView msg;
    TextView subject, dateTime, from;
    /**
     * Index into the activity's sorted msgInbox, read from the arguments bundle in onCreate.
     */
    private int mParam1;
    private String mParam2;
    Message message;
    LayoutInflater inflater;
    /**
     * Indexed by a 1-based month number minus one in getMessageAge.
     */
    String month[]={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    ProgressBar mProgressBar;
    View fwd;

    /**
     * Values go into the arguments bundle so they survive when the framework re-creates the
     * fragment; PagerAdapter passes each list position and an empty string.
     */
    public static MessageFragment newInstance(int param1, String param2) {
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
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Kept for later callbacks (network responses, clicks) that need the activity for toasts,
        // the Database and intents.
        mContext = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved so getAttachmentView can inflate rows later, including after a network response.
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        msg = v.findViewById(R.id.message);
        subject = v.findViewById(R.id.subject);
        from = v.findViewById(R.id.from);
        dateTime = v.findViewById(R.id.dateTime);
        mProgressBar = v.findViewById(R.id.progressBar);
        // Tints the spinner with colorPrimary: before Lollipop through a DrawableCompat
        // wrap/unwrap, otherwise with an SRC_IN color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable mDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(mDrawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
        fwd = v.findViewById(R.id.fwd);
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on the message field, which is assigned further down in onCreateView
                // before any click can occur.
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = v.findViewById(R.id.layout);
        // The activity's list is sorted newest first, so mParam1 is the pager position, not a
        // message id.
        message = ((MessageViewActivity) getActivity()).getMessage(mParam1);
        Database.getDatabase(mContext).updateReadStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The date string is split on '-', and getMessageAge uses the resulting parts only for
        // messages aged between one day and one year.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means only the header is stored locally; forwarding stays unclickable
        // until getInbox succeeds and turns it back on.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else setMsg();
        // Only a flag value of exactly 1 shows the forward button; any other value removes it from
        // the layout.
        if (message.getFwdEnable() == 1) fwd.setVisibility(View.VISIBLE);
        else fwd.setVisibility(View.GONE);
        return v;
    }

    /**
     * Posts the stored credentials, device id, message id and package name to a URL built from the
     * activation code. The reply must be a JSON array whose first object holds ATTACHMENT and BDY.
     * Both values go into the in-memory message and the Database before setMsg renders them.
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
        customRequest.newStringRequest(mContext, false, CommonUtils.getMessageView(SharedPreference.getActivationCode(mContext)), input,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            mProgressBar.setVisibility(View.GONE);

                            // A reply that is not an array or lacks either key is caught below;
                            // the spinner is already hidden and forward stays unclickable.
                            JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                            Database database=Database.getDatabase(mContext);
                            message.setAttachment(jsonObject.getString("ATTACHMENT"));
                            message.setMsg(jsonObject.getString("BDY"));
                            database.updateMsgDetail(message.getId(),message.getMsg(),message.getAttachment());
                            setMsg();
                            fwd.setClickable(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Nothing is saved on failure, so the message body stays empty and the
                        // next onCreateView for this message tries the fetch again.
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Builds the row for one attachment. The title is the text after the last '/', and the icon is
     * chosen by the text after the last '.', ignoring case. Example: "files/report.PDF" gives the
     * title "report.PDF" and the type "PDF", which gets the pdf icon. A URL with no '.' uses the
     * whole URL as the type and gets the generic icon.
     */
    View getAttachmentView(final String attachmentUrl) {
        // Inflated without a parent; setMsg supplies the layout params before adding the row.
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
        } else imageView.setImageResource(R.drawable.txt_doc);

        ((View) view.findViewById(R.id.download)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Database database = Database.getDatabase(mContext);
                // A null result means the URL has no recorded download; otherwise its two entries
                // are passed to openFile as its uri and url arguments.
                String[] isHave = database.isHave(attachmentUrl);
                if (isHave == null) {
                    // startDownload returns false when the same URL is still in the activity's
                    // pending list.
                    if (!((MessageViewActivity) mContext).startDownload(attachmentUrl)) {
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
                    }
                } else {      //Download file is already there
                    try {
                        ((MessageViewActivity) mContext).openFile(isHave[0], isHave[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    private void setMsg() {
        // FROM_HTML_MODE_COMPACT needs API 24; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        }else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        try {
            // The attachment field must be a JSON array of URL strings. If parsing fails, the
            // catch skips the remaining rows, and rows added before the bad element stay.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 8dp to pixels for the screen density; at density 2.0 that is 16px. All rows
            // share this one params object.
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            layoutParams.setMargins(dp, dp, dp, dp);
            for (int i = 0; i < jsonArray.length(); i++) {
                View attachment = getAttachmentView(jsonArray.getString(i));
                attachment.setLayoutParams(layoutParams);
                linearLayout.addView(attachment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * timeStamp is in milliseconds and diff is in whole seconds. Up to 100 s gives "1m ago", and
     * 101–3599 s gives minutes, so 1500 s returns "25ms ago". From 3600 s on, diff becomes whole
     * hours: 1 gives "1 hr ago" and 5 gives "5hrs ago". Exactly 8760 hours gives "1y ago", and
     * 20000 hours gives "2ys ago". A future timestamp makes diff negative and returns "1m ago".
     */
    String getMessageAge(long timeStamp, String[] date) {
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;
        if (diff <= 100) return "1m ago";
        else if (diff < 3600) {
            return diff / 60 + "ms ago";
        } else {
            diff /= 3600;
            if (diff == 1) return "1 hr ago";
            else if (diff < 24) {
                return diff + "hrs ago";
            } else if (diff == 8760) return "1y ago";
            else if (diff > 8760) {
                return diff / 8760 + "ys ago";
            } else return month[Integer.parseInt(date[1]) - 1] + " " + date[0];
        }
    }
}
