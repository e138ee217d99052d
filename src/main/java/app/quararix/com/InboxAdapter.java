/*
 * Turns a list of Message objects into inbox rows from message_item, each showing sender, subject
 * and age. getView reuses rows through a ViewHolder stored in the view's tag, so the TextViews are
 * looked up only when a row is inflated. With isFwd set, the sender column shows the forward name
 * and rows always use the plain style; otherwise status 0 gets bold. getMessageAge formats the
 * millisecond timestamp, using the dash-separated date string for ages from one day up to a year.
 */
package app.quararix.com;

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

    /**
     * Indexed by month number minus one, so a month part of "3" maps to index 2, "Mar".
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
            "Aug", "Sep", "Oct", "Nov", "Dec"};

    LayoutInflater inflater;
    boolean isFwd;

    public InboxAdapter(ArrayList<Message> messageArrayList, Context context, boolean isFwd) {
        this.messageArrayList = messageArrayList;
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isFwd = isFwd;
    }

    @Override
    public int getCount() {
        return this.messageArrayList.size();
    }

    @Override
    public Message getItem(int position) {
        return this.messageArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id passed to item-click callbacks does not tell rows
        // apart.
        return 0;
    }

    int getColor(int res) {
        return mContext.getResources().getColor(res);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            convertView = this.inflater.inflate(R.layout.message_item, null);

            holder = new ViewHolder();

            holder.from = convertView.findViewById(R.id.from);
            holder.sub = convertView.findViewById(R.id.subject);
            holder.time = convertView.findViewById(R.id.dateTime);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Message message = getItem(position);
        holder.from.setText(isFwd ? message.getFwdName() : message.getFrom());
        holder.sub.setText(message.getSub());
        holder.time.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));

        // The else branch has to reset typeface and colors, because a recycled row may still carry
        // the bold style of the unread message it showed before.
        if (message.getStatus() == 0 && !isFwd) {

            holder.from.setTypeface(null, Typeface.BOLD);
            holder.sub.setTextColor(getColor(R.color.txt_clr));
            holder.time.setTextColor(getColor(R.color.txt_clr1));

        } else {

            holder.from.setTypeface(null, Typeface.NORMAL);
            holder.sub.setTextColor(getColor(R.color.txt_clr2));
            holder.time.setTextColor(getColor(R.color.txt_clr2));
        }

        return convertView;
    }

    class ViewHolder {
        TextView from;
        TextView sub;
        TextView time;
    }

    String getMessageAge(long dateTime, String[] toDate) {

        long now = System.currentTimeMillis();

        // Age in whole seconds; a timestamp in the future gives a negative value and so falls into
        // the first case.
        long diff = (now - dateTime) / 1000;

        if (diff <= 100) return "1m ago";
        else if (diff < (60 * 60)) {
            // Minutes for 101 to 3599 seconds, e.g. 150 s gives 150 / 60 = 2, shown as "2ms ago".
            return (diff / 60) + "ms ago";
        } else {
            // From here diff counts whole hours; 8760 below is 24 × 365, one year in hours.
            diff = (diff / (60 * 60));

            if (diff == 1) {
                return "1 hr ago";
            }
            else if (diff < 24)
                return diff + "hrs ago";
            else {

                if (diff == 8760) {
                    return "1y ago";
                }
                else if (diff > 8760) {
                    return (diff / 8760) + "ys ago";
                }
                // Older than a day: show month and day
                else {
                    // toDate[1] is parsed as a month 1 to 12 and toDate[0] follows it, so
                    // {"05","03"} gives "Mar 05"; a non-numeric month throws NumberFormatException
                    // and one outside 1 to 12 throws ArrayIndexOutOfBoundsException.
                    return month[Integer.parseInt(toDate[1]) - 1] + " " + toDate[0];
                }
            }
        }
    }
}
