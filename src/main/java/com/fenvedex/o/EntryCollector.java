package com.fenvedex.o;

import com.fenvedex.cache.ArrayListSet;
import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.TypeRecord;
import com.fenvedex.cache.Value;

/**
 * A sink that collects the entries it is given, skipping the end marker of a range.
 */
public class EntryCollector implements EntrySink {

    final long snapshotId;
    final LockOwner lockId;
    final int lockMode;
    final int lockTimeout;
    final ByteReader reader = new ByteReader();
    final ArrayListSet<TypeRecord> results = new ArrayListSet<>(8);

    public EntryCollector(long snapshotId) {
        // No owner and mode 0, so entries are collected without locking.
        this(snapshotId, null, 0, 0);
    }

    public EntryCollector(long snapshotId, LockOwner lockId, int lockMode, int lockTimeout) {
        this.snapshotId = snapshotId;
        this.lockId = lockId;
        this.lockMode = lockMode;
        this.lockTimeout = lockTimeout;
    }

    @Override
    public long snapshotId() {
        return snapshotId;
    }

    @Override
    public ByteReader getReader() {
        return reader;
    }

    @Override
    public int getLockMode() {
        return lockMode;
    }

    @Override
    public int getLockTimeout() {
        return lockTimeout;
    }

    @Override
    public LockOwner getLockId() {
        return lockId;
    }

    @Override
    public boolean isLocking() {
        // Only modes 4 to 7, the lock modes of LockManager, lock entries.
        return lockMode >= 4 && lockMode <= 7;
    }

    @Override
    public synchronized void add(int indexId, Value key, ByteReader reader) {
        // The end marker carries a null reader, so it must be skipped before reading.
        if (indexId != Integer.MIN_VALUE) {
            // The record is its packed length followed by that many bytes.
            results.add(new TypeRecord(indexId, key, reader.readBytes(reader.readPackedInt())));
        }
    }

    /** Returns the entries collected so far, each with its index id, key and record. */
    public synchronized TypeRecord[] getResults() {
        // A new array on each call, unchanged by later adds.
        return results.toArray(new TypeRecord[results.size()]);
    }

    /** Returns the entries with their keys as names and their records decoded as values. */
    public synchronized NamedEntry[] getEntries() {
        NamedEntry[] r = new NamedEntry[results.size()];
        for (int i = 0; i < r.length; i++) {
            TypeRecord t = results.get(i);
            // The key is named by String.valueOf; the record bytes are decoded by
            // StoredValues.read.
            r[i] = new NamedEntry(String.valueOf(t.getKeyValue()), StoredValues.read(new ByteReader(t.getBytes())));
        }
        return r;
    }
}
