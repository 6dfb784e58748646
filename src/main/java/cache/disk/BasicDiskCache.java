package cache.disk;

import java.io.File;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * Base disk cache.
 *
 * @see cache.disk.AbstractDiskCache
 */
public class BasicDiskCache extends AbstractDiskCache {

    /**
     * @param cacheDir          Directory for file caching
     * @param reserveCacheDir   null-ok; Reserve directory for file caching. It's used when the primary directory isn't
     *                          available.
     * @param fileNameGenerator Name generator for cached files
     */
    public BasicDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        // Adds no behavior. Temp-file writes, cleanup and the reserve-directory fallback all come
        // from AbstractDiskCache.
        super(cacheDir, reserveCacheDir, fileNameGenerator);
    }
}
