/*
 * Feeds a list view from a message list it is handed, reusing row views through a holder kept on
 * each row's tag. Each row fills three labels from a Message, computes a relative age string, and
 * switches bold and colour styling on the message's status.
 */
package app.brasalix.com.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.brasalix.com.Message;
import app.brasalix.com.R;

import java.util.ArrayList;

/**
 * List adapter for notification rows. Each row shows subject, body preview and age, with unread rows
 * emphasised.
 */
public class NotificationAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so changes made by its owner show once the adapter is told
     * its data changed.
     */
    ArrayList<Message> notificationMessage;
    LayoutInflater inflater;
    Context mContext;

    public NotificationAdapter(Context context, ArrayList<Message> notificationMessage) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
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
        // Every row reports the same id of 0.
        return 0;
    }

    int getColor(int res) {
        return mContext.getResources().getColor(res);
    }

    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no recycled row is available, so one is inflated and its labels cached
        // in a holder on its tag; otherwise the cached holder is read back.
        if (view == null) {
            view = inflater.inflate(R.layout.message_item, null);
            viewHolder = new ViewHolder();
            viewHolder.from = view.findViewById(R.id.from);
            viewHolder.sub = view.findViewById(R.id.subject);
            viewHolder.time = view.findViewById(R.id.dateTime);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        Message message = getItem(i);
        // The label named from shows the subject and the one named sub shows the body, cut to one
        // line with a trailing ellipsis.
        viewHolder.from.setText(message.getSub());
        viewHolder.sub.setText(message.getMsg());
        viewHolder.sub.setSingleLine();
        viewHolder.sub.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.time.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));

        // status 0 marks an unread message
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

    class ViewHolder {
        TextView from;
        TextView sub;
        TextView time;
    }

    /**
     * Same age rules as the message page: up to 100 seconds reads "1m ago", under an hour whole
     * minutes, then hours, years in 8760-hour steps, and the month form in between. 3000s gives
     * "50ms ago"; 90000s is 25 hours, so date {"05","03"} becomes "Mar 05".
     */
    String getMessageAge(long timeStamp, String[] date) {
        String time = "";
        long dif = (System.currentTimeMillis() - timeStamp) / 1000;
        if (dif <= 100) {
            time = "1m ago";
        } else if (dif < (60 * 60)) {
            time = (dif / 60) + "ms ago";
        } else {
            dif = dif / 3600;
            // 8760 hours are counted as one year
            if (dif == 1)
                time = "1 hr ago";
            else if (dif < 24)
                time = dif + "hrs ago";
            else if (dif == 8760)
                time = "1y ago";
            else if (dif > 8760)
                time = (dif / 8760) + "ys ago";
            else
                time = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
        }
        return time;
    }
}
