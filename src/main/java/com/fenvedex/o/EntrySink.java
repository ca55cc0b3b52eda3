package com.fenvedex.o;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.Value;

/**
 * A sink of B-tree entries with the options of its request: snapshot, lock mode and timeout.
 */
public interface EntrySink {

    /**
     * The snapshot the entries are read from.
     */
    long snapshotId();

    /** Returns the reader that entries are read with. */
    ByteReader getReader();

    int getLockMode();

    int getLockTimeout();

    /**
     * Null when entries are read with no lock owner, as with EntryCollector's short constructor.
     */
    LockOwner getLockId();

    /** Tells whether entries are locked as they are reported. */
    boolean isLocking();

    /**
     * Takes an entry: the reader stands at its packed length and record bytes. An index id of
     * Integer.MIN_VALUE with null key and reader marks the end of a range.
     */
    void add(int indexId, Value key, ByteReader reader);
}
