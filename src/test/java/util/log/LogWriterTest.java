/*
 * Checks through Robolectric's shadow log that a LogWriter logs each newline-ended line once under
 * its tag and skips the empty line. It also checks that text split over two writes ("thr" then
 * "ee") comes out as one line, "three", by the time close returns.
 */
package util.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {
    @Test
    public void eachLineIsLoggedOnceAndEmptyLinesAreDropped() throws Exception {
        LogWriter writer = new LogWriter("WSK:Test");
        writer.write("one\ntwo\n\nthr");
        writer.write("ee");
        writer.close();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WSK:Test")) { lines.add(item.msg); }
        assertEquals(List.of("one", "two", "three"), lines);
    }
}
