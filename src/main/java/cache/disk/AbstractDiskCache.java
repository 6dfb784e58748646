/*
 * Maps an image URI to a file in a cache directory and writes image data there, either as a
 * compressed bitmap or as a copied stream. Both put methods resolve the target through getFile and
 * write to a sibling .tmp file. They rename that file onto the target only after a complete write,
 * so a partly written image never sits under the final name. getFile rechecks the directories on
 * every call.
 */
package cache.disk;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cache.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;

/**
 * Provides suitable file for incoming objects and managing cache directory
 */
public abstract class AbstractDiskCache implements DiskCache {
    /**
     * Default bitmap compress format when saving image to cache
     */
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    /**
     * Default bitmap compress quality when saving image to cache
     */
    protected static final int DEFAULT_COMPRESS_QUALITY = 100;
    /** {@value} */
    protected static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Kb

    protected final File cacheDir;
    protected final File reserveCacheDir;
    protected final FileNameGenerator fileNameGenerator;

    /**
     * Used as the buffer size of the output stream and, in the stream put, passed to the copy as
     * well.
     */
    protected int bufferSize = DEFAULT_BUFFER_SIZE;

    /**
     * Format and quality apply only to the bitmap put.
     */
    protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    protected int quality = DEFAULT_COMPRESS_QUALITY;

    @Override
    public File get(String imageUri) {
        // Returns the resolved path whether or not a cached file exists there.
        return getFile(imageUri);
    }

    public AbstractDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }

        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    @Override
    public boolean put(String imageUri, Bitmap bitmap) throws FileNotFoundException {
        File imageFile = getFile(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        // If the temp file can't be opened, FileNotFoundException leaves before the try, so there
        // is nothing to delete and the bitmap isn't recycled.
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
        boolean savedSuccessfully = false;
        try {
            savedSuccessfully = bitmap.compress(compressFormat, quality, os);
        } finally {
            IoUtils.closeSilently(os);
            // Closing first puts all buffered bytes on disk before the rename; a failed rename
            // counts as a failed save, and the temp file is then deleted.
            if (savedSuccessfully && !tmpFile.renameTo(imageFile)) {
                savedSuccessfully = false;
            }
            if (!savedSuccessfully) {
                tmpFile.delete();
            }
        }
        // Reached after any save attempt that returned normally, whether it succeeded or not.
        bitmap.recycle();
        return savedSuccessfully;
    }

    @Override
    public boolean put(String imageUri, InputStream stream, IoUtils.CopyListener listener) throws IOException {
        File imageFile = getFile(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        boolean loaded = false;
        try {
            // Opening inside the outer try means a failure here still reaches the cleanup below;
            // this method doesn't close the input stream.
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
            try {
                loaded = IoUtils.copyStream(stream, os, listener, bufferSize);
            } finally {
                IoUtils.closeSilently(os);
            }
        } finally {
            if (loaded && !tmpFile.renameTo(imageFile)) {
                loaded = false;
            }
            if (!loaded) {
                tmpFile.delete();
            }
        }
        return loaded;
    }

    /**
     * Returns file object (not null) for incoming parameters. When the cache directory can't be created, the reserve
     * cache directory is used if it exists or can be created.
     *
     * @param imageUri Original image URI
     * @return File object (not null)
     */
    protected File getFile(String imageUri) {
        String fileName = fileNameGenerator.generate(imageUri);
        File dir = cacheDir;
        // When neither directory exists or can be created, dir stays cacheDir and a path there is
        // still returned.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }
        return new File(dir, fileName);
    }
}
