/*
 * Feeds a ListView of messages: each row shows the sender (or the forward name), the subject and a
 * short age text, and unread, non-forwarded messages are drawn bold and in stronger colours.
 * getView reuses rows through a ViewHolder stored as the view's tag, and calls getMessageAge to
 * turn a millisecond timestamp into that age text.
 */
package app.brasalix.com;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InboxAdapter extends BaseAdapter {

    ArrayList<Message> messageArrayList;
    Context mContext;

    LayoutInflater inflater;
    /**
     * When true, rows show getFwdName instead of getFrom and never get the unread style.
     */
    boolean isFwd;

    public InboxAdapter(ArrayList<Message> messageArrayList, Context mContext, boolean isFwd) {
        this.messageArrayList = messageArrayList;
        this.mContext = mContext;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        } else viewHolder = (ViewHolder) convertView.getTag();


        Message message = getItem(position);
        viewHolder.from.setText(isFwd ? message.getFwdName() : message.getFrom());
        viewHolder.sub.setText(message.getSub());
        viewHolder.time.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));

        // Status 0 gets the unread style. The else branch resets the typeface and colours because
        // a recycled row may still carry the bold look of an earlier message.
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

    String month[] = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    /**
     * timeStamp is in epoch milliseconds and diff becomes seconds. Up to 100 s gives "1m ago", and
     * under 3600 s gives whole minutes (150 s gives "2ms ago"). Otherwise diff becomes whole
     * hours: 1 gives "1 hr ago", 5 gives "5hrs ago", exactly 8760 gives "1y ago", and 17520 gives
     * "2ys ago". Hours from 24 to 8759 show a month name followed by date[0], so date needs two
     * parts, with date[1] a number from 1 to 12.
     */
    String getMessageAge(long timeStamp,String[] date) {
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;

        String time1 = null;
        if (diff <= 100)
            time1 = "1m ago";
        else if (diff < 60 * 60)
            time1 = (diff / 60) + "ms ago";
        else {
            diff = diff / (60 * 60);

            if (diff == 1)
                time1 = "1 hr ago";
            else if (diff < 24)
                time1 = (diff) + "hrs ago";
            else if (diff == 8760)
                time1 = "1y ago";
            else if (diff > 8760)
                time1 = (diff / 8760) + "ys ago";
            else time1 = month[Integer.parseInt(date[1])-1] + " " + date[0];

        }

        return time1;
    }

    class ViewHolder {
        TextView from, sub, time;
    }

}
