/*
 * Collects written characters and logs each completed line at debug level under the tag given to
 * the constructor; flush and close log any unfinished line.
 */
package util.log;

import android.util.Log;

import java.io.Writer;

/**
 * {@link java.io.Writer} that sends each written line to the Android debug log under the given tag.
 *
 * @see android.util.Log
 */
@Deprecated
public class LogWriter extends Writer {

    private final String tag;

    private StringBuilder buffer = new StringBuilder(128);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    private void flushLine() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void close() {
        flushLine();
    }

    @Override
    public void flush() {
        flushLine();
    }

    @Override
    public void write(char[] buff, int offset, int count) {
        for (int i = 0; i < count; i++) {
            char ch = buff[offset + i];
            // The newline itself is dropped, and an empty line logs nothing because flushLine
            // skips an empty buffer.
            if (ch == '\n') {
                flushLine();
            } else {
                buffer.append(ch);
            }
        }
    }
}
