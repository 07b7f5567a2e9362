/*
 * Holds two marker symbols and builds Mutex instances backed by MutexImpl.
 */
package app.sync;

import kotlinx.coroutines.internal.Symbol;

public abstract class MutexKt {
    private static final Symbol noOwnerToken = new Symbol("NO_OWNER");
    private static final Symbol alreadyLockedToken = new Symbol("ALREADY_LOCKED_BY_OWNER");

    public static final Symbol getNoOwnerToken() {
        return noOwnerToken;
    }

    public static final Mutex createMutex(boolean locked) {
        return new MutexImpl(locked);
    }

    public static Mutex createMutexWithDefaults(boolean locked, int mask, Object marker) {
        // Bit 0 of mask marks locked as omitted, making it false so the mutex starts unlocked;
        // marker is not used.
        if ((mask & 1) != 0) {
            locked = false;
        }
        return createMutex(locked);
    }
}
