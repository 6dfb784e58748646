package imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.debugid.AppLog;
import cache.disk.BasicDiskCache;
import imageassist.QueueProcessingType;
import util.IoUtils;

/**
 * Loads images from the network on worker threads, keeps them on disk and in memory, and hands
 * them over on the main thread. One instance serves the whole app.
 */
public class ImageLoader {
    private static final String TAG = "WSK:ImageLoader";
    private static ImageLoader instance;

    private ImageLoaderConfig config;
    private ThreadPoolExecutor executor;
    private LruCache<String, Bitmap> memoryCache;
    private BasicDiskCache diskCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Told on the main thread how a load ended.
     */
    public interface Callback {
        void onLoaded(String uri, Bitmap bitmap);

        void onFailed(String uri, Exception cause);
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    /**
     * A later configuration replaces the earlier one; loads already queued still finish.
     */
    public synchronized void init(ImageLoaderConfig config) {
        if (executor != null) executor.shutdown();
        this.config = config;
        // Newest requests first: new tasks go to the head of the queue
        LinkedBlockingDeque<Runnable> queue = config.queueProcessingType == QueueProcessingType.LIFO
                ? new LinkedBlockingDeque<Runnable>() {
                    @Override
                    public boolean offer(Runnable task) {
                        return offerFirst(task);
                    }
                }
                : new LinkedBlockingDeque<Runnable>();
        executor = new ThreadPoolExecutor(config.threadPoolSize, config.threadPoolSize, 0, TimeUnit.MILLISECONDS, queue);
        memoryCache = new LruCache<String, Bitmap>(config.memoryCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        diskCache = new BasicDiskCache(new File(config.context.getCacheDir(), "images"),
                new File(config.context.getFilesDir(), "images"), config.fileNameGenerator);
    }

    /**
     * Shows the placeholder, then the image once loaded (unless the view was given another URI
     * meanwhile). A failed load keeps the placeholder.
     */
    public void displayImage(final String uri, final ImageView view, int placeholderResId) {
        if (placeholderResId != 0) view.setImageResource(placeholderResId);
        view.setTag(uri);
        loadImage(uri, new Callback() {
            @Override
            public void onLoaded(String loadedUri, Bitmap bitmap) {
                if (loadedUri.equals(view.getTag())) view.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed(String failedUri, Exception cause) {
            }
        });
    }

    public void loadImage(final String uri, final Callback callback) {
        if (config == null) throw new IllegalStateException("ImageLoader must be initialized first");
        if (uri == null || uri.length() == 0) {
            deliver(uri, null, new IllegalArgumentException("Empty image URI"), callback);
            return;
        }
        Bitmap cached = memoryCache.get(uri);
        if (cached != null) {
            deliver(uri, cached, null, callback);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = fetch(uri);
                    memoryCache.put(uri, bitmap);
                    deliver(uri, bitmap, null, callback);
                } catch (Exception e) {
                    if (config.logging) AppLog.logException(TAG, "Can't load image " + uri, e);
                    deliver(uri, null, e, callback);
                }
            }
        });
    }

    /**
     * From the disk cache, else downloaded into it first.
     */
    private Bitmap fetch(String uri) throws Exception {
        File file = diskCache.get(uri);
        if (!file.exists()) {
            if (config.logging) Log.d(TAG, "Downloading " + uri);
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            try {
                if (conn.getResponseCode() != 200) throw new java.io.IOException("HTTP " + conn.getResponseCode());
                InputStream in = conn.getInputStream();
                try {
                    if (!diskCache.put(uri, in, null)) throw new java.io.IOException("Can't cache " + uri);
                } finally {
                    IoUtils.closeQuietly(in);
                }
            } finally {
                conn.disconnect();
            }
            file = diskCache.get(uri);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) throw new java.io.IOException("Not an image: " + uri);
        return bitmap;
    }

    private void deliver(final String uri, final Bitmap bitmap, final Exception error, final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) callback.onLoaded(uri, bitmap);
                else callback.onFailed(uri, error);
            }
        });
    }
}
