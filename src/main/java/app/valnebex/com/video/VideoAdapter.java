/*
 * Fills each row of the video list with a VideoItem's image, title and date-time text. It reads
 * the list it was given without copying it, so changes the caller makes to that list show on the
 * next redraw. Row views are inflated once and reused, and a ViewHolder stored in each view's tag
 * saves repeating the findViewById lookups.
 */
package app.valnebex.com.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.valnebex.com.R;
import app.valnebex.com.util.ImageGetter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context mContext;
    ImageLoader imageLoader;
    String month[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    ArrayList<VideoItem> arrayList;

    public VideoAdapter(Context mContext, ArrayList<VideoItem> videoItems) {
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = mContext;
        this.arrayList = videoItems;
        imageLoader = ImageGetter.getInstance(mContext).getImageLoader();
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
        // Ids are always 0; the click listeners identify rows by position instead.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // A null view means no recycled row is available, so one is inflated and its ViewHolder
        // attached; otherwise the holder is taken back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.video_item, null);
            vh = new ViewHolder();
            vh.dateTime = view.findViewById(R.id.dateTime);
            vh.title = view.findViewById(R.id.videoTitle);
            vh.imageView = view.findViewById(R.id.videoImage);
            view.setTag(vh);
        } else vh = ((ViewHolder) view.getTag());
        VideoItem vi = getItem(i);
        // The image is requested only for a non-empty URL; with an empty one setImageUrl is not
        // called at all.
        if (!vi.getImg().isEmpty()) {
            vh.imageView.setImageUrl(vi.getImg(), imageLoader);
        }
        vh.title.setText(vi.getTitle());
        // Date and time are shown exactly as received, joined by one space.
        vh.dateTime.setText(vi.getDate() + " " + vi.getTime());
        return view;
    }

    class ViewHolder {
        NetworkImageView imageView;
        TextView title, dateTime;
    }

}
