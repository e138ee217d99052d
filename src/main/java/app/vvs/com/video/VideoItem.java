package app.vvs.com.video;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One audio or video item. date is "dd-MM-yyyy" and time "HH:mm:ss".
 */
public class VideoItem {
    String id, title, img, date, time;

    public VideoItem(String id, String title, String img, String date, String time) {
        this.id = id;
        this.title = title;
        this.img = img;
        this.date = date;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    /**
     * Epoch milliseconds of date and time, or 0 when they do not parse.
     */
    public long getDateTime() {
        try {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(date + " " + time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
