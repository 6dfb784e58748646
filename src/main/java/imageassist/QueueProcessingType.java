package imageassist;

/**
 * Order in which queued image loads run: oldest first or newest first.
 */
public enum QueueProcessingType {
    FIFO, LIFO
}
