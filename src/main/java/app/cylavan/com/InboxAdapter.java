/*
 * Binds a list of Message objects to ListView rows, reusing recycled row views through a
 * ViewHolder kept in each view's tag. Each row shows a sender, a subject and a short age label
 * built by getMessageAge from the message timestamp and date string. In forward mode the row shows
 * the forward name instead of the sender and never uses unread styling; otherwise status 0 rows
 * are drawn bold with their own colours.
 */
package app.cylavan.com;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InboxAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<Message> messageArrayList;
    /**
     * When true, rows show getFwdName() and always take the normal (read) styling.
     */
    boolean isFwd;
    LayoutInflater inflater;
    public InboxAdapter(ArrayList<Message> messageArrayList, Context mContext,boolean isFwd) {
        this.messageArrayList = messageArrayList;
        this.mContext = mContext;
        // Fetched once here so getView does not look up the service for every row.
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isFwd =isFwd;
    }

    @Override
    public int getCount() {
        return messageArrayList.size();
    }

    @Override
    public Message getItem(int i) {
        return messageArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    int getColor(int res){
        return mContext.getResources().getColor(res);
    }
    /**
     * Indexed by the month field of the date string minus one, so "01" maps to "Jan".
     */
    String month[]= {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Only a new row is inflated and has its child views looked up; a recycled row gets the
        // same holder back from its tag.
        if(view==null)
        {
            view = inflater.inflate(R.layout.message_item, null);
            viewHolder = new ViewHolder();
            viewHolder.from = view.findViewById(R.id.from);
            viewHolder.sub = view.findViewById(R.id.subject);
            viewHolder.time = view.findViewById(R.id.dateTime);
            view.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) view.getTag();
        Message message = getItem(i);
        viewHolder.from.setText(isFwd?message.getFwdName() :message.getFrom());
        viewHolder.sub.setText(message.getSub());
        // The date string is split on "-"; getMessageAge reads element 1 as the month number and
        // prints element 0 after the month name.
        viewHolder.time.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));
        // Both branches set typeface and colours, because a recycled view may still carry the
        // previous row's style.
        if (message.getStatus()==0 && !isFwd) {
            viewHolder.from.setTypeface(null, Typeface.BOLD);
            viewHolder.sub.setTextColor( getColor(R.color.txt_clr));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr1));
        } else {
            viewHolder.from.setTypeface(null, Typeface.NORMAL);
            viewHolder.sub.setTextColor( getColor(R.color.txt_clr2));
            viewHolder.time.setTextColor( getColor(R.color.txt_clr2));
        }
        return view;
    }

    String getMessageAge(long timeStamp,String[] date) {
        String str = "";
        // Elapsed time in whole seconds; for example, a message 7,200,000 ms old gives 7200 s, so
        // hrs is 2 and the label is "2hrs ago".
        final long diff = (System.currentTimeMillis()-timeStamp)/1000;
        if (diff <=100) {
            str = "1m ago";
        } else if (diff < 3600) {
            str = diff/60 + "ms ago";
        } else {
            long hrs = diff/3600;
            if (hrs == 1)
                str = hrs+" hr ago";
            else if (hrs < 24)
                str = hrs+"hrs ago";
            else if (hrs == 8760)
                str = "1y ago";
            else if (hrs > 8760)
                str = hrs/8760+"ys ago";
            else
                str = month[Integer.parseInt(date[1])-1] + " "+ date[0];
        }
        return str;
    }
    /**
     * Caches the three row TextViews so getView avoids findViewById on recycled rows.
     */
    class ViewHolder
    {
        TextView from,sub,time;
    }
}
