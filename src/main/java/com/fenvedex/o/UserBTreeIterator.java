package com.fenvedex.o;

/**
 * An iterator over a B-tree of user objects, locking entries as its result asks.
 */
public final class UserBTreeIterator extends SingleBTreeIterator {

    public UserBTreeIterator(Snapshot snapshot, int treeId, TargetedKeyRange range, boolean reverse, EntrySink result, boolean locking) {
        super(snapshot, treeId, range, reverse, result, locking);
    }

    @Override
    LockManager lockManager() {
        // Checks happen only when the result asks for lock modes 4 to 7 on a user index.
        return snapshot.owner.lockManager;
    }
}
