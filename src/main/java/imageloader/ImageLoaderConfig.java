package imageloader;

import android.content.Context;

import imageassist.QueueProcessingType;
import imagecache.DiskCacheNameGenerator;
import naming.FileNameGenerator;

/**
 * Settings of the image loader: worker threads, queue order, memory cache size and the names of
 * the files in the disk cache.
 */
public class ImageLoaderConfig {
    final Context context;
    final int threadPoolSize;
    final int memoryCacheSize;
    final FileNameGenerator fileNameGenerator;
    final QueueProcessingType queueProcessingType;
    final boolean logging;

    private ImageLoaderConfig(Builder builder) {
        context = builder.context;
        threadPoolSize = builder.threadPoolSize;
        memoryCacheSize = builder.memoryCacheSize;
        fileNameGenerator = builder.fileNameGenerator;
        queueProcessingType = builder.queueProcessingType;
        logging = builder.logging;
    }

    public static class Builder {
        private final Context context;
        private int threadPoolSize = 0;
        private int memoryCacheSize = 0;
        private FileNameGenerator fileNameGenerator;
        private QueueProcessingType queueProcessingType;
        private boolean logging = false;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder threadPoolSize(int size) {
            threadPoolSize = size;
            return this;
        }

        /**
         * Fills in what is not set yet: 3 threads, a 2 MiB memory cache, MD5 file names, FIFO.
         */
        public Builder setDefaults() {
            if (threadPoolSize <= 0) threadPoolSize = 3;
            if (memoryCacheSize <= 0) memoryCacheSize = 2 * 1024 * 1024;
            if (fileNameGenerator == null) fileNameGenerator = new DiskCacheNameGenerator();
            if (queueProcessingType == null) queueProcessingType = QueueProcessingType.FIFO;
            return this;
        }

        public Builder setDiskCache(FileNameGenerator generator) {
            fileNameGenerator = generator;
            return this;
        }

        public Builder setMemoryCacheSize(int bytes) {
            memoryCacheSize = bytes;
            return this;
        }

        public Builder setQueueProcessingType(QueueProcessingType type) {
            queueProcessingType = type;
            return this;
        }

        public Builder enableLogging() {
            logging = true;
            return this;
        }

        public ImageLoaderConfig build() {
            setDefaults();
            return new ImageLoaderConfig(this);
        }
    }
}
