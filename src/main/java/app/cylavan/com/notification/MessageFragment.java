/*
 * Shows one notification message as a page. onCreateView takes its position from the arguments,
 * asks the host NotificationActivity for that Message, marks it read in the Database and fills the
 * header fields. When the stored body is empty, getInbox fetches the body and attachment list from
 * the server and saves them before setMsg renders them; otherwise setMsg runs at once. setMsg
 * builds a row per attachment with getAttachmentView, whose download button either opens a stored
 * copy or asks the activity to start a download. The fragment casts its activity and context to
 * NotificationActivity, so it must be hosted there.
 */
package app.cylavan.com.notification;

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

public class MessageFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Indexed by month number minus one in getMessageAge, so "03" picks "Mar".
     */
    String[] month={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    /**
     * Taken from the host's list in onCreateView and then changed by getInbox; the forward and
     * attachment handlers read it later.
     */
    Message message;
    //parent all element
    LinearLayout linearLayout;
    //Message layout elements
    TextView msg,subject,from,dateTime;
    View fwd;
    Context mContext;
    /**
     * Kept from onCreateView so getAttachmentView can inflate rows later, including after a
     * network reply.
     */
    LayoutInflater inflater;
    ProgressBar mProgressBar;
    /**
     * Position of this page in the host's sorted list; it is the only argument read back to pick
     * the message.
     */
    private int mParam1;
    private String mParam2;
    public MessageFragment() {
    }
    /**
     * Puts the position and string into the arguments Bundle so they survive the fragment being
     * recreated; onCreate reads them back.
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
        // The activity serves as the context for database, preference and network calls; later
        // casts to NotificationActivity rely on this host.
        mContext=getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        this.inflater=inflater;
        view = inflater.inflate(R.layout.fragment_message, container, false);
        msg= view.findViewById(R.id.message);
        subject= view.findViewById(R.id.subject);
        from= view.findViewById(R.id.from);
        dateTime= view.findViewById(R.id.dateTime);
        mProgressBar= view.findViewById(R.id.progressBar);
        //set color in progress lower than lollipop
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            Drawable drawable=mProgressBar.getIndeterminateDrawable();
            drawable= DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(),R.color.colorPrimary));
            mProgressBar.setIndeterminateDrawable( DrawableCompat.unwrap(drawable));
        }
        else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(),R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);
        }
        fwd=view.findViewById(R.id.fwd);
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(mContext, ForwardActivity.class);
                // Only the message id is passed to the forward screen, under "FWD_MSG1".
                intent.putExtra("FWD_MSG1",message.getId());
                startActivity( intent);
            }
        });
        linearLayout= view.findViewById(R.id.layout);
        // The host's list must already be filled and sorted, because mParam1 is an index into it.
        message=(((NotificationActivity)getActivity()).getMessage(mParam1));
        // Opening a page counts as reading it; the host also marks a message when its page is
        // selected.
        Database.getDatabase(mContext).updateReadNotifyStatus(message.getId());
        subject.setText(message.getSub());
        from.setText(message.getFrom());
        // getMessageAge reads part 1 of the split date as the month and prints part 0 after it, so
        // parts "05" and "03" show as "Mar 05".
        dateTime.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));
        // setOnClickListener above made fwd clickable, so disabling it must come after that call;
        // it stays unclickable until getInbox succeeds.
        if(message.getMsg().isEmpty()) {
            fwd.setClickable(false);
            getInbox();
        }
        else{
            setMsg();
        }
        // A fwdEnable of 1 shows the forward button; any other value hides it.
        if(message.getFwdEnable()==1)
        {
            fwd.setVisibility(View.VISIBLE);
        }
        else {
            fwd.setVisibility(View.GONE);
        }
        return view;
    }
    /**
     * Posts the stored PIN, device id, password, user name, message id and package name to the
     * notification URL built from the activation code. The reply is read as a JSON array whose
     * first object carries BDY and ATTACHMENT; both are copied into message and the database, so a
     * later view of this message skips the fetch.
     */
    public void getInbox(){
        HashMap<String,String> input=new HashMap<>();
        input.put("G_PIN",SharedPreference.getPin(mContext));
        input.put("G_DEVICE",CommonUtils.getDeviceId(mContext));
        input.put("G_PASS",SharedPreference.getPassword(mContext));
        input.put("G_USERNAME",SharedPreference.getUserName(mContext));
        input.put("G_MSGID",message.getId());
        input.put("app_name",getActivity().getPackageName());
        // Shown here and hidden at the start of both callbacks.
        mProgressBar.setVisibility(View.VISIBLE);
        new CustomRequest().newStringRequest(mContext,false, CommonUtils.getNotificationView((SharedPreference.getActivationCode(mContext))),
                input,new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                try {
                    // Hidden before parsing, so a malformed reply still clears the spinner but
                    // leaves fwd unclickable and the body blank.
                    mProgressBar.setVisibility(View.GONE);
                    JSONObject jsonObject=new JSONArray(response).getJSONObject(0);
                    Database database=Database.getDatabase(mContext);
                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    database.updateNotifyMsgDetail(message.getId(),message.getMsg(),message.getAttachment());
                    setMsg();
                    fwd.setClickable(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mProgressBar.setVisibility(View.GONE);
                // Nothing is saved on a network error, so the body stays empty and the fetch runs
                // again the next time this page's view is created.
                Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Builds one attachment row, taking the title from the text after the last "/" and the icon
     * from the text after the last ".", compared ignoring case. For ".../docs/Report.PDF" the
     * title is "Report.PDF" and the icon is pdf; a URL with no dot uses the whole URL as the type
     * and gets txt_doc.
     */
    View getAttachmentView(String attachmentUrl){
        // Inflated with no parent, so setMsg supplies the layout params before adding the row.
        View view=inflater.inflate(R.layout.attachment,null);
        TextView attach= view.findViewById(R.id.attachment_title);
        String attType=attachmentUrl.substring( attachmentUrl.lastIndexOf(".")+1);
        String attname=attachmentUrl.substring( attachmentUrl.lastIndexOf("/")+1);
        attach.setText(attname);
        ImageView imageView= view.findViewById(R.id.attachment_image);
        if(attType.equalsIgnoreCase("png") || attType.equalsIgnoreCase("jpg") || attType.equalsIgnoreCase("jpeg")){
            imageView.setImageResource(R.drawable.picture);
        }
        else if(attType.equalsIgnoreCase("pdf")){
            imageView.setImageResource(R.drawable.pdf);
        }
        else if(attType.equalsIgnoreCase("docx") || attType.equalsIgnoreCase("doc")){
            imageView.setImageResource(R.drawable.word);
        }
        else if(attType.equalsIgnoreCase("xlsx") || attType.equalsIgnoreCase("xls")){
            imageView.setImageResource(R.drawable.xls);
        }
        else if(attType.equalsIgnoreCase("zip")){
            imageView.setImageResource(R.drawable.zip);
        }
        else {
            imageView.setImageResource(R.drawable.txt_doc);
        }
        View download=view.findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null result means the database holds a finished download for this URL; its
                // two stored entries are passed to openFile.
                String[] path= Database.getDatabase(mContext).isHave(attachmentUrl);
                if(path==null){
                    // startDownload returns false while the URL is still pending, which triggers
                    // the toast.
                    if(!((NotificationActivity)mContext).startDownload(attachmentUrl))
                        Toast.makeText(mContext,"file already in download queue",Toast.LENGTH_LONG).show();
                }
                else {
                    try{((NotificationActivity)mContext).openFile(path[0],path[1]);}catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        });
        return view;
    }

    /**
     * Renders the body as HTML, in compact mode on Android N and above, then appends an attachment
     * row for each string in the attachment JSON array.
     */
    private void setMsg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            msg.setText(Html.fromHtml(message.getMsg()));
        }
        try {
            // An attachment value that is not a JSON array, such as an empty string, throws here
            // and is caught, so the body shows with no rows.
            JSONArray jsonArray=new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8dp converted to pixels for the screen density; at density 2.0 this is 16px. A
            // single params object is shared by every row.
            int margin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,mContext.getResources().getDisplayMetrics());
            params.setMargins(margin,margin,margin,margin);
            for(int i=0;i<jsonArray.length();i++){
                View view=getAttachmentView(jsonArray.getString(i));
                view.setLayoutParams(params);
                linearLayout.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * time is in seconds. For example, 100s or less, including future timestamps, gives "1m ago".
     * 150s gives "2ms ago". 3600–7199s gives "1 hr ago", and 5h gives "5hrs ago". From 24 hours up
     * to 8759 hours, the stored date is used. date[1] must be a month number 1–12; any other value
     * throws. date[0] is printed after the month name.
     */
    String getMessageAge(long timeStamp, String[] date){
        // The timestamp is in milliseconds, so dividing the difference by 1000 gives whole
        // seconds, negative for future times.
        long time=(System.currentTimeMillis()-timeStamp)/1000;
        if(time<=100)
            return "1m ago";
        if(time<3600)
            return time/60+"ms ago";
        // Integer division to whole hours, so 7200–10799s all become 2.
        time=time/3600;
        if(time==1)
            return "1 hr ago";
        if(time<24)
            return time+"hrs ago";
        // 8760 is 365 × 24 hours; for example 20000 hours gives 20000/8760 = 2, "2ys ago".
        if(time==8760)
            return "1y ago";
        if(time>8760)
            return time/8760+"ys ago";
        return month[Integer.parseInt(date[1])-1]+" "+date[0];
    }
}
