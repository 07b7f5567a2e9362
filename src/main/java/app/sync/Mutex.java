/*
 * Declares an owner-aware lock whose lock method has the Java shape of a Kotlin suspending call.
 */
package app.sync;

public interface Mutex {
    boolean isLocked();

    Object lock(Object owner, kotlin.coroutines.Continuation continuation);

    void unlock(Object owner);

    public static abstract class MutexDefaults {
        public static void unlockWithDefaults(Mutex mutex, Object owner, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            // Bit 0 of mask marks owner as omitted, so null is passed to unlock.
            if ((mask & 1) != 0) {
                owner = null;
            }
            mutex.unlock(owner);
        }
    }
}
