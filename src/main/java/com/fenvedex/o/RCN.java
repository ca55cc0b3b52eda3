package com.fenvedex.o;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.Value;

/**
 * A sink that passes entries on to another with a different lock timeout.
 */
public final class RCN implements CNS {

    final CNS target;
    final int lockTimeout;

    RCN(CNS target, int lockTimeout) {
        this.target = target;
        this.lockTimeout = lockTimeout;
    }

    public static CNS withTimeout(CNS target, int lockTimeout) {
        return new RCN(target instanceof RCN ? ((RCN) target).target : target, lockTimeout);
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
    public SID getLockId() {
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
