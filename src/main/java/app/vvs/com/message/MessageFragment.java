/*
 * Shows one message from the hosting MessageViewActivity's sorted inbox, chosen by the position
 * passed to newInstance. onCreateView looks the message up, marks it read in the local Database
 * and fills the header views. If the stored body is empty, getInbox fetches it, saves it and then
 * renders it; otherwise the stored body is rendered directly. setMsg turns the HTML body into text
 * and adds one row per attachment URL, each built by getAttachmentView, whose download button
 * either opens a file already recorded in the database or asks the activity to download it. The
 * fragment must be hosted by MessageViewActivity, because it casts its activity and context to
 * that type.
 */
package app.vvs.com.message;

import android.content.Context;
import android.content.Intent;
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
  // the fragment initialization parameters
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  /**
   * Short month names, indexed by a 1-based month number minus one, used by getMessageAge.
   */
  String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

  /**
   * Position of the message in the activity's msgInbox list, read from the arguments in onCreate.
   */
  private int mParam1;
  private String mParam2;
  TextView msg;
  TextView subject;
  TextView from;
  TextView dateTime;
  ProgressBar mProgressBar;
  /**
   * The hosting activity, captured in onCreate; the download and open handlers cast it to
   * MessageViewActivity.
   */
  Context mContext;
  View fwd;
  /**
   * Taken from the activity's list in onCreateView; getInbox fills its body and attachment in
   * place, so the activity's copy changes too.
   */
  Message message;
  LinearLayout linearLayout;

  /**
   * Kept from onCreateView so getAttachmentView can inflate rows later, including after the
   * network reply arrives.
   */
  LayoutInflater inflater;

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
    // The position and string go into the arguments bundle so they survive the fragment being
    // recreated; onCreate reads them back.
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
    // Without arguments mParam1 stays 0, so the first message of the list is shown.
    if (getArguments() != null) {
      mParam1 = getArguments().getInt(ARG_PARAM1);
      mParam2 = getArguments().getString(ARG_PARAM2);
    }
    mContext = getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;
    View view = inflater.inflate(R.layout.fragment_message, container, false);
    msg = view.findViewById(R.id.message);
    subject = view.findViewById(R.id.subject);
    from = view.findViewById(R.id.from);
    dateTime = view.findViewById(R.id.dateTime);
    mProgressBar = view.findViewById(R.id.progressBar);
    // Below Lollipop the indeterminate drawable is tinted through a DrawableCompat wrapper; later
    // versions get an SRC_IN color filter directly, both using the primary color.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
      DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
      mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
    } else
      mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
    fwd = view.findViewById(R.id.fwd);
    fwd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent fwdIntent = new Intent(mContext, ForwardActivity.class);
        fwdIntent.putExtra("FWD_MSG", message.getId());
        startActivity(fwdIntent);
      }
    });
    linearLayout = view.findViewById(R.id.layout);
    // getMessage throws if the position is outside the activity's list.
    message = ((MessageViewActivity) getActivity()).getMessage(mParam1);
    // Opening the page marks the message read, just as the activity does when a page is selected.
    Database.getDatabase(mContext).updateReadStatus(message.getId());
    subject.setText(message.getSub());
    from.setText(message.getFrom());
    // Splitting on "-" gives the day at index 0 and the month at index 1, which the fallback
    // branch of getMessageAge reads.
    dateTime.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
    // An empty body means only the header is stored locally; the forward button stays unclickable
    // until getInbox has loaded and saved the body.
    if (message.getMsg().isEmpty()) {
      fwd.setClickable(false);
      getInbox();
    } else {
      setMsg();
    }
    // A fwdEnable of 1 shows the forward button; any other value hides it.
    if (message.getFwdEnable() == 1) {
      fwd.setVisibility(View.VISIBLE);
    }
    else {
      fwd.setVisibility(View.GONE);
    }
    return view;
  }

  /**
   * Posts the stored pin, device id, password, user name, message id and package name to the
   * message view URL built from the activation code. On success it parses the reply as a JSON
   * array, copies ATTACHMENT and BDY from its first object into the message, writes both to the
   * database and renders them; on a Volley error it hides the spinner and shows a toast.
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
    new CustomRequest().newStringRequest(mContext, false, CommonUtils.getMessageView(SharedPreference.getActivationCode(mContext)), input,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String responseInbox) {
            try {
              mProgressBar.setVisibility(View.GONE);
              JSONArray array = new JSONArray(responseInbox);
              // Only the first element is read; an empty array throws JSONException, which is
              // printed, leaving the spinner hidden and the forward button unclickable.
              JSONObject jsonMessage = array.getJSONObject(0);
              Database database = Database.getDatabase(mContext);
              message.setAttachment(jsonMessage.getString("ATTACHMENT"));
              message.setMsg(jsonMessage.getString("BDY"));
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
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(mContext, "Unable to load the message", Toast.LENGTH_LONG).show();
          }
        });
  }

  View getAttachmentView(final String attachmentUrl){
    View view=inflater.inflate(R.layout.attachment, null);
    TextView attach= view.findViewById(R.id.attachment_title);
    String attType=attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
    String attname=attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1);
    attach.setText(attname);
    ImageView imageView= view.findViewById(R.id.attachment_image);
    if(attType.equalsIgnoreCase("png")||attType.equalsIgnoreCase("jpg")||attType.equalsIgnoreCase("jpeg")){
      imageView.setImageResource(R.drawable.picture);
    }
    else if(attType.equalsIgnoreCase("pdf")){
      imageView.setImageResource(R.drawable.pdf);
    }
    else if(attType.equalsIgnoreCase("docx")||attType.equalsIgnoreCase("doc")){
      imageView.setImageResource(R.drawable.word);
    }
    else if(attType.equalsIgnoreCase("xlsx")||attType.equalsIgnoreCase("xls")){
      imageView.setImageResource(R.drawable.xls);
    }
    else if(attType.equalsIgnoreCase("zip")){
      imageView.setImageResource(R.drawable.zip);
    }
    else {
      imageView.setImageResource(R.drawable.txt_doc);
    }
    view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          // isHave gives a path pair for a URL already downloaded, or null. On null the activity
          // queues the URL, and false back means it is already queued; otherwise path[0] and
          // path[1] go to openFile as the local URI and the source URL.
          String path[]=Database.getDatabase(mContext).isHave(attachmentUrl);
        if(path==null) {
          if(!((MessageViewActivity) mContext).startDownload(attachmentUrl)) {
            Toast.makeText(mContext, "file already in download queue", Toast.LENGTH_LONG).show();
          }
        }
        else{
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
   * Android N and later parse in compact HTML mode; earlier versions use the single-argument
   * fromHtml.
   */
  private void setMsg(){
    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      msg.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
    else
      msg.setText(Html.fromHtml(message.getMsg()));
    // The attachment field must hold a JSON array of URL strings; if it does not parse, the
    // exception is printed and no rows are added, though the body text is already set.
    try {
      JSONArray jsonArray = new JSONArray(message.getAttachment());
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      // Converts 8 dp to pixels for the screen density, e.g. 16 px at density 2.0, and uses it as
      // the margin on all four sides; every row shares this one LayoutParams object.
      int px = (int) TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          8,
          mContext.getResources().getDisplayMetrics()
      );
      layoutParams.setMargins(px, px, px, px);
      for(int i=0;i<jsonArray.length();i++){
        View view = getAttachmentView(jsonArray.getString(i));
        view.setLayoutParams(layoutParams);
        linearLayout.addView(view);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Works in seconds since timeStamp, which is in milliseconds. Up to 100 seconds gives "1m ago";
   * below an hour it gives whole minutes, e.g. 600 s gives "10ms ago". After that it uses whole
   * hours: 1 gives "1 hr ago", 2 to 23 give "Nhrs ago", exactly 8760 gives "1y ago", and more than
   * 8760 divides by 8760, so 20000 hours gives "2ys ago".
   */
  String getMessageAge(long timeStamp, String[] date) {
    long now = System.currentTimeMillis();
    long diff = (now - timeStamp) / 1000;
    String str;
    if (diff <= 100) {
      str = "1m ago";
    } else if (diff < 60 * 60) {
      diff = diff / 60;
      str = diff + "ms ago";
    } else {
      diff = diff / (60 * 60);
      if (diff == 1) {
        str = "1 hr ago";
      } else if (diff < 24) {
        str = diff + "hrs ago";
      } else if (diff == 8760) {
        str = "1y ago";
      } else if (diff > 8760) {
        diff = diff / 8760;
        str = diff + "ys ago";
      } else {
        // This runs for 24 to 8759 hours. date[1] must be "1" to "12", or the parse or the array
        // index throws. For example, {"05","03"} gives "Mar 05".
        str = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
      }
    }
    return str;
  }
}
