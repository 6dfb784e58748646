package cache;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.nostra13.universalimageloader.utils.IoUtils;

/**
 * Disk cache of images, one file per image URI.
 */
public interface DiskCache {
    /**
     * Returns the cache file of the URI (it may not exist yet).
     */
    File get(String imageUri);

    boolean put(String imageUri, Bitmap bitmap) throws IOException;

    /**
     * The listener is the IoUtils.CopyListener of Universal Image Loader, which is told how many
     * bytes were copied as the stream is written.
     */
    boolean put(String imageUri, InputStream stream, IoUtils.CopyListener listener) throws IOException;
}
