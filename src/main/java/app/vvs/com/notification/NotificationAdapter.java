package app.vvs.com.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.vvs.com.Message;
import app.vvs.com.R;

import java.util.ArrayList;

/**
 * Feeds a list view with notification messages, one row per Message, and reuses row views through
 * a holder kept in each row's tag. A row shows the subject, a one-line body cut with an ellipsis
 * and a relative age. Status 0 rows use bold type and one colour set, and all other rows use
 * normal type and another set.
 */
public class NotificationAdapter extends BaseAdapter {

    ArrayList<Message> notificationMessage;
    Context mContext;
    LayoutInflater inflater;
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public NotificationAdapter(Context context, ArrayList<Message> notificationMessages) {

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.notificationMessage =notificationMessages;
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

    class ViewHolder {
        TextView from, sub, time;
    }

    int getColor(int res) {
        return mContext.getResources().getColor(res);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered; otherwise its holder comes
        // back from the tag.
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

        // The view field named from shows the subject, and sub shows the body.
        viewHolder.from.setText(message.getSub());

        viewHolder.sub.setText(message.getMsg());
        viewHolder.sub.setSingleLine();
        viewHolder.sub.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.time.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));


        // Status 0 gets the bold style and the txt_clr and txt_clr1 colours; any other status gets
        // normal weight and txt_clr2.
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
     * Uses the same rules as MessageFragment.getMessageAge. For example, 90000 s is 25 hours,
     * which is neither 1, below 24 nor 8760 or more, so the row shows the month abbreviation and
     * date[0].
     */
    String getMessageAge(long timeStamp, String[] date) {
        String agoStr = "";
        long seconds = (System.currentTimeMillis() - timeStamp) / 1000;
        if (seconds <= 100) {
            agoStr = "1m ago";
        } else if (seconds < 60 * 60) {
            agoStr = seconds / 60 + "ms ago";
        } else {
            seconds = seconds / 60 / 60;
            if (seconds == 1) {
                agoStr = "1 hr ago";
            } else if (seconds < 24) {
                agoStr = seconds + "hrs ago";
            } else if (seconds == 8760) {
                agoStr = "1y ago";
            } else if (seconds > 8760) {
                agoStr = seconds / 8760 + "ys ago";
            } else {
                agoStr = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
            }

        }

        return agoStr;
    }
}
