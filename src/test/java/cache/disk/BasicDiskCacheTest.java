/*
 * Tests BasicDiskCache, which stores downloaded streams and bitmaps as files named by a
 * FileNameGenerator inside a cache directory. The checks cover writing through a temporary ".tmp"
 * file that must be gone afterwards, a progress listener that can abort the copy and leave nothing
 * on disk, and a fallback to a reserve directory when the main one cannot be created.
 */
package cache.disk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

@RunWith(RobolectricTestRunner.class)
public class BasicDiskCacheTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Deterministic names let the test work out the expected file path itself.
     */
    private final FileNameGenerator names = uri -> "f" + uri.hashCode();

    @Test
    public void streamIsStoredUnderItsNameThroughTheTempFile() throws Exception {
        File dir = new File(tmp.getRoot(), "cache");
        BasicDiskCache cache = new BasicDiskCache(dir, null, names);
        // 100000 bytes cycling through every byte value, so the stored file can be compared byte
        // for byte.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) { data[i] = (byte) i; }
        assertTrue(cache.put("http://x/a.png", new ByteArrayInputStream(data), null));
        File file = cache.get("http://x/a.png");
        assertEquals(new File(dir, names.generate("http://x/a.png")), file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // After a successful put only the final file remains; the ".tmp" sibling used during the
        // copy is gone.
        assertFalse(new File(file.getPath() + ".tmp").exists());

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(cache.put("http://x/b.png", bitmap));
        assertTrue(cache.get("http://x/b.png").length() > 0);
    }

    @Test
    public void copyStoppedByTheListenerLeavesNoFile() throws Exception {
        BasicDiskCache cache = new BasicDiskCache(tmp.newFolder("c"), null, names);
        byte[] data = new byte[200000];
        int[] calls = {0};
        // The listener returns true on its first call (++ gives 1 < 2) and false on its second (2
        // < 2), so the copy of 200000 bytes is stopped at the second progress report.
        boolean loaded = cache.put("u", new ByteArrayInputStream(data), (current, total) -> ++calls[0] < 2);
        assertFalse(loaded);
        assertEquals(2, calls[0]);
        File file = cache.get("u");
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void reserveDirectoryIsUsedWhenTheCacheDirectoryCannotBeMade() throws Exception {
        // A plain file as the parent makes the cache directory impossible to create, forcing the
        // cache onto the reserve directory.
        File blocker = tmp.newFile("plain-file");
        File reserve = new File(tmp.getRoot(), "reserve");
        BasicDiskCache cache = new BasicDiskCache(new File(blocker, "cache"), reserve, names);
        assertEquals(reserve, cache.get("u").getParentFile());
        assertTrue(cache.put("u", new ByteArrayInputStream(new byte[]{1, 2, 3}), null));
        // The three stored bytes end up in the reserve directory under the generated name.
        assertEquals(3, new File(reserve, names.generate("u")).length());
    }
}
