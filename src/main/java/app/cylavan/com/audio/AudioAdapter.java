/*
 * Turns a list of VideoItem entries into audio rows, reusing the video row layout with its image
 * hidden. ListView hands back recycled rows, and the ViewHolder kept in each row's tag saves
 * looking the text views up again.
 */
package app.cylavan.com.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.cylavan.com.R;
import app.cylavan.com.video.VideoItem;

import java.util.ArrayList;

// audio rows: the video row without its picture
public class AudioAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<VideoItem> arrayList ;
    public AudioAdapter(Context mContext,ArrayList<VideoItem> audioItems) {
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrayList = audioItems;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public VideoItem getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Each row reports id 0, so ids do not distinguish rows.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        ViewHolder vh;
        // Inflation, findViewById and hiding the image happen only for a new row; a recycled
        // rowView keeps all three.
        if (view == null) {
            rowView = inflater.inflate(R.layout.video_item, null);
            vh = new ViewHolder();
            vh.dateTime=rowView.findViewById(R.id.dateTime);
            vh.title=rowView.findViewById(R.id.videoTitle);
            // GONE rather than INVISIBLE, so the hidden picture leaves no gap in the row.
            rowView.findViewById(R.id.videoImage).setVisibility(View.GONE);
            rowView.setTag(vh);
        } else {
            vh = (ViewHolder) rowView.getTag();
        }
        VideoItem vi = getItem(i);
        vh.title.setText(vi.getTitle());
        // Date, a space, then time, in the shape "dd-MM-yyyy HH:mm:ss".
        vh.dateTime.setText(vi.getDate()+" "+vi.getTime());
        return rowView;
    }
    class ViewHolder{
        TextView title,dateTime;
    }
}
