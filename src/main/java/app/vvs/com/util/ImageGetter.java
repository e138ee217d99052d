/*
 * Keeps one ImageLoader for the whole process. getInstance builds it on the first call with its
 * own Volley queue and an in-memory cache, then returns that same object whatever context later
 * callers pass.
 */
package app.vvs.com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One ImageLoader for the app, with its pictures kept in memory.
 */
public class ImageGetter {
    private static ImageGetter imageGetter;
    private ImageLoader imageLoader;

    private ImageGetter(Context context) {
        // This loader has its own request queue, separate from the one CustomRequest keeps.
        imageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), new ImageLoader.ImageCache() {
            // With no sizeOf override, LruCache counts entries, so at most 20 bitmaps stay cached
            // and the least recently used one is dropped first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized, so two threads cannot both see null and build two loaders.
     */
    public static synchronized ImageGetter getInstance(Context context) {
        if (imageGetter == null) {
            imageGetter = new ImageGetter(context);
        }
        return imageGetter;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
