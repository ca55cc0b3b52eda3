package com.fenvedex.o;

/**
 * An iterator over a system B-tree, whose entries are not locked.
 */
public final class SystemBTreeIterator extends SingleBTreeIterator {

    public SystemBTreeIterator(Snapshot snapshot, int treeId, TargetedKeyRange range, boolean reverse, EntrySink result, boolean locking) {
        super(snapshot, treeId, range, reverse, result, locking);
    }

    @Override
    LockManager lockManager() {
        return null;
    }
}
