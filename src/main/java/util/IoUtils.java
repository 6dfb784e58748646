package util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the disk cache.
 */
public final class IoUtils {

    /**
     * Told of the progress of a copy; returning false stops it.
     */
    public interface CopyListener {
        /**
         * @param current bytes copied so far
         * @param total   bytes expected, or -1 when unknown
         */
        boolean onBytesCopied(int current, int total);
    }

    /**
     * Copies the stream to the end. Returns false when the listener stopped the copy.
     */
    public static boolean copy(InputStream is, OutputStream os, CopyListener listener, int bufferSize) throws IOException {
        int total = is.available();
        if (total <= 0) { total = -1; }
        int current = 0;
        byte[] bytes = new byte[bufferSize];
        int count;
        while ((count = is.read(bytes, 0, bufferSize)) != -1) {
            os.write(bytes, 0, count);
            current += count;
            if (listener != null && !listener.onBytesCopied(current, total)) {
                return false;
            }
        }
        os.flush();
        return true;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) { return; }
        try {
            closeable.close();
        } catch (Exception ignored) { }
    }
}
