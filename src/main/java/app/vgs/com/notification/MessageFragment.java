/*
 * Shows one notification message as a pager page. It looks up the message by its position in the
 * hosting NotificationActivity, marks it read, and fills in the subject, sender and a relative
 * age. When the stored body is empty, it posts a request with the saved credentials, stores the
 * returned body and attachment list, and then renders them; otherwise it renders straight from the
 * stored message. Each attachment URL becomes a row whose tap either opens a file already recorded
 * in the database or asks the activity to download it. The forward button passes the message id to
 * ForwardActivity and stays unclickable while the body is loading.
 */
package app.vgs.com.notification;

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

import app.vgs.com.Message;
import app.vgs.com.R;
import app.vgs.com.database.Database;
import app.vgs.com.forward.ForwardActivity;
import app.vgs.com.util.CommonUtils;
import app.vgs.com.util.CustomRequest;
import app.vgs.com.util.SharedPreference;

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
     * Short month names indexed by month number minus one, used when a message is between one day
     * and one year old.
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    TextView msg;
    TextView subject;
    TextView from;
    TextView dateTime;
    View fwd;
    Context mContext;
    LinearLayout linearLayout;
    LayoutInflater inflater;
    Message message;
    /**
     * Position of the message in the activity's list, read from the arguments; it stays 0 when no
     * arguments were set.
     */
    private int mParam1;
    private String mParam2;
    ProgressBar mProgressBar;

    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * The position must be a valid index into the hosting activity's message list, because
     * onCreateView fetches the message with it.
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
        // Kept for later callbacks; getAttachmentView and the download click cast it to
        // NotificationActivity, so the fragment must be hosted by that activity.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved so getAttachmentView can inflate attachment rows after this method returns,
        // including when the network reply arrives later.
        this.inflater = inflater;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);
        mProgressBar = view.findViewById(R.id.progressBar);
        /*Tint progress bar*/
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
                // Only the message id is passed, under the FWD_MSG1 key.
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG1", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = view.findViewById(R.id.layout);
        // The cast means this fragment only works inside NotificationActivity; the position comes
        // from newInstance.
        message = ((NotificationActivity) getActivity()).getMessage(mParam1);
        // The message is marked read whenever this view is created, whether or not its page is the
        // one on screen.
        Database.getDatabase(mContext).updateReadNotifyStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The age text uses the millisecond timestamp for recent messages and the dash-split date
        // string for older ones.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means the detail has not been fetched yet, so forward is disabled until
        // getInbox stores it; a stored body is rendered at once.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else {
            setMsg();
        }
        // Visibility is set separately from clickability, so a visible forward button can still do
        // nothing while the body loads.
        if (message.getFwdEnable() == 1) {
            fwd.setVisibility(View.VISIBLE);

        } else {
            fwd.setVisibility(View.GONE);

        }
        return view;
    }

    /**
     * Posts the stored credentials, device id and message id. On success, the body and attachment
     * list are saved to the database, so the next time this message is shown the body is non-empty
     * and no request is made. On an error the spinner is hidden and a message shown, and
     * forward stays unclickable.
     */
    public void getInbox() {
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName());
        // The spinner stays visible until one of the two listeners hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        // The URL is built from the stored activation code. The listeners run after this method
        // returns, so they act on whatever message, spinner and forward view this fragment holds
        // at that time.
        new CustomRequest().newStringRequest(mContext, false, CommonUtils.getNotificationView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONArray jsonArray;
                        try {
                            // The spinner is hidden before parsing, so a reply that fails to parse
                            // still clears it; in that case nothing is stored, no body is shown
                            // and forward stays unclickable.
                            mProgressBar.setVisibility(View.GONE);
                            jsonArray = new JSONArray(response);
                            // Only the first object of the array is read. An empty array, or a
                            // missing BDY or ATTACHMENT key, throws JSONException and is handled
                            // as above.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            Database database = Database.getDatabase(mContext);
                            message.setAttachment(jsonObject.getString("ATTACHMENT"));
                            message.setMsg(jsonObject.getString("BDY"));
                            // Saving before rendering means reopening this message skips the
                            // request, because its body is no longer empty.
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
                }
        );
    }

    /**
     * Builds one attachment row. The text after the last slash becomes the title, and the text
     * after the last dot chooses the icon, compared without case. For a URL ending in
     * /docs/Report.PDF, the title is Report.PDF and the pdf icon is used. A URL with no dot uses
     * the whole string as the type, so it gets the generic document icon, as does any extension
     * not listed.
     */
    View getAttachmentView(final String attachmentUrl) {
        // Inflated with no parent; setMsg sets its layout params before adding it.
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")) {
            imageView.setImageResource(R.drawable.picture);
        } else {
            if (attType.equalsIgnoreCase("pdf")) {
                imageView.setImageResource(R.drawable.pdf);
            } else {
                if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                    imageView.setImageResource(R.drawable.word);
                } else {
                    if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                        imageView.setImageResource(R.drawable.xls);
                    } else {
                        if (attType.equalsIgnoreCase("zip")) {
                            imageView.setImageResource(R.drawable.zip);
                        } else {
                            imageView.setImageResource(R.drawable.txt_doc);
                        }
                    }
                }
            }

        }

        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isHave gives null when no local copy is recorded; otherwise its first two
                // entries go to openFile as the local uri and the URL.
                String[] path = Database.getDatabase(mContext).isHave(attachmentUrl);
                if (path == null) {
                    // startDownload returns false when the same URL is already queued, so a second
                    // tap shows the toast instead of starting a second download.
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
     * Renders the body as HTML, in compact mode from Android N, and then appends one row per URL
     * in the attachment JSON array. It runs from onCreateView or after getInbox stores the reply,
     * and it adds rows to the layout each time it runs.
     */
    private void setMsg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        else
            msg.setText(Html.fromHtml(message.getMsg()));

                try {
                    // An attachment value that is not a JSON array throws here, which leaves the
                    // body shown with no attachment rows.
                    JSONArray jsonArray = new JSONArray(message.getAttachment());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Converts 8 dp to pixels for the row margins; at density 2.0 this gives 16
                    // px, and the cast drops any fraction.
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
     * Age is whole seconds since the timestamp, which is taken as milliseconds. Up to 100 seconds,
     * including a negative age from a timestamp ahead of the clock, gives the fixed one-minute
     * text; up to 3599 seconds gives whole minutes, so 150 s gives 2. From one hour on, the age is
     * cut to whole hours: 3600 to 7199 s is the singular form, 7200 s gives 2, and 23 is the last
     * hour count.
     */
    String getMessageAge(long timeStamp, String[] date) {
        long currentTime = System.currentTimeMillis();
        long age = (currentTime - timeStamp) / 1000;
        String messageAge;
        if (age <= 100) {
            messageAge = "1m ago";
        } else if (age < 3600) {
            messageAge = (age / 60) + "ms ago";
        } else {
            age = (age / (3600));
            if (age == 1) {
                messageAge = "1 hr ago";
            } else {
                if (age < 24) {
                    messageAge = "" + age + "hrs ago";
                } else {
                    // Exactly 8760 hours shows "1y ago". Above that, the count is age / 8760, for
                    // example 17520h gives 2.
                    if (age == 8760) {
                        messageAge = "1y ago";
                    } else {
                        if (age > 8760) {
                            messageAge = "" + (age / 8760) + "ys ago";
                        } else {
                            // Between 24 and 8759 hours shows the month and day from the split
                            // date. A month outside 1–12 or a non-numeric month throws.
                            messageAge = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
                        }
                    }
                }
            }
        }
        return messageAge;
    }

}
