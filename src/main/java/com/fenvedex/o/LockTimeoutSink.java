/*
 * Wraps an EntrySink so callers see a different lock timeout, while every other query and each
 * added entry goes straight to the wrapped sink.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.Value;

/**
 * A sink that passes entries on to another with a different lock timeout.
 */
public final class LockTimeoutSink implements EntrySink {

    final EntrySink target;
    final int lockTimeout;

    LockTimeoutSink(EntrySink target, int lockTimeout) {
        this.target = target;
        this.lockTimeout = lockTimeout;
    }

    /**
     * A LockTimeoutSink target is unwrapped first, so repeated calls replace the timeout instead
     * of stacking wrappers: wrapping with 5 and then with 10 yields one wrapper over the original
     * sink with timeout 10.
     */
    public static EntrySink withTimeout(EntrySink target, int lockTimeout) {
        return new LockTimeoutSink(target instanceof LockTimeoutSink ? ((LockTimeoutSink) target).target : target, lockTimeout);
    }

    @Override
    public long snapshotId() {
        return target.snapshotId();
    }

    @Override
    public ByteReader getReader() {
        return target.getReader();
    }

    @Override
    public int getLockMode() {
        return target.getLockMode();
    }

    @Override
    public int getLockTimeout() {
        return lockTimeout;
    }

    @Override
    public LockOwner getLockId() {
        return target.getLockId();
    }

    @Override
    public boolean isLocking() {
        return target.isLocking();
    }

    @Override
    public void add(int indexId, Value key, ByteReader reader) {
        target.add(indexId, key, reader);
    }
}
