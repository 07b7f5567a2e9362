package app.sync;

import kotlinx.coroutines.internal.Symbol;

/** Semaphore constants shared by SemaphoreSegment. */
public abstract class SemaphoreKt {
    private static final int SEGMENT_SIZE =
            Integer.getInteger("kotlinx.coroutines.semaphore.segmentSize", 16);
    private static final Symbol CANCELLED = new Symbol("CANCELLED");

    /** Slots per semaphore segment (16, or the system property kotlinx.coroutines.semaphore.segmentSize). */
    public static int getSegmentSize() {
        return SEGMENT_SIZE;
    }

    /** The marker written into a cancelled slot. */
    public static Symbol getCancelled() {
        return CANCELLED;
    }
}
