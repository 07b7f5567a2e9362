/*
 * Tests the Mutex through its suspend-style Java signature: lock(owner, continuation) either
 * returns at once or returns COROUTINE_SUSPENDED and later resumes the continuation. `waiter`
 * records each resumption, so `resumed` shows when a waiting lock was granted. The second test
 * calls the generated defaults helpers, where bit 0 of the mask replaces the first argument with
 * its default.
 */
package app.sync;

import static kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.sync.Mutex.MutexDefaults;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class MutexTest {
    private final List<Object> resumed = new ArrayList<>();
    /**
     * Its empty context suffices because the mutex only needs something to resume; each result
     * lands in `resumed`.
     */
    private final Continuation<Object> waiter = new Continuation<>() {
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        public void resumeWith(Object result) {
            resumed.add(result);
        }
    };

    @Test
    public void secondLockSuspendsUntilTheOwnerUnlocks() {
        Mutex mutex = MutexKt.createMutex(false);
        // A free mutex is taken without suspending.
        assertNotSame(getCOROUTINE_SUSPENDED(), mutex.lock("first", waiter));
        assertTrue(mutex.isLocked());
        assertSame(getCOROUTINE_SUSPENDED(), mutex.lock("second", waiter));
        // Only the owner may unlock; "second" is waiting, not holding, and the wait is not
        // disturbed.
        assertThrows(IllegalStateException.class, () -> mutex.unlock("second"));
        assertEquals(List.of(), resumed);

        mutex.unlock("first");
        // Unlocking hands the lock straight to the waiter, resumed with Unit, so the mutex stays
        // locked under "second".
        assertEquals(List.of(Unit.INSTANCE), resumed);
        assertTrue(mutex.isLocked());
        mutex.unlock("second");
        assertFalse(mutex.isLocked());
    }

    @Test
    public void defaultsHelpersApplyMaskBitZero() {
        assertTrue(MutexKt.createMutexWithDefaults(true, 0, null).isLocked());
        // Mask 1 swaps the true for the default, which leaves the mutex unlocked.
        assertFalse(MutexKt.createMutexWithDefaults(true, 1, null).isLocked());
        // Locked from the start: held by no owner, so only an omitted (null) owner may unlock.
        Mutex held = MutexKt.createMutex(true);
        assertThrows(IllegalStateException.class, () -> MutexDefaults.unlockWithDefaults(held, "other", 0, null));
        // A non-null last argument throws before anything else, so the mutex stays locked.
        assertThrows(UnsupportedOperationException.class, () -> MutexDefaults.unlockWithDefaults(held, null, 1, "marker"));
        assertTrue(held.isLocked());
        // Bit 0 set replaces "other" with the default null owner, which may unlock.
        MutexDefaults.unlockWithDefaults(held, "other", 1, null);
        assertFalse(held.isLocked());
    }
}
