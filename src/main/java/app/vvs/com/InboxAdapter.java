/*
 * Binds Message objects to ListView rows built from the message_item layout, each showing sender,
 * subject and a relative age. getView recycles rows through a ViewHolder kept in the view tag, and
 * getMessageAge turns a timestamp and the split date into the age label. The isFwd flag, fixed at
 * construction, swaps the sender for the forwarded name and turns off unread styling.
 */
package app.vvs.com;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InboxAdapter extends BaseAdapter {

    String[] month={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    ArrayList<Message> messageArrayList;
    Context mContext;
    LayoutInflater inflater;
    boolean isFwd;

    public InboxAdapter(ArrayList<Message> messageArrayList, Context context, boolean isFwd) {
        this.messageArrayList = messageArrayList;
        this.mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isFwd = isFwd;
    }

    @Override
    public int getCount() {
        return messageArrayList.size();
    }

    @Override
    public Message getItem(int position) {
        return messageArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    int getColor(int resID) {
        return mContext.getResources().getColor(resID);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // With no recycled view, a row is inflated and its three TextViews are cached on the tag,
        // so recycled rows skip the findViewById lookups.
        if(view==null) {
            view = inflater.inflate(R.layout.message_item,null);
            holder = new ViewHolder();
            holder.from = view.findViewById(R.id.from);
            holder.sub = view.findViewById(R.id.subject);
            holder.time = view.findViewById(R.id.dateTime);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Message message = getItem(position);
        holder.from.setText(isFwd ? message.getFwdName() : message.getFrom());
        holder.sub.setText(message.getSub());
        holder.time.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));
        // Status 0 with isFwd false gives the bold unread style. Both branches set the typeface
        // and both colors because a recycled row may still carry the previous message's style.
        if(message.getStatus()==0 && !isFwd) {
            holder.from.setTypeface(null, Typeface.BOLD);
            holder.sub.setTextColor(getColor(R.color.txt_clr));
            holder.time.setTextColor(getColor(R.color.txt_clr1));
        } else {
            holder.from.setTypeface(null, Typeface.NORMAL);
            holder.sub.setTextColor(getColor(R.color.txt_clr2));
            holder.time.setTextColor(getColor(R.color.txt_clr2));
        }
        return view;
    }

    /**
     * Ages of 100 s or less show "1m ago". Below 3600 s, whole minutes are used, so 300 s gives
     * "5ms ago". A future timestamp makes the difference negative and lands in the first branch.
     */
    String getMessageAge(long timestamp,String[] date) {
        String msgTime;
        long differenceInMilisecond=System.currentTimeMillis()-timestamp;
        long differenceInSecond=(differenceInMilisecond/1000);
        if(differenceInSecond<=100) {
            msgTime="1m ago";
        }
        else if(differenceInSecond<3600){
            msgTime=differenceInSecond/60+"ms ago";
        }
        else {
            // Hours are whole divisions, so 7,300 s is 2 and gives "2hrs ago". Exactly 8760 hours
            // reads as one year, and more gives whole years. From 24 to 8759 hours the label is
            // month and day, so date parts "12" and "03" give "Mar 12"; date[1] must parse to 1
            // through 12.
            long differenceInHour=differenceInSecond/(3600);
            if(differenceInHour==1) msgTime="1 hr ago";
            else if(differenceInHour<24) msgTime=differenceInHour+ "hrs ago";
            else if(differenceInHour==8760) msgTime="1y ago";
            else if(differenceInHour>8760) msgTime=(differenceInHour/8760)+"ys ago";
            else msgTime=month[(Integer.parseInt(date[1])-1)]+" "+date[0];
        }
        return msgTime;
    }

    class ViewHolder {
        TextView from;
        TextView sub;
        TextView time;
    }
}
