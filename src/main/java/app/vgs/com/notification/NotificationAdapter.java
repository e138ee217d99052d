/*
 * Binds notification messages to list rows and reuses row views through a ViewHolder stored as the
 * view's tag. Each row shows the subject, the body cut to one line with an ellipsis, and a
 * relative age. Text weight and colours switch on whether the message status is 0.
 */
package app.vgs.com.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.vgs.com.Message;
import app.vgs.com.R;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {

    LayoutInflater inflater;
    /**
     * Held as given; getView reads it by position each time a row is bound.
     */
    ArrayList<Message> notificationMessage;
    Context mContext;
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public NotificationAdapter(Context context, ArrayList<Message> messages) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        notificationMessage = messages;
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
     * Resolves a colour resource id through the context's resources.
     */
    int getColor(int color) {
        return mContext.getResources().getColor(color);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new view gets its holder tag once and a recycled view reuses it, so every style set
        // below must be set in both branches of the status check, as it is.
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
        // The view named from shows the subject, and the view named sub shows the body, cut to one
        // line with an ellipsis.
        viewHolder.from.setText(message.getSub());
        viewHolder.sub.setText(message.getMsg());
        viewHolder.sub.setSingleLine();
        viewHolder.sub.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.time.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // Status 0 is drawn bold with the txt_clr and txt_clr1 colours; any other status uses
        // normal weight and txt_clr2 for both texts.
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
     * Same rules as MessageFragment.getMessageAge. Age under 100s shows "1m ago", under an hour
     * shows minutes, under 24h shows hours, from 8760h shows years, and anything in between shows
     * month and day. Keep the two in step.
     */
    String getMessageAge(long timeStamp, String[] date) {
        long currentTime = System.currentTimeMillis();
        long age = (currentTime - timeStamp) / 1000;
        String messageAge;
        // A timestamp ahead of the clock gives a negative age and also falls into this first case.
        if (age <= 100) {
            messageAge = "1m ago";
        } else if (age < 3600) {
            messageAge = (age / 60) + "ms ago";
        } else {
            age = (age / (3600));
            if (age == 1) {
                messageAge = "1 hr ago";
            } else {
                if (age < 24) {
                    messageAge = "" + age + "hrs ago";
                } else {
                    if (age == 8760) {
                        messageAge = "1y ago";
                    } else {
                        if (age > 8760) {
                            messageAge = "" + (age / 8760) + "ys ago";
                        } else {
                            // Between 24 and 8759 hours, date parts 05 and 03 give "Mar 05"; a
                            // month part outside 1 to 12 throws.
                            messageAge = month[Integer.parseInt(date[1]) - 1] + " " + date[0];
                        }
                    }
                }
            }
        }
        return messageAge;
    }

    class ViewHolder {
        TextView from;
        TextView sub;
        TextView time;
    }
}
