/*
 * Shows one notification message inside a swipeable pager. The fragment reads its list position
 * from its arguments, asks the hosting NotificationActivity for the Message at that position,
 * marks it read in the local Database and fills in subject, sender and age. When the stored body
 * is empty it fetches the body and attachment list from the server with CustomRequest, saves them
 * back to the Database and then renders them; otherwise it renders at once. Rendering turns the
 * HTML body into styled text and adds one row per attachment URL, whose download button hands off
 * to the activity to download or open the file. The host must be a NotificationActivity, because
 * both the message lookup and the download calls cast to it.
 */
package app.dordelia.com.notification;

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

import app.dordelia.com.Message;
import app.dordelia.com.R;
import app.dordelia.com.database.Database;
import app.dordelia.com.forward.ForwardActivity;
import app.dordelia.com.util.CommonUtils;
import app.dordelia.com.util.CustomRequest;
import app.dordelia.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Position of this message in the activity's sorted list, used as the index for getMessage.
     */
    private int mParam1;
    private String mParam2;

    Context mContext;
    TextView msg, subject, from, dateTime;
    LayoutInflater inflater;
    LinearLayout linearLayout;
    View fwd;
    ProgressBar mProgressBar;

    /**
     * Short month names indexed by a 1-based month number minus one; only getMessageAge uses them,
     * for messages older than a day.
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * The Message shown here; it is set in onCreateView and filled in later by getInbox when the
     * body has to be fetched.
     */
    Message message;

    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * The position goes in a Bundle rather than a field so the framework can rebuild the fragment
     * with the same position after it is destroyed and recreated.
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
        // Kept as the Context for database, preference and Toast calls, and cast to
        // NotificationActivity in the download handler.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflater is kept because getAttachmentView inflates rows later, possibly after a
        // network reply.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        msg = view.findViewById(R.id.message);
        subject = view.findViewById(R.id.subject);
        from = view.findViewById(R.id.from);
        dateTime = view.findViewById(R.id.dateTime);

        mProgressBar = view.findViewById(R.id.progressBar);
        // Tints the spinner with the primary colour: older releases go through a DrawableCompat
        // wrapper that is unwrapped back into the bar, and newer ones take a SRC_IN colour filter
        // on the drawable itself.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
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
                // Only the message id travels to the forward screen, under the key FWD_MSG1.
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG1", message.getId());
                startActivity(intent);
            }
        });

        linearLayout = view.findViewById(R.id.layout);
        // Looks up the message by position in the activity's list; the position must lie within
        // that list or get throws.
        message = ((NotificationActivity) getActivity()).getMessage(mParam1);
        // Opening the message marks it read; the pager's page-change listener does the same for
        // each newly selected page.
        Database.getDatabase(mContext).updateReadNotifyStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());

        // Age label from the timestamp plus the date string split on "-"; its second part is read
        // as the month when the message is over a day old.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means the details are not fetched yet, so forwarding stays blocked until
        // getInbox stores the body and makes the button clickable again.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else {
            setMsg();
        }

        // A FwdEnable of exactly 1 shows the forward button; any other value hides it.
        if (message.getFwdEnable() == 1)
            fwd.setVisibility(View.VISIBLE);
        else
            fwd.setVisibility(View.GONE);
        return view;
    }

    /**
     * Posts the saved PIN, device id, password, user name, this message id and the package name to
     * a URL built from the activation code; the progress bar shows until a reply or an error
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
        new CustomRequest().newStringRequest(mContext, false, CommonUtils.getNotificationView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    mProgressBar.setVisibility(View.GONE);
                    // The reply is read as a JSON array whose first object carries ATTACHMENT and
                    // BDY; an empty array or a missing key jumps to the catch, which leaves the
                    // forward button unclickable.
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    Database database = Database.getDatabase(mContext);
                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    // Caches body and attachments in the database so later openings skip the
                    // request, then renders them.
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
                // On a network error the body stays empty and the forward button stays
                // unclickable.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
            }
        });
    }


    View getAttachmentView(final String attachmentUrl) {
        // Inflated with a null parent because setMsg applies its own LinearLayout params before
        // adding the row.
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
            } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
                imageView.setImageResource(R.drawable.word);
            } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
                imageView.setImageResource(R.drawable.xls);
            } else if (attType.equalsIgnoreCase("zip")) {
                imageView.setImageResource(R.drawable.zip);
            } else {
                imageView.setImageResource(R.drawable.txt_doc);
            }
        }
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String path[];
                Database database = Database.getDatabase(mContext);
                // isHave returns an array whose first two entries are handed to openFile when this
                // URL was downloaded before, or null when it was not, which decides between
                // downloading and opening.
                path = database.isHave(attachmentUrl);

                if (path == null) {
                    // startDownload returns false only when the same URL is already waiting in the
                    // activity's download list.
                    if (!((NotificationActivity) mContext).startDownload(attachmentUrl))
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
                } else {
                    // Opening a saved file passes the stored local URI and the attachment URL,
                    // whose extension picks the MIME type.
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
     * Renders the body as HTML, then adds a row per attachment; rows are appended to linearLayout,
     * so each call adds a fresh set.
     */
    private void setMsg() {

        // From API 24 fromHtml takes mode flags; older releases use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            // The attachment field must be a JSON array of URL strings; otherwise the catch logs
            // it and the body is still shown, without attachments.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8dp converted to pixels for the screen density, for example 16px at density 2.0; one
            // params object is shared by every row.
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
     * Turns elapsed seconds into a short label. Traces: 50 s gives "1m ago", as does any future
     * timestamp, since diff is then negative; 1800 s gives 30 and "30ms ago"; 3600 to 7199 s give
     * "1 hr ago"; 7200 s gives 2 and "2hrs ago"; 48 hours gives the month name plus date[0], so
     * {"14","7"} becomes "Jul 14"; 20000 hours gives 20000/8760 = 2 and "2ys ago". 8760 hours is
     * 365 days.
     */
    String getMessageAge(long timeStamp, String[] date) {
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;

        String res;
        if (diff <= 100) {
            res = "1m ago";
        } else if (diff < 3600) {
            res = (diff / 60) + "ms ago";
        } else {
            diff = diff / 3600;
            if (diff == 1) {
                res = "1 hr ago";
            } else if (diff < 24) {
                res = diff + "hrs ago";
            } else if (diff == 8760) {
                res = "1y ago";
            } else if (diff > 8760) {
                res = (diff / 8760) + "ys ago";
            } else {
                // date[1] must parse to a number from 1 to 12, otherwise parseInt or the array
                // index throws.
                res = month[(Integer.parseInt(date[1]) - 1)] + " " + date[0];
            }
        }
        return res;
    }
}
