/*
 * Turns VideoItem objects into list rows. Each row shows the item's image, loaded by URL through
 * the shared ImageLoader, its title, and its date and time joined by a space. Row views are
 * reused, and the child views found once per inflated row are kept in a ViewHolder stored in the
 * view's tag. The list given to the constructor is held by reference, so the screens that create
 * this adapter replace the adapter after they change the list.
 */
package app.vvs.com.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.vvs.com.R;
import app.vvs.com.util.ImageGetter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {

    ArrayList<VideoItem> arrayList;
    Context mContext;
    LayoutInflater inflater;
    String month[] = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    ImageLoader imageLoader;

    public VideoAdapter(Context context, ArrayList<VideoItem> videoItems) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        arrayList = videoItems;
        imageLoader = ImageGetter.getInstance(context).getImageLoader();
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
        // Every row reports id 0, so click listeners identify the tapped video by its position,
        // not by this id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;

        // A null view means there is no recycled row, so the layout is inflated and its children
        // are looked up once. Otherwise the holder is read back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.video_item, null);

            vh = new ViewHolder();
            vh.dateTime = view.findViewById(R.id.dateTime);
            vh.title = view.findViewById(R.id.videoTitle);
            vh.imageView = view.findViewById(R.id.videoImage);
            view.setTag(vh);

        } else {
            vh = (ViewHolder) view.getTag();
        }

        VideoItem vi = getItem(i);
        if (!vi.getImg().isEmpty()) {
            vh.imageView.setImageUrl(vi.getImg(), imageLoader);
        }
        vh.title.setText(vi.getTitle());
        // A date "D" and a time "T" are shown as "D T".
        vh.dateTime.setText(vi.getDate() + " " + vi.getTime());
        return view;
    }


    /**
     * Caches the three child views of one row so that recycled rows skip findViewById.
     */
    class ViewHolder {
        NetworkImageView imageView;
        TextView title, dateTime;
    }
}
