/*
 * Binds a list of Message objects to message_item rows that show a sender, a subject and an age
 * label. getView reuses recycled rows through a ViewHolder kept in the view tag, and getMessageAge
 * builds the age label from the timestamp and the date split on dashes. isFwd is fixed at
 * construction: it shows the forwarded name and turns off unread styling.
 */
package app.vgs.com;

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
     * getMessageAge indexes this by the month number minus one, so index 0 is January.
     */
    String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    boolean isFwd;
    public InboxAdapter(ArrayList<Message> messageArrayList, Context context, boolean isFwd) {
        this.messageArrayList = messageArrayList;
        this.mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isFwd = isFwd;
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
        // Every row reports id 0.
        return 0;
    }

    int getColor(int res) {
        return mContext.getResources().getColor(res);
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
       // A null view means there is no row to recycle, so one is inflated and its three TextViews
       // are cached in a ViewHolder tag.
       if(view == null){
           view = inflater.inflate(R.layout.message_item, null);
           viewHolder = new ViewHolder();
           viewHolder.from = view.findViewById(R.id.from);
           viewHolder.sub = view.findViewById(R.id.subject);
           viewHolder.time = view.findViewById(R.id.dateTime);
           view.setTag(viewHolder);
       }else{
            viewHolder = (ViewHolder) view.getTag();
       }
       Message message = getItem(i);
        viewHolder.from.setText(isFwd ? message.getFwdName() : message.getFrom());
        viewHolder.sub.setText(message.getSub());
        viewHolder.time.setText(getMessageAge(message.getDateTime(), message.getDate().split("-")));
        // Both branches set the typeface and both colours, because a recycled row may still carry
        // the bold style of the message it showed before.
        if(message.getStatus() == 0 && !isFwd){
            viewHolder.from.setTypeface(null, Typeface.BOLD);
            viewHolder.sub.setTextColor(getColor(R.color.txt_clr));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr1));
        }else{
            viewHolder.from.setTypeface(null, Typeface.NORMAL);
            viewHolder.sub.setTextColor(getColor(R.color.txt_clr2));
            viewHolder.time.setTextColor(getColor(R.color.txt_clr2));
        }
        return view;
    }


    String getMessageAge(long timeStamp, String[] date){
        String age = "";
        // After the division timeDiff is in seconds; a timestamp at or after now gives zero or
        // less and takes the first branch.
        long timeDiff = System.currentTimeMillis() - timeStamp;
        timeDiff = timeDiff / 1000;
        if (timeDiff <= 1*100){
            age = "1m ago";
        }else if (timeDiff < 1*3600){
            age = "" +  (timeDiff/60) + "ms ago";
        } else {
            // From here timeDiff is in whole hours, truncated: 7200 s gives 2 and "2hrs ago", and
            // 5400 s gives 1 and "1 hr ago".
            timeDiff = timeDiff / 3600;
            if (timeDiff == 1){
                age = "1 hr ago";
            } else if (timeDiff < 24){
                age = "" + (timeDiff + "hrs ago");
            }else if (timeDiff == 8760){
                age = "1y ago";
            }else if (timeDiff > 8760){
                age = "" + (timeDiff/8760) + "ys ago";
            }else {
                // Ages of 24 to 8759 hours show a date instead: date[1] is read as a 1-based month
                // and date[0] is appended, so the parts 15 and 03 give "Mar 15".
                age = month[Integer.parseInt(date[1])-1] +" "+date[0];
            }
        }
        return age;
    }
    class ViewHolder{
        TextView from, sub, time;
    }
}
