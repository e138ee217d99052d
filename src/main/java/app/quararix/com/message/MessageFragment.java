/*
 * Shows one message as a pager page: onCreateView takes the message at its position from the
 * hosting MessageViewActivity, marks it read and fills in subject, sender and a relative age. If
 * the stored body is empty, getInbox fetches body and attachment list from the server, saves them
 * through Database and then calls setMsg; otherwise setMsg runs at once. setMsg renders the HTML
 * body and adds one row per attachment URL built by getAttachmentView, whose download button
 * either opens a saved copy or asks the activity to start a download. The forward button opens
 * ForwardActivity with the message id and is shown only when forwarding is enabled.
 */
package app.quararix.com.message;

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

import app.quararix.com.Message;
import app.quararix.com.R;
import app.quararix.com.database.Database;
import app.quararix.com.forward.ForwardActivity;
import app.quararix.com.util.CommonUtils;
import app.quararix.com.util.CustomRequest;
import app.quararix.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment representing an individual Viewpager page showing message, subject, sender, date/time
 */
public class MessageFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Position of this page's message in MessageViewActivity's sorted list, read back in
     * onCreateView through getMessage.
     */
    private int mParam1;
    private String mParam2;
    /**
     * Set in onCreateView; getInbox, setMsg and the forward click all read it, so they need the
     * view to have been created first.
     */
    Message message;
    Context mContext;
    TextView subject,from,msg,dateTime;
    LinearLayout linearLayout;

    ProgressBar mProgressBar;
    /**
     * Month labels indexed 0 to 11, so getMessageAge subtracts one from the month field of the
     * date.
     */
    String[] month = { "Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec" };
    View fwd;

    /**
     * Kept from onCreateView so getAttachmentView can inflate attachment rows later, including
     * from the network callback.
     */
    LayoutInflater inflater;

    public MessageFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessageFragment.
     */
    public static MessageFragment newInstance(int param1, String param2) {
        // Values go into the arguments bundle rather than fields, so onCreate can read them back
        // if the system recreates the fragment.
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
        // Stored for requests, toasts and database calls; the download click casts it to
        // MessageViewActivity, so the fragment only works inside that activity.
        mContext=getActivity();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater=inflater;
        View fragmentView= inflater.inflate(R.layout.fragment_message, container, false);

        msg= fragmentView.findViewById(R.id.message);
        subject= fragmentView.findViewById(R.id.subject);
        from= fragmentView.findViewById(R.id.from);
        dateTime= fragmentView.findViewById(R.id.dateTime);
        mProgressBar= fragmentView.findViewById(R.id.progressBar);
        // Before Lollipop the indeterminate drawable is wrapped with DrawableCompat to tint it;
        // later versions apply a SRC_IN color filter directly. Both give the spinner the primary
        // color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapIndeterminateDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapIndeterminateDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapIndeterminateDrawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        fwd=fragmentView.findViewById(R.id.fwd);

        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,ForwardActivity.class);
                // Only the message id is passed; ForwardActivity looks up the rest itself.
                intent.putExtra("FWD_MSG",message.getId());
                startActivity(intent);
            }
        });
        linearLayout= fragmentView.findViewById(R.id.layout);
        // The cast assumes the host is MessageViewActivity; a position outside its list throws
        // from ArrayList.get.
        message=((MessageViewActivity) getActivity()).getMessage(mParam1);
        // Opening the page counts as reading it, even if the body still has to be fetched.
        Database.getDatabase(mContext).updateReadStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // The date string is split on '-' and passed as an array; getMessageAge reads index 1 as
        // the month and index 0 as the day.
        dateTime.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));
        if(message.getMsg().isEmpty())
        {
            // Forwarding is blocked until the body arrives; the success callback in getInbox turns
            // it back on, while a parse or network failure leaves it off.
            fwd.setClickable(false);
            getInbox();
        }
        else
            setMsg();

        if(message.getFwdEnable()==1)
            fwd.setVisibility(View.VISIBLE);
        else
            fwd.setVisibility(View.GONE);

        return fragmentView;
    }

    /**
     * Posts the stored PIN, device id, password, user name, this message's id and the package name
     * to the message-view URL built from the activation code. The response must be a JSON array
     * whose first object holds ATTACHMENT and BDY.
     */
    public void getInbox(){

        HashMap<String, String> input = new HashMap<String, String>();
        input.put("G_PIN", SharedPreference.getPin(mContext));
        input.put("G_DEVICE", CommonUtils.getDeviceId(mContext));
        input.put("G_PASS",SharedPreference.getPassword(mContext));
        input.put("G_USERNAME",SharedPreference.getUserName(mContext));
        input.put("G_MSGID",message.getId());
        input.put("app_name", getActivity().getPackageName());

        // Shown here and hidden first thing in both callbacks, so it disappears whether the
        // request succeeds, fails or returns bad JSON.
        mProgressBar.setVisibility(View.VISIBLE);
        new CustomRequest().newStringRequest(mContext, false, CommonUtils.getMessageView(SharedPreference.getActivationCode(mContext)), input, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    mProgressBar.setVisibility(View.GONE);
                    JSONArray jsonArray=new JSONArray(response);
                    JSONObject jsonObject=jsonArray.getJSONObject(0);
                    Database db=Database.getDatabase(mContext);
                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    // The fetched body and attachment list are written to the database so the
                    // message no longer has an empty body stored.
                    db.updateMsgDetail(message.getId(),message.getMsg(),message.getAttachment());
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
     * Builds one attachment row. The type is the text after the last '.', and the name the text
     * after the last '/'. For ".../docs/report.pdf" the type is "pdf" and the label "report.pdf";
     * a URL with no '.' yields the whole URL as type and falls to the generic icon.
     */
    View getAttachmentView(final String attachmentUrl){
        View fragmentView= inflater.inflate(R.layout.attachment, null);
        TextView attach= fragmentView.findViewById(R.id.attachment_title);
        final String attType=attachmentUrl.substring(attachmentUrl.lastIndexOf(".")+1);
        String attname=attachmentUrl.substring(attachmentUrl.lastIndexOf("/")+1);
        attach.setText(attname);
        ImageView imageView= fragmentView.findViewById(R.id.attachment_image);

        if(attType.equalsIgnoreCase(("png")) || attType.equalsIgnoreCase(("jpg")) || attType.equalsIgnoreCase(("jpeg")))
            imageView.setImageResource(R.drawable.picture);
        else if(attType.equalsIgnoreCase(("pdf")))
            imageView.setImageResource(R.drawable.pdf);
        else if(attType.equalsIgnoreCase(("docx")) || attType.equalsIgnoreCase(("doc")))
            imageView.setImageResource(R.drawable.word);
        else if(attType.equalsIgnoreCase(("xlsx")) || attType.equalsIgnoreCase(("xls")))
            imageView.setImageResource(R.drawable.xls);
        else if(attType.equalsIgnoreCase(("zip")))
            imageView.setImageResource(R.drawable.zip);
        else
            imageView.setImageResource(R.drawable.txt_doc);

        fragmentView.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isHave returns null when no local copy is recorded for this URL; otherwise
                // openFile reads path[0] as the file location and path[1] as the URL whose
                // extension selects the MIME type.
                String []path=Database.getDatabase(mContext).isHave(attachmentUrl);
                if(path==null){
                    // startDownload returns false only when this URL is already queued in the
                    // activity, which is why that case gets the queue message.
                    boolean st=((MessageViewActivity)mContext).startDownload(attachmentUrl);
                    if(!st)
                        Toast.makeText(mContext,"file already in download queue",Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        ((MessageViewActivity)mContext).openFile(path[0],path[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return  fragmentView;
    }

    /**
     * Renders the body as HTML, in compact mode on Android N and later, then adds attachment rows.
     * Each call appends rows, and the attachment field must be a JSON array of URL strings;
     * anything else, such as an empty string, throws JSONException and adds none.
     */
    private void setMsg() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            JSONArray jsonArray=new JSONArray(message.getAttachment());
            // One params object is shared by all rows: full width, height wrapped, equal margins
            // on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // 8dp converted to pixels for the current screen; at density 2.0 that is 16 px.
            int margin=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8, mContext.getResources().getDisplayMetrics());
            params.setMargins(margin,margin,margin,margin);
            for(int i=0;i<jsonArray.length();i++){
                View attachView=getAttachmentView(jsonArray.getString(i));
                attachView.setLayoutParams(params);
                linearLayout.addView(attachView);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * timeStamp is in milliseconds, and diff is converted to whole seconds. 1800s gives "30ms
     * ago", and 7200s becomes 2 hours, "2hrs ago". Ages from 24 up to 8759 hours fall through to a
     * month/day label built from date. Indexes 0 and 1 must exist, and index 1 must be 1
     * to 12.
     */
    String getMessageAge(long timeStamp, String[] date) {
        // A timestamp in the future gives a negative diff, which the first check still reports as
        // "1m ago".
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;

        // For example, 90 seconds gives "1m ago" and 600 seconds gives "10ms ago".
        if (diff <= 100)
            return "1m ago";
        if (diff < (1 * 60 * 60))
            return diff / 60 + "ms ago";
        // Whole hours from here on; 5400 seconds becomes 1 and returns "1 hr ago".
        diff = diff / (60 * 60);
        if (diff == 1)
            return "1 hr ago";
        if (diff < 24)
            return diff + "hrs ago";
        if (diff == 8760)
            return "1y ago";
        // For example, 20000 hours gives 20000 / 8760 = 2, so "2ys ago".
        if (diff > 8760)
            return (diff / 8760) + "ys ago";
        // For date {"05","03"} this gives "Mar 05"; a month outside 1 to 12 throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        return month[Integer.parseInt(date[1])-1] + " " + date[0];
    }

}
