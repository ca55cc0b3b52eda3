package com.fenvedex.o;

/**
 * An iterator over a B-tree of user objects, locking entries as its result asks.
 */
public final class UserBTreeIterator extends SingleBTreeIterator {

    public UserBTreeIterator(Snapshot snp, int treeId, TargetedKeyRange range, boolean reverse, EntrySink result, boolean locking) {
        super(snp, treeId, range, reverse, result, locking);
    }

    @Override
    LockManager lockManager() {
        return snp.owner.lockManager;
    }
}
