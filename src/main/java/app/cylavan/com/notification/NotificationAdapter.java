/*
 * Supplies rows for a list of notification messages: each row shows the subject, a one-line body
 * preview and an age string, styled bold when the message status is 0. getView reuses recycled
 * rows through a ViewHolder stored in the row's tag, so findViewById runs only when a row is first
 * inflated. The list given to the constructor is kept as is, and getCount and getItem read it
 * directly.
 */
package app.cylavan.com.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.cylavan.com.Message;
import app.cylavan.com.R;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context mContext;
    ArrayList<Message> notificationMessage;
    String[] month={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    public NotificationAdapter(Context mContext, ArrayList<Message> notificationMessage) {
        inflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = mContext;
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
        // Every row reports the id 0.
        return 0;
    }
    int getColor(int res){
        return mContext.getResources().getColor(res);
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means there is no recycled row, so one is inflated and its holder is
        // attached as the tag.
        if(view==null){
            view=inflater.inflate(R.layout.message_item,null);
            viewHolder=new ViewHolder();
            viewHolder.from= view.findViewById(R.id.from);
            viewHolder.sub= view.findViewById(R.id.subject);
            viewHolder.time= view.findViewById(R.id.dateTime);
            view.setTag(viewHolder);
        }
        else{
            viewHolder=(ViewHolder)view.getTag();
        }
        Message message=getItem(i);
        // The view named from shows the subject, and the view named sub shows the body text.
        viewHolder.from.setText(message.getSub());
        viewHolder.sub.setText(message.getMsg());
        viewHolder.sub.setSingleLine();
        viewHolder.sub.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.time.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));
        // Status 0 gets a bold title with txt_clr and txt_clr1; any other status gets normal
        // weight with txt_clr2 on both lines.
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
        TextView time;
        TextView sub;
    }

    /**
     * Same rules as MessageFragment.getMessageAge. For example, 150s gives "2ms ago", and anything
     * from 24 hours up to 8759 hours falls back to the "Mon day" form from the stored date.
     */
    String getMessageAge(long timeStamp, String[] date){
        long time=(System.currentTimeMillis()-timeStamp)/1000;
        if(time<=100)
            return "1m ago";
        if(time<3600)
            return time/60+"ms ago";
        // Whole hours once the minute cases are excluded: 90000s becomes 25, which falls through
        // to the month-and-day form.
        time=time/3600;
        if(time==1)
            return "1 hr ago";
        if(time<24)
            return time+"hrs ago";
        if(time==8760)
            return "1y ago";
        if(time>8760)
            return time/8760+"ys ago";
        return month[Integer.parseInt(date[1])-1]+" "+date[0];
    }
}
