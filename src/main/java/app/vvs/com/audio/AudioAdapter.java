/*
 * Shows a list of VideoItem entries as audio rows, reusing the video row layout with its picture
 * hidden. getView inflates a row only when no recycled view is passed in and caches the row's two
 * text views in a ViewHolder tag. It then writes the title, and the date and time joined by a
 * space.
 */
package app.vvs.com.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.vvs.com.R;
import app.vvs.com.video.VideoItem;

import java.util.ArrayList;

/**
 * Audio rows: the video row without its picture.
 */
public class AudioAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<VideoItem> arrayList;

    public AudioAdapter(Context context, ArrayList<VideoItem> audioItems) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stores the caller's list itself, not a copy, so later changes to it reach the rows once
        // the adapter is notified.
        arrayList = audioItems;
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
        // Every row reports id 0, so the id given to click listeners tells rows apart in no way.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            // Inflated with a null parent, so the root layout parameters from the row XML are not
            // applied.
            view = inflater.inflate(R.layout.video_item, null);
            vh = new ViewHolder();
            vh.dateTime = view.findViewById(R.id.dateTime);
            vh.title = view.findViewById(R.id.videoTitle);
            // Hidden once, when the row is inflated; recycled rows stay hidden because nothing
            // here shows the view again.
            view.findViewById(R.id.videoImage).setVisibility(View.GONE);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        VideoItem vi = getItem(i);
        vh.title.setText(vi.getTitle());
        // Shows the stored strings as they are, without reformatting.
        vh.dateTime.setText(vi.getDate() + " " + vi.getTime());
        return view;
    }

    class ViewHolder {
        TextView title;
        TextView dateTime;
    }
}
