/*
 * Shows one message inside the pager of MessageViewActivity, which must host this fragment because
 * the message is fetched from it by the position passed in the arguments. When the view is built,
 * the message is marked read and its header fields are filled in. The body is drawn from the
 * stored copy when one exists; otherwise it is fetched from the server, saved to the database and
 * then drawn. Each attachment URL becomes a row with a type icon and a download button, and the
 * host activity either downloads the file or opens a copy already recorded in the database.
 */
package app.dordelia.com.message;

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
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Month abbreviations, indexed by month number minus one in getMessageAge, so "1" maps to
     * index 0, "Jan".
     */
    String[] month = {
            "Jan",
            "Feb",
            "Mar",
            "Apr",
            "May",
            "Jun",
            "Jul",
            "Aug",
            "Sep",
            "Oct",
            "Nov",
            "Dec"
    };
    TextView msg, subject, from, dateTime;
    View fwd;
    LinearLayout linearLayout;
    Context mContext;
    LayoutInflater inflater;
    Message message;
    ProgressBar mProgressBar;
    /**
     * Position of this message in the host activity's list, read back from the arguments in
     * onCreate.
     */
    private int mParam1;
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
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Keeping the values in the arguments bundle, not in fields, lets the framework restore
        // them when it recreates the fragment through the empty constructor.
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

        // The host activity serves as the context for database, request and toast calls, and it is
        // cast to MessageViewActivity for downloads and file opening.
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
        // Before Lollipop the spinner drawable is tinted through a DrawableCompat wrapper and then
        // unwrapped. From Lollipop on, a SRC_IN color filter recolors it directly; both paths give
        // it the primary color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.colorPrimary),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        fwd = view.findViewById(R.id.fwd);
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The forward screen receives only the message id under the "FWD_MSG" extra.
                Intent intent = new Intent(mContext, ForwardActivity.class);
                intent.putExtra("FWD_MSG", message.getId());
                startActivity(intent);
            }
        });
        linearLayout = view.findViewById(R.id.layout);
        // The message object is shared with the activity's list, so setMsg and setAttachment in
        // getInbox also update the entry the activity holds.
        message = ((MessageViewActivity) getActivity()).getMessage(mParam1);
        Database db = Database.getDatabase(mContext);
        // Opening a page marks its message read, as onPageSelected in the activity does.
        db.updateReadStatus(message.getId());

        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The stored date string is split on "-", and getMessageAge uses its first two parts when
        // the message is older than a day.
        dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // An empty body means only the header is stored locally. Forwarding is disabled until
        // getInbox has fetched and saved the body.
        if (message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        } else {
            setMsg();
        }
        // The forward control is shown only when the flag equals exactly 1; any other value hides
        // it.
        if (message.getFwdEnable() == 1)
            fwd.setVisibility(View.VISIBLE);
        else
            fwd.setVisibility(View.GONE);

        return view;
    }

    /**
     * Posts the stored credentials, device id and message id to the endpoint built from the
     * activation code. The spinner is shown here and hidden when the answer or an error comes.
     */
    public void getInbox() {
        // The request body carries the stored pin, password and user name, the device id, the
        // message id and the app package name.
        HashMap<String, String> input = new HashMap<>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS", SharedPreference.getPassword(mContext));
        input.put("G_USERNAME", SharedPreference.getUserName(mContext));
        input.put("G_MSGID", message.getId());
        input.put("app_name", getActivity().getPackageName());
        mProgressBar.setVisibility(View.VISIBLE);
        // The endpoint is derived from the stored activation code. The listener parses the answer,
        // and the error listener only hides the spinner and shows a toast.
        new CustomRequest().newStringRequest(mContext, false,
                CommonUtils.getMessageView(SharedPreference.getActivationCode(mContext)), input,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            mProgressBar.setVisibility(View.GONE);
                            // The answer must be a JSON array whose first object holds
                            // "ATTACHMENT" and "BDY". If parsing fails, the spinner is already
                            // hidden and forwarding stays disabled.
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            Database database = Database.getDatabase(mContext);
                            message.setAttachment(jsonObject.getString("ATTACHMENT"));
                            message.setMsg(jsonObject.getString("BDY"));
                            // Saving the body and attachments means the next opening takes the
                            // setMsg path in onCreateView with no request.
                            database.updateMsgDetail(message.getId(), message.getMsg(), message.getAttachment());
                            setMsg();
                            fwd.setClickable(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    View getAttachmentView(final String attachmentUrl) {
        // The view is inflated without a parent; setMsg gives it layout params before adding it to
        // the layout.
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        // The extension is the text after the last dot. With no dot, lastIndexOf gives -1, so the
        // whole URL becomes the type and the generic icon is used.
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        // The shown name is the text after the last slash, e.g. "a/b/report.pdf" gives
        // "report.pdf".
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);
        ImageView imageView = view.findViewById(R.id.attachment_image);
        // Extensions are compared case-insensitively, so "JPG" and "jpg" get the same picture
        // icon.
        if (attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg")
                || attType.equalsIgnoreCase("jpeg")) {
            imageView.setImageResource(R.drawable.picture);
        } else if (attType.equalsIgnoreCase("pdf")) {
            imageView.setImageResource(R.drawable.pdf);
        } else if (attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")) {
            imageView.setImageResource(R.drawable.word);
        } else if (attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")) {
            imageView.setImageResource(R.drawable.xls);
        } else if (attType.equalsIgnoreCase("zip")) {
            imageView.setImageResource(R.drawable.zip);
        } else
            imageView.setImageResource(R.drawable.txt_doc);
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database returns a two-element path for a file already downloaded, or null
                // when none is recorded.
                String[] path = Database.getDatabase(mContext).isHave(attachmentUrl);
                if (path == null) {
                    // startDownload returns false when the URL is already queued, and the toast
                    // reports that.
                    if (!((MessageViewActivity) mContext).startDownload(attachmentUrl))
                        Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
                } else {
                    // The stored pair is passed to openFile as the local URI and the URL, whose
                    // extension picks the MIME type.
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

    private void setMsg() {
        // From Android N on, the body is parsed in compact HTML mode; older versions use the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        else
            msg.setText(Html.fromHtml(message.getMsg()));
        try {
            // The attachment field must be a JSON array of URL strings. If it is not valid JSON,
            // the exception is caught and no attachment rows are added.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 8 dp to pixels for the current screen; at a density of 2.0 this gives 16 px
            // on each side.
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    mContext.getResources().getDisplayMetrics());
            lparams.setMargins(pixel, pixel, pixel, pixel);
            // One row is added per array entry in array order. An empty array adds nothing.
            for (int i = 0; i < jsonArray.length(); i++) {
                View attachView = getAttachmentView(jsonArray.getString(i));
                attachView.setLayoutParams(lparams);
                linearLayout.addView(attachView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a short age label from the message timestamp in milliseconds. It falls back to month
     * and day-part text taken from the split date string.
     */
    String getMessageAge(long timeStamp, String[] date) {
        String text = "";
        // The age is turned into whole seconds; e.g. a timestamp 5000 ms old gives 5.
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;
        // Anything up to 100 seconds old, including a timestamp in the future, gets the fixed "1m
        // ago" label.
        if (diff > 100) {
            if (diff < 60 * 60) {
                // Between 101 and 3599 seconds the count is whole minutes, e.g. 1500 s gives "25ms
                // ago".
                text = diff / 60 + "ms ago";
            } else {
                // From 3600 s on the value becomes whole hours, so 3600 to 7199 s all give 1.
                diff = diff / (60 * 60);
                if (diff == 1) {
                    text = "1 hr ago";
                } else if (diff < 24) {
                    text = diff + "hrs ago";
                } else if (diff == 8760) {
                    text = "1y ago";
                } else if (diff > 8760) {
                    text = diff / 8760 + "ys ago";
                } else {
                    // Between 24 and 8759 hours the label is the month name and the first date
                    // part. date[1] must be "1" to "12", otherwise parseInt or the array index
                    // throws.
                    text = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
                }
            }
        } else {
            text = "1m ago";
        }
        return text;
    }
}
