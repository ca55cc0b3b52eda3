package com.fenvedex.o;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.fenvedex.cache.ArrayListSet;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.ObjectRef;
import com.fenvedex.cache.Storage;
import com.fenvedex.cache.Value;

/**
 * The object lock manager of a store; also the monitor of its writes.
 * <p>
 * Modes: 0 releases the caller's lock, 4 is a shared read lock, 5 and 6 are exclusive write
 * locks, 7 registers a lock without waiting. A lock taken by an owner stays until the owner
 * releases it or commits a change of the object: then it is handed over to the committed
 * snapshot and blocks owners whose snapshot is older than that commit (the change is newer than
 * what they read), until no reader of an older snapshot is left. A timeout below 0 waits without
 * a limit, 0 does not wait.
 */
public final class LockManager implements Describable {

    /** The lock of one object. */
    public static final class Entry {

        final ObjectRef object;
        Object owner;
        int mode;
        /** The committed snapshot the lock was handed over to, or 0 while an owner holds it. */
        long snapshotId;
        /**
         * Further owners sharing a mode 4 lock; the first of them becomes owner when the owner
         * leaves.
         */
        ArrayList<Object> sharers;

        Entry(ObjectRef object, Object owner, int mode) {
            this.object = object;
            this.owner = owner;
            this.mode = mode;
        }

        public Object getOwner() {
            return owner;
        }

        public void setSnapshotId(long snapshotId) {
            this.snapshotId = snapshotId;
        }

        boolean holds(Object o) {
            return owner == o || sharers != null && sharers.contains(o);
        }

        @Override
        public String toString() {
            return object + (snapshotId != 0 ? "@" + snapshotId : " by " + owner);
        }
    }

    final DatabaseManager store;
    final HashMap<ObjectRef, Entry> locks = new HashMap<>();
    boolean closed;

    LockManager(DatabaseManager store) {
        this.store = store;
    }

    /** Takes or checks a lock through the store, which reports a conflict as an error. */
    void check(LockOwner owner, long snapshotId, int indexId, Value key, int mode, int timeout) {
        ((Storage) store).checkWrite(owner, snapshotId, indexId, key, mode, timeout);
    }

    /** Registers a lock of an owner without a conflict check, unless another owner holds it. */
    public synchronized void register(LockOwner owner, int indexId, Value key) {
        // Keys go through StoredValues.plain, as in acquire and find, so the same object maps to
        // one entry.
        ObjectRef k = new ObjectRef(indexId, StoredValues.plain(key));
        Entry e = locks.get(k);
        // A lock held by any owner is kept as it is; one handed over to a snapshot is replaced.
        if (e == null || e.snapshotId != 0) {
            e = new Entry(k, owner, 7);
            locks.put(k, e);
        }
    }

    /**
     * Takes a lock: returns 0 when granted, -1 when refused (held by another owner beyond the
     * timeout, or changed by a commit newer than the caller's snapshot).
     */
    public synchronized int acquire(LockOwner owner, long snapshotId, int indexId, Value key, int mode, int timeout) {
        ObjectRef k = new ObjectRef(indexId, StoredValues.plain(key));
        // Mode 0 drops only a lock held by an owner; a handed-over lock waits for releaseLocks.
        if (mode == 0) {
            Entry e = locks.get(k);
            if (e != null && e.snapshotId == 0) {
                unhold(e, owner);
            }
            return 0;
        }
        // One deadline for the whole loop, so time spent in earlier waits counts against the
        // timeout.
        long deadline = System.currentTimeMillis() + timeout;
        for (;;) {
            if (closed) {
                return -1;
            }
            Entry e = locks.get(k);
            if (e == null) {
                locks.put(k, new Entry(k, owner, mode));
                return 0;
            }
            // Example: a lock handed over to 12 refuses another owner reading snapshot 10 but goes
            // to one reading 12.
            if (e.snapshotId != 0) {
                if (e.owner != owner && snapshotId < e.snapshotId) {
                    return -1;
                }
                locks.put(k, new Entry(k, owner, mode));
                return 0;
            }
            boolean others = e.owner != owner || e.sharers != null && !e.sharers.isEmpty();
            if (!others) {
                // A sole holder keeps the stronger mode: holding 4 and asking for 5 leaves 5.
                e.mode = Math.max(e.mode, mode);
                return 0;
            }
            // Shared reads never wait; the caller joins the sharers only once.
            if (mode == 4 && e.mode == 4) {
                if (!e.holds(owner)) {
                    if (e.sharers == null) {
                        e.sharers = new ArrayList<>(2);
                    }
                    e.sharers.add(owner);
                }
                return 0;
            }
            // A negative timeout gives wait(0), which waits until notified.
            long wait = timeout < 0 ? 0 : deadline - System.currentTimeMillis();
            if (timeout == 0 || timeout > 0 && wait <= 0) {
                return -1;
            }
            try {
                // unhold, releaseLocks, releaseOwner and close notify; each wakeup checks the lock
                // anew.
                wait(wait);
            } catch (InterruptedException x) {
                // An interrupt refuses the lock; catching it clears the thread's interrupt status.
                return -1;
            }
        }
    }

    // Drops an owner from the holders of a lock
    void unhold(Entry e, Object owner) {
        if (e.sharers != null) {
            e.sharers.remove(owner);
        }
        if (e.owner == owner) {
            e.owner = e.sharers != null && !e.sharers.isEmpty() ? e.sharers.remove(0) : null;
        }
        if (e.owner == null) {
            locks.remove(e.object);
        }
        notifyAll();
    }

    /** Releases the locks handed over to a snapshot that are not taken again since. */
    public synchronized void releaseLocks(long snapshotId, ArrayListSet entries) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            // An entry replaced by a new owner since the handover is left alone.
            if (locks.get(e.object) == e && e.snapshotId == snapshotId) {
                locks.remove(e.object);
            }
        }
        notifyAll();
    }

    /** Releases every lock that an owner holds. */
    public synchronized void releaseOwner(LockOwner owner) {
        // Iterates over a copy because unhold removes entries from locks.
        for (Iterator<Entry> it = new ArrayList<>(locks.values()).iterator(); it.hasNext();) {
            Entry e = it.next();
            // Locks handed over to snapshots are not an owner's to release.
            if (e.snapshotId == 0 && e.holds(owner)) {
                unhold(e, owner);
            }
        }
        // The owner's locks on objects it committed now belong to the snapshot: waiters decide anew
        notifyAll();
    }

    /** Tells whether no lock is held, so that there is nothing to check. */
    public synchronized boolean isDisabled() {
        // Handed-over locks count too, so only an empty table disables checks.
        return locks.isEmpty();
    }

    public synchronized Entry find(int indexId, Value key) {
        return locks.get(new ObjectRef(indexId, StoredValues.plain(key)));
    }

    synchronized int size() {
        return locks.size();
    }

    /** Refuses every waiting and later request. */
    synchronized void close() {
        closed = true;
        notifyAll();
    }

    @Override
    public synchronized void describe(FastHashMap map) {
        map.put("name", "LockManager");
        map.put("locks", locks.size());
    }

    @Override
    public String toString() {
        return "LockManager";
    }
}
