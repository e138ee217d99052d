/*
 * Feeds notification rows to a list view: each row shows a message's subject, a single-line body
 * cut off with an ellipsis, and a short age label. A row is bold with one colour set while its
 * message status is 0, and plain with another otherwise. Rows are reused through a ViewHolder kept
 * in the view tag, and the age label follows the same rules as the detail screen.
 */
package app.dordelia.com.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.dordelia.com.Message;
import app.dordelia.com.R;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context mContext;
    ArrayList<Message> notificationMessage;
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public NotificationAdapter(Context context, ArrayList<Message> notificationMessage) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return 0;
    }

    /**
     * Holds a row's three TextViews so reused rows skip findViewById.
     */
    class ViewHolder {
        TextView from;
        TextView sub;
        TextView time;
    }

    int getColor(int res) {
        return mContext.getResources().getColor(res);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A null view means no recycled row is available, so one is inflated and its holder stored
        // in the tag; otherwise the stored holder is reused.
        if (view == null) {

            view = inflater.inflate(R.layout.message_item, null);
            holder = new ViewHolder();

            // look up the row's views
            holder.from = view.findViewById(R.id.from);
            holder.sub = view.findViewById(R.id.subject);
            holder.time = view.findViewById(R.id.dateTime);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Message message = getItem(i);

        // The from field shows the subject and the sub field shows the message body.
        holder.from.setText(message.getSub());
        holder.sub.setText(message.getMsg());
        holder.sub.setSingleLine();
        holder.sub.setEllipsize(TextUtils.TruncateAt.END);
        holder.time.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));

        // Status 0 gets the bold title and the txt_clr and txt_clr1 colours; each branch sets
        // every style because a reused row keeps the previous row's styling.
        if (message.getStatus() == 0) {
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
     * Same labels as in MessageFragment: 1800 s gives "30ms ago", 7200 s gives "2hrs ago", and
     * anything from one day to under 8760 hours gives the month name from date[1] followed by
     * date[0].
     */
    String getMessageAge(long timeStamp, String[] date) {
        long diff = (System.currentTimeMillis() - timeStamp) / 1000;

        String res;
        if (diff <= 100) {
            res = "1m ago";
        } else if (diff < 3600) {
            res = (diff / 60) + "ms ago";
        } else {
            diff = diff / 3600;
            if (diff == 1) {
                res = "1 hr ago";
            } else if (diff < 24) {
                res = diff + "hrs ago";
            } else if (diff == 8760) {
                res = "1y ago";
            } else if (diff > 8760) {
                res = (diff / 8760) + "ys ago";
            } else {
                res = month[(Integer.parseInt(date[1]) - 1)] + " " + date[0];
            }
        }
        return res;
    }
}
