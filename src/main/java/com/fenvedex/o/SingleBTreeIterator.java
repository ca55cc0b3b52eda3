package com.fenvedex.o;

/**
 * An iterator over a key range of one B-tree.
 */
public abstract class SingleBTreeIterator extends TreeCursor implements BTreeIterator {

    final EntrySink result;
    final boolean locking;
    /** Whether the iterator stands at an entry not reported yet (as MergingBTreeIterator moves it). */
    boolean hasPendingEntry;

    SingleBTreeIterator(Snapshot snapshot, int treeId, TargetedKeyRange range, boolean reverse, EntrySink result, boolean locking) {
        super(snapshot, treeId, range, reverse);
        this.result = result;
        this.locking = locking;
    }

    @Override
    public boolean next() {
        // Nothing is reported once advance returns false.
        if (!advance()) {
            return false;
        }
        report();
        return true;
    }

    void report() {
        // Entries are locked only when the iterator was built with locking. Otherwise a null lock
        // manager is passed.
        report(result, null, locking ? lockManager() : null);
    }

    /** Returns the lock manager that entries are locked with, or null for none. */
    abstract LockManager lockManager();

    @Override
    public void close() {
        // MergingBTreeIterator closes each of its iterators through this.
        release();
    }
}
