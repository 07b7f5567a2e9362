package app.sync;

/** The Mutex returned by MutexKt.createMutex: hands every call on to a kotlinx Mutex. */
final class MutexImpl implements Mutex {
    private final kotlinx.coroutines.sync.Mutex delegate;

    public MutexImpl(boolean locked) {
        this.delegate = kotlinx.coroutines.sync.MutexKt.Mutex(locked);
    }

    @Override
    public boolean isLocked() {
        return this.delegate.isLocked();
    }

    @Override
    public Object lock(Object owner, kotlin.coroutines.Continuation continuation) {
        return this.delegate.lock(owner, continuation);
    }

    @Override
    public void unlock(Object owner) {
        this.delegate.unlock(owner);
    }
}
