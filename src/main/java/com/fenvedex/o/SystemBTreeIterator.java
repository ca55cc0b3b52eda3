package com.fenvedex.o;

/**
 * An iterator over a system B-tree, whose entries are not locked.
 */
public final class SystemBTreeIterator extends SingleBTreeIterator {

    public SystemBTreeIterator(Snapshot snp, int treeId, TargetedKeyRange range, boolean reverse, EntrySink result, boolean locking) {
        super(snp, treeId, range, reverse, result, locking);
    }

    @Override
    LockManager lockManager() {
        return null;
    }
}
