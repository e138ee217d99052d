/*
 * Binds a list of Message objects to message_item rows in a ListView, showing sender, subject and
 * the message's age as text. getView reuses recycled rows through a ViewHolder kept in the view
 * tag, fills them from getItem, and styles each row by its status. getMessageAge turns the message
 * timestamp and date parts into that age text. The isFwd flag is fixed at construction; it shows
 * the forward name in the sender column and turns off the bold style.
 */
package app.dordelia.com;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InboxAdapter extends BaseAdapter {


    LayoutInflater inflater;
    ArrayList<Message> messageArrayList;
    Context mContext;
    boolean isFwd;

    public InboxAdapter(ArrayList<Message> messageArrayList, Context mContext, boolean isFwd) {
        this.messageArrayList = messageArrayList;
        this.mContext = mContext;
        this.inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    int getColor(int res) {
        return mContext.getResources().getColor(res);
    }

    /**
     * getMessageAge indexes this by month number minus one, so 1 gives Jan and 12 gives Dec.
     */
    String month[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};


    /**
     * Holds a row's three TextViews in its tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView from, sub, time;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_item, null);
            viewHolder = new ViewHolder();

            viewHolder.from = convertView.findViewById(R.id.from);
            viewHolder.sub = convertView.findViewById(R.id.subject);
            viewHolder.time = convertView.findViewById(R.id.dateTime);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Message message = getItem(position);


        String from = isFwd ? message.getFwdName() : message.getFrom();

        viewHolder.from.setText(from);
        viewHolder.sub.setText(message.getSub());

        viewHolder.time.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));


        // Both branches set the typeface and both colours, because a recycled row keeps the style
        // of the message it showed before. Only status 0 outside forward mode is bold.
        if (message.getStatus() == 0 && !isFwd) {
            viewHolder.from.setTypeface(null, Typeface.BOLD);
            viewHolder.sub.setTextColor(getColor(R.color.txt_clr));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr1));
        } else {
            viewHolder.from.setTypeface(null, Typeface.NORMAL);
            viewHolder.sub.setTextColor(getColor(R.color.txt_clr2));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr2));
        }


        return convertView;
    }

    /**
     * Works in seconds, then in hours. 50 s gives "1m ago", 600 s gives "10ms ago" and 7200 s
     * gives "2hrs ago". From 24 up to 8759 hours it shows a month name and date[0], so {"12","4"}
     * gives "Apr 12". 8760 hours gives "1y ago" and 17520 gives "2ys ago".
     */
    String getMessageAge(long timeStamp, String[] date) {

        long currentTime = System.currentTimeMillis();
        long duration
                = currentTime - timeStamp;
        duration = duration / 1000; //convert to seconds

        String strDate;

        if (duration <= 100) {
            strDate = "1m ago";
        } else if (duration < 3600) {
            strDate = (duration / 60) + "ms ago";
        } else {
            duration = duration / 3600; //convert to hrs

            if (duration == 1) {
                strDate = "1 hr ago";
            } else if (duration < 24) {

                strDate = duration + "hrs ago";
            } else if (duration == 8760) {
                strDate = "1y ago";
            } else if (duration > 8760) {
                strDate = (duration / 8760) + "ys ago";
            } else {
                // date needs at least two parts, and date[1] must parse to 1..12, or parseInt or
                // the array index throws.
                strDate = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }
        }
        return strDate;
    }


}
