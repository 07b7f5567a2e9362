package app.sync;

import Y2.F_2;
import app.sync.b_2;

public abstract class MutexKt {
    private static final F_2 noOwnerToken = new F_2("NO_OWNER");
    private static final F_2 alreadyLockedToken = new F_2("ALREADY_LOCKED_BY_OWNER");

    public static final F_2 getNoOwnerToken() {
        return noOwnerToken;
    }

    public static final Mutex createMutex(boolean locked) {
        return new b_2(locked);
    }

    /**
     * Bit 0 of mask means locked was omitted, so the mutex starts unlocked. Other mask bits are
     * ignored.
     */
    public static Mutex createMutexWithDefaults(boolean locked, int mask, Object marker) {
        if ((mask & 1) != 0) {
            locked = false;
        }
        return createMutex(locked);
    }
}
