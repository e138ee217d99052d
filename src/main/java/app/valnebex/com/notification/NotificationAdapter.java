/*
 * List adapter that shows notification messages as rows, each with the subject, one shortened line
 * of the body and an age label, styled by the message status. Rows reuse inflated views through a
 * ViewHolder kept as the view tag. The age label is computed the same way as in MessageFragment.
 */
package app.valnebex.com.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.valnebex.com.Message;
import app.valnebex.com.R;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context mContext;
    ArrayList<Message> notificationMessage;
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public NotificationAdapter(Context mContext, ArrayList<Message> notificationMessage) {
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Every row reports id 0.
        return 0;
    }

    int getColor(int res) {
        // Resolves a color resource id to its ARGB value for the styling in getView.
        return mContext.getResources().getColor(res);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Inflates and caches the child views only for a new row; recycled rows take the holder
        // from their tag.
        if (view == null) {
            view = inflater.inflate(R.layout.message_item, null);
            viewHolder = new ViewHolder();
            viewHolder.from = view.findViewById(R.id.from);
            viewHolder.sub = view.findViewById(R.id.subject);
            viewHolder.time = view.findViewById(R.id.dateTime);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        Message message = getItem(i);
        // The top text view shows the subject and the second shows the body.
        viewHolder.from.setText(message.getSub());
        viewHolder.sub.setText(message.getMsg());
        // Single-line ellipsizing is reapplied on every bind, so long bodies end with an ellipsis
        // on one line.
        viewHolder.sub.setSingleLine();
        viewHolder.sub.setEllipsize(TextUtils.TruncateAt.END);
        String time = getMessageAge(message.getDateTime(), message.getDate().split("-"));
        viewHolder.time.setText(time);
        // Status 0 gets a bold title and the txt_clr colors; any other value gets normal weight
        // and txt_clr2. Both branches set every style, so a recycled row never keeps the previous
        // row's look.
        if (message.getStatus() == 0) {
            viewHolder.from.setTypeface(null, Typeface.BOLD);
            viewHolder.sub.setTextColor(getColor(R.color.txt_clr));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr1));
        } else {
            viewHolder.from.setTypeface(null, Typeface.NORMAL);
            viewHolder.sub.setTextColor(getColor(R.color.txt_clr2));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr2));
        }
        return view;
    }

    /**
     * Same rules as in MessageFragment. For example, 45 minutes is 2700 s, which gives "45ms ago".
     */
    String getMessageAge(long timeStamp, String[] date) {
        String age;
        long seconds = (System.currentTimeMillis() - timeStamp) / 1000;
        if (seconds <= 100) {
            age = "1m ago";
        } else if (seconds < 60 * 60) {
            age = seconds / 60 + "ms ago";
        } else {
            seconds = seconds / (3600);
            if (seconds == 1) {
                age = seconds + " hr ago";
            } else if (seconds < 24)
                age = seconds + "hrs ago";
            else if (seconds == 8760) {
                age = "1y ago";
            } else if (seconds > 8760) {
                age = seconds / 8760 + "ys ago";
            } else {
                age = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }
        }
        return age;
    }

    /**
     * Holds the three text views of a row so getView skips findViewById on recycled rows.
     */
    class ViewHolder {
        TextView from, sub, time;
    }
}
