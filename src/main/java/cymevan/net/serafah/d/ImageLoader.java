package cymevan.net.serafah.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import cymevan.net.serafah.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from http(s) addresses or local files off the UI thread, keeps them in a memory
 * cache keyed by address or path, and shows each in its view.
 */
public class ImageLoader {
    /** Loaded bitmaps by address or path; get gives null for one not loaded (yet). */
    public final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // This must use the same unit as the cache limit, KB. A 256 MB heap gives a limit of
            // 32768 KB, an eighth. A 100×100 ARGB_8888 bitmap counts as 39.
            return bitmap.getByteCount() / 1024;
        }
    };
    /**
     * Keeps the latest source asked for each view. Weak keys let a view that is no longer used
     * drop out.
     */
    private final Map<ImageView, String> requested = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /** Shared by all loaders; daemon threads, so a waiting load never keeps the process alive. */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "image-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Views may only be touched on the main thread, so results are posted there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    /** Shows the placeholder until the image is loaded, and keeps it when loading fails. */
    public void displayImage(final String source, final ImageView view) {
        // This is recorded before the cache check, so a load still pending for the view's old
        // source cannot overwrite a cached hit.
        requested.put(view, source);
        Bitmap cached = memoryCache.get(source);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The placeholder also covers the old image of a recycled view.
        view.setImageResource(R.drawable.noimgn);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(source);
                if (bitmap != null) {
                    // Failures are not cached, so a later display tries the load again.
                    memoryCache.put(source, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a recycled view may wait for another image by now
                        if (bitmap != null && source.equals(requested.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String source) {
        // Anything that is not http(s) is taken as a file path. decodeFile gives null when the
        // file can't be decoded.
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            return BitmapFactory.decodeFile(source);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            // A stalled server holds one of the three shared threads for at most 15 s per phase.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 keeps the placeholder.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure, a bad address included, gives null, and the placeholder stays.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
