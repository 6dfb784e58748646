package imagecache;

import app.util.AppUtils;
import naming.FileNameGenerator;

/**
 * Names each cached image file after the MD5 of its URI.
 */
public class DiskCacheNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String imageUri) {
        return AppUtils.md5(imageUri);
    }
}
