/*
 * Shows one forwarded message inside a fragment hosted by ForwardMessageViewActivity, which
 * supplies the Message for the value given to newInstance and handles downloads and file opening.
 * onCreateView fills the subject, recipient and age header, then renders the stored body at once
 * or, when the body is empty, fetches body and attachment list from the server, saves them to the
 * local Database and renders them. Rendering turns the body from HTML into text and adds one
 * attachment row per entry of the attachment JSON array. onCreate must run first so that mContext
 * is set, and onCreateView must store the inflater before any attachment row is built.
 */
package app.brasalix.com.forward;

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

import app.brasalix.com.Message;
import app.brasalix.com.R;
import app.brasalix.com.database.Database;
import app.brasalix.com.util.CommonUtils;
import app.brasalix.com.util.CustomRequest;
import app.brasalix.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ForwardMsgViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ForwardMsgViewFragment extends Fragment {
    TextView subject, from, dateTime, msg;
    LinearLayout linearLayout;
    /**
     * Value from the arguments bundle, passed to the host activity's getMessage to choose the
     * message shown.
     */
    private int mParam1;
    private String mParam2;
    Context mContext;
    Message message;
    View rootView, fwd;
    /**
     * Indexed by month number minus one, so "1" maps to "Jan" and "12" to "Dec".
     */
    String month[] = {"Jan","Feb","Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    LayoutInflater inflater;
    ProgressBar mProgressBar;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static ForwardMsgViewFragment newInstance(int param1, String param2) {
        ForwardMsgViewFragment fragment = new ForwardMsgViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ForwardMsgViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        mContext=getActivity();
    }

    /**
     * Looks up views inside rootView, so it only works after onCreateView has inflated the layout.
     */
    View findViewById(int resource){
        return rootView.findViewById(resource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView= inflater.inflate(R.layout.fragment_forward_msg_view, container, false);
        msg= (TextView) findViewById(R.id.message);
        subject= (TextView) findViewById(R.id.subject);
        from= (TextView) findViewById(R.id.from);
        dateTime= (TextView) findViewById(R.id.dateTime);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.inflater = inflater;

        // Tints the spinner with colorPrimary; before Lollipop the drawable is wrapped, tinted and
        // unwrapped through DrawableCompat, otherwise an SRC_IN color filter is set directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // lower than lollipop
            Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(mContext, R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            // lollipop and up
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext,
                            R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);
        }

        linearLayout= (LinearLayout) findViewById(R.id.layout);
        // The cast means this fragment only works inside ForwardMessageViewActivity, since
        // mContext is the hosting activity.
        message= ((ForwardMessageViewActivity)mContext).getMessage(mParam1);

        subject.setText("Fwd: "+message.getSub());
        from.setText("You");
        ((TextView)findViewById(R.id.me)).setText("to "
                +message.getFwdName());
        // The date is split on "-"; getMessageAge uses element 1 as a month number and element 0
        // as the text beside it, and only for ages between a day and a year.
        String s[] = message.getDate().split("-");
        dateTime.setText(getMessageAge(message.getDateTime(),s));
        // An empty body means the message has not been fetched yet; once getInbox saves it, later
        // views take the setMsg branch without a request.
        if(message.getMsg().isEmpty()){
            getInbox();
        }else{
            setMsg();
        }
        return rootView;
    }

    /**
     * Posts the stored pin, password, username, device id, the message id and the package name to
     * a URL built from the activation code that LoginActivity saved.
     */
    public void getInbox() {
        HashMap<String, String> hashMap= new HashMap<>();
        hashMap.put("G_PIN", SharedPreference.getPin(mContext));
        hashMap.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        hashMap.put("G_PASS", SharedPreference.getPassword(mContext));
        hashMap.put("G_USERNAME", SharedPreference.getUserName(mContext));
        hashMap.put("G_MSGID", message.getId());
        hashMap.put("app_name", getActivity().getPackageName());


        mProgressBar.setVisibility(View.VISIBLE);
        new CustomRequest().newStringRequest(mContext, false,
                CommonUtils.getFWDMessageView(SharedPreference.getActivationCode(mContext)), hashMap,
                 new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Hidden before parsing so the spinner goes away even when the
                            // response is not valid JSON.
                            mProgressBar.setVisibility(View.GONE);
                            // The response must be a JSON array whose first object holds "BDY" and
                            // "ATTACHMENT"; a parse failure is only logged, leaving the body text
                            // empty and no attachment rows.
                            JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                            Database database = Database.getDatabase(mContext);
                            message.setAttachment(jsonObject.getString("ATTACHMENT"));
                            message.setMsg(jsonObject.getString("BDY"));
                            // Persisting body and attachments lets the next open render from the
                            // cached message instead of asking the server again.
                            database.updateFwdMsgDetail(message.getId(),message.getMsg(),
                                    message.getAttachment());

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
     * Builds one attachment row: the text after the last "." picks the icon and the text after the
     * last "/" is the title, so "files/report.PDF" gives title "report.PDF" and,
     * case-insensitively, the pdf icon; without any "." the whole string is the type and the
     * txt_doc icon is used.
     */
    View getAttachmentView(final String attachmentUrl){
        // Inflated without a parent, so the row has no layout params until setMsg assigns them.
        View view = inflater.inflate(R.layout.attachment, null);
        TextView attach = view.findViewById(R.id.attachment_title);
        String attType = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
        String attname = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
        attach.setText(attname);

        ImageView icon = view.findViewById(R.id.attachment_image);
        if(attType.equalsIgnoreCase("png")||attType.equalsIgnoreCase("jpg")||attType.equalsIgnoreCase("jpeg")){
            icon.setImageResource(R.drawable.picture);
        }else if(attType.equalsIgnoreCase("pdf")){
            icon.setImageResource(R.drawable.pdf);
        }else if(attType.equalsIgnoreCase("docx")||attType.equalsIgnoreCase("doc")){
            icon.setImageResource(R.drawable.word);
        }else if(attType.equalsIgnoreCase("xlsx")||attType.equalsIgnoreCase("xls")){
            icon.setImageResource(R.drawable.xls);
        }else if(attType.equalsIgnoreCase("zip")){
            icon.setImageResource(R.drawable.zip);
        }else{
            icon.setImageResource(R.drawable.txt_doc);
        }

        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result means the file is not downloaded yet and a download is started;
                // otherwise the two returned strings are passed to openFile, and a false result
                // from startDownload is reported as already queued.
                String[] path = Database.getDatabase(mContext).isHave(attachmentUrl);
                if (path == null) {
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

    /**
     * The body text is set before the attachment list is parsed, so a malformed attachment string
     * still leaves the message readable.
     */
    private void setMsg(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        try {
            // The attachment field must be a JSON array of URL strings; each entry becomes one row
            // appended to linearLayout.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 8dp to pixels for the current screen, for example 16px at density 2.0; the
            // same params object is shared by every row.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);

            for(int i=0; i<jsonArray.length(); i++){
                View view=getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);
                linearLayout.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns the age in whole seconds into a label; for a message two hours old sec is 7200, which
     * becomes 2 after division by 3600 and yields "2hrs ago".
     */
    String getMessageAge(long timeInMillis, String date[]) {
        long sec = (System.currentTimeMillis() - timeInMillis) / 1000;
        String s;
        if (sec <= 100) {
            s = "1m ago";
        } else if (sec < 3600) {
            s = (sec / 60)+"ms ago";
        } else {
            // From here sec counts hours; 8760 is 365 times 24, so an age of 17520 hours gives
            // "2ys ago".
            sec=sec/3600;
            if(sec==1) {
                s = "1 hr ago";
            }else if(sec<24){
                s=sec+"hrs ago";
            }else if(sec==8760){
                s="1y ago";
            }else if(sec>8760){
                s=(sec/8760)+"ys ago";
            }else{
                // Ages from 24 hours up to just under 8760 hours use the date parts, so date[1]
                // "3" and date[0] "14" give "Mar 14".
                s = month[Integer.parseInt(date[1])-1] + " " + date[0];
            }
        }
        return s;
    }

}
