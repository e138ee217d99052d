/*
 * Binds a list of Message objects to ListView rows, showing sender, subject and a short relative
 * age for each. getView recycles rows through a ViewHolder kept in each row's tag, and calls
 * getMessageAge to turn the message timestamp and date fields into text. The isFwd flag is fixed
 * at construction: it switches the sender column to the forwarded name and turns off the bold
 * unread styling.
 */
package app.dorviza.com;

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
    LayoutInflater inflater;
    Context mContext;
    boolean isFwd;
    /**
     * Indexed by month number minus one in getMessageAge, so a month field of 1 gives Jan and 12
     * gives Dec.
     */
    String[] month = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    public InboxAdapter(ArrayList<Message> messageArrayList, Context mContext, boolean isFwd){
        this.messageArrayList = messageArrayList;
        this.mContext = mContext;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isFwd = isFwd;
    }

    @Override
    public int getCount() {
        return messageArrayList.size();
    }

    @Override
    public Message getItem(int posotion) {
        return messageArrayList.get(posotion);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    int getColor(int code){
        return mContext.getResources().getColor(code);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in the tag, so findViewById runs only when
        // a new row is inflated.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.message_item,null);
            viewHolder = new ViewHolder();
            viewHolder.from = convertView.findViewById(R.id.from);
            viewHolder.sub = convertView.findViewById(R.id.subject);
            viewHolder.time = convertView.findViewById(R.id.dateTime);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Message message = getItem(position);

        viewHolder.from.setText(isFwd ? message.getFwdName() : message.getFrom());
        viewHolder.sub.setText(message.getSub());
        // The date is split on '-' for every row, but getMessageAge reads the fields only for
        // messages between 24 and 8759 hours old.
        viewHolder.time.setText(getMessageAge(message.getDateTime(),message.getDate().split("-")));
          // Both branches set the typeface and both colours because a recycled row keeps the
          // styling of the message it showed before; only status 0 outside forward mode is drawn
          // bold.
          if(message.getStatus()==0 && !isFwd){
              viewHolder.from.setTypeface(null, Typeface.BOLD);
              viewHolder.sub.setTextColor(getColor(R.color.txt_clr));
              viewHolder.time.setTextColor(getColor(R.color.txt_clr1));
          }else{
              viewHolder.from.setTypeface(null, Typeface.NORMAL);
              viewHolder.sub.setTextColor(getColor(R.color.txt_clr2));
              viewHolder.time.setTextColor(getColor(R.color.txt_clr2));
          }

        return convertView;
    }

    String getMessageAge(long dateTime,String[] date){
        String ts = "";
        // Age in whole seconds; a timestamp in the future gives a negative diff, which lands in
        // the first branch.
        long diff = (System.currentTimeMillis() - dateTime) / 1000;

        if(diff <= 100){
            ts = "1m ago";
        }else if(diff < 3600){
            // Ages of 101 to 3599 seconds show whole minutes, e.g. 600 seconds gives 600/60 = 10
            // and the text "10ms ago".
            ts = (diff/60)+"ms ago";
        }else{
            // Whole hours, so any age from 3600 to 7199 seconds counts as 1.
            long hrs = (diff/3600);
            if(hrs == 1){
                ts =  "1 hr ago";
            }else if(hrs < 24){
                ts =  hrs+"hrs ago";
            }else if(hrs  == 8760){
                ts =  "1y ago";
            }else if(hrs > 8760){
                ts =  hrs/8760+"ys ago";
            }else{
                // From 24 to 8759 hours the text is a month name plus the first date field, e.g.
                // fields "5" and "3" give "Mar 5"; a non-numeric month throws
                // NumberFormatException and fewer than two fields throw
                // ArrayIndexOutOfBoundsException.
                ts = month[Integer.parseInt(date[1])-1]+" "+date[0];
            }
        }

        return ts;
    }

    /**
     * Holds the three TextViews of one row so they are looked up once per inflated view.
     */
    class ViewHolder{

        TextView from,sub,time;

    }

}
