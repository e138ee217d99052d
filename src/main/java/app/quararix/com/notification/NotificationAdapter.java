/*
 * Supplies list rows for notification messages, one per entry in the given list, recycling row
 * views through a ViewHolder kept in each view's tag. Each row shows the subject, a one-line
 * ellipsized body and a short age label. Rows whose status is 0 are bold and use the darker
 * colors.
 */
package app.quararix.com.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.quararix.com.Message;
import app.quararix.com.R;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {


    LayoutInflater inflater;
    Context mContext;
    ArrayList<Message> notificationMessage;
    String[] month = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    public NotificationAdapter(Context context, ArrayList<Message> notificationMessage) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.notificationMessage = notificationMessage;
    }

    @Override
    public int getCount() {
        return notificationMessage.size();
    }

    @Override
    public Message getItem(int i) {
        return notificationMessage.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids are not used; every row reports 0.
        return 0;
    }

    /**
     * Reads a color resource through the context's Resources.
     */
    int getColor(int colorId){
        return mContext.getResources().getColor(colorId);
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Only new rows inflate and look up their views; recycled rows reuse the holder stored in
        // the tag.
        if(view==null){
            view = inflater.inflate(R.layout.message_item,null);
            viewHolder = new ViewHolder();
            viewHolder.from = view.findViewById(R.id.from);
            viewHolder.sub = view.findViewById(R.id.subject);
            viewHolder.time = view.findViewById(R.id.dateTime);
            view.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder)view.getTag();
        }
        Message message = getItem(i);
        // The view with id from shows the subject, and the subject view shows the body.
        viewHolder.from.setText(message.getSub());
        viewHolder.sub.setText(message.getMsg());
        viewHolder.sub.setSingleLine();
        viewHolder.sub.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.time.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));
        // Status 0 rows get a bold title and the txt_clr colors; any other status gets normal
        // weight and txt_clr2.
        if(message.getStatus()==0){
            viewHolder.from.setTypeface(null, Typeface.BOLD);
            viewHolder.sub.setTextColor(getColor(R.color.txt_clr));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr1));
        }
        else{
            viewHolder.from.setTypeface(null, Typeface.NORMAL);
            viewHolder.sub.setTextColor(getColor(R.color.txt_clr2));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr2));
        }
        return view;
    }

    class ViewHolder{
        TextView from;
        TextView sub;
        TextView time;
     }

    /**
     * Produces the same labels as MessageFragment.getMessageAge: up to 100 seconds gives "1m ago",
     * under an hour gives minutes, under a day gives hours, and older messages use the month
     * abbreviation for date[1] followed by date[0], apart from the 8760-hour checks.
     */
    String getMessageAge(long timeStamp,String[] date) {
        String time = "";
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;

        if (diff <= 100) {
            time = "1m ago";
        } else if (diff < 3600) {
            time = (diff / 60) + "ms ago";
        } else if (diff / 3600 == 1) {
            time = "1 hr ago";
        } else if ((diff / 3600) < 24) {
            time = diff / 3600 + "hrs ago";
        } else if (diff / 3600 == 8760) {
            time = "1y ago";
        } else if (diff / 3600 > 8760) {
            time = diff / 3600 / 8760 + "ys ago";
        } else {
            time = month[Integer.parseInt(date[1])-1]+" "+date[0];
        }
        return time;
    }

}
