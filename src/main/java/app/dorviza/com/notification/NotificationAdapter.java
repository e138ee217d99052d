/*
 * Binds notification messages to list rows, showing each one's subject, a one-line ellipsized body
 * and a relative age. Rows are drawn with bold text and darker colors while a message's status is
 * 0, and in normal style otherwise. Rows are recycled through a ViewHolder stored as the view's
 * tag, and ages come from getMessageAge, which applies the same thresholds as MessageFragment's.
 */
package app.dorviza.com.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.dorviza.com.Message;
import app.dorviza.com.R;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {

    String[] month = {"Jan", "Feb" , "Mar" , "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov" , "Dec"};
    LayoutInflater inflater;
    Context mContext;

    ArrayList<Message> notificationMessage;

    public NotificationAdapter(Context context, ArrayList<Message> notificationMessage) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        // Keeps the caller's list itself, so changes to it appear after notifyDataSetChanged.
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
        // Every row reports id 0.
        return 0;
    }

    int getColor(int id)
    {
        return  mContext.getResources().getColor(id);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and its three text views are cached in a ViewHolder tag; a
        // recycled row reuses the cached holder.
        if(view == null){
            view = inflater.inflate(R.layout.message_item,null);
            holder = new ViewHolder();
            holder.from = view.findViewById(R.id.from);
            holder.sub = view.findViewById(R.id.subject);
            holder.time = view.findViewById(R.id.dateTime);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        Message message = getItem(i);
        // The view named from shows the subject, and the view named sub shows the body.
        holder.from.setText(message.getSub());
        holder.sub.setText(message.getMsg());
        holder.sub.setSingleLine();
        holder.sub.setEllipsize(TextUtils.TruncateAt.END);
        holder.time.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // Both branches set every style, so a recycled row never keeps the previous message's bold
        // text or colors.
        if(message.getStatus() == 0 ){
            holder.from.setTypeface(null, Typeface.BOLD);
            holder.sub.setTextColor(getColor(R.color.txt_clr));
            holder.time.setTextColor(getColor(R.color.txt_clr1));
        }
        else {
            holder.from.setTypeface(null, Typeface.NORMAL);
            holder.sub.setTextColor(getColor(R.color.txt_clr2));
            holder.time.setTextColor(getColor(R.color.txt_clr2));
        }
        return view;
    }

    class ViewHolder{
        TextView from;
        TextView sub;
        TextView time;
    }

    /**
     * Same rules as MessageFragment.getMessageAge. Up to 100 seconds gives "1m ago", and 1000 s
     * gives 1000/60 = 16, so "16ms ago". From 3600 s the value becomes hours, and 24 to 8759 hours
     * use the month from date[1] and the day text from date[0].
     */
    String getMessageAge(long timeStamp, String date[]){

        String age = "";
        timeStamp = (System.currentTimeMillis() - timeStamp)/1000;
        if(timeStamp <= 100)
            age = "1m ago";
        else if(timeStamp < 3600)
            age = timeStamp/60 + "ms ago";
        else if((timeStamp = timeStamp/3600) == 1)
            age = "1 hr ago";
        else if(timeStamp < 24)
            age = timeStamp + "hrs ago";
        else if(timeStamp == 8760)
            age = "1y ago";
        else if (timeStamp > 8760)
            age = timeStamp / 8760 + "ys ago";
        else
            age = month[Integer.parseInt(date[1])-1] + " " + date[0];
        return age;
    }
}
