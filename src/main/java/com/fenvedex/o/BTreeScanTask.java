/*
 * Reports every entry of one B-tree to the sink through a cursor with no range, with no key
 * attached to any report, then releases the cursor.
 */
package com.fenvedex.o;

import com.fenvedex.cache.Task;

/**
 * Reports every entry of one B-tree in key order.
 */
public final class BTreeScanTask extends Task {

    final TreeCursor cursor;
    final EntrySink result;
    final LockManager locks;

    public BTreeScanTask(Task parent, Snapshot snapshot, int treeId, EntrySink result, LockManager locks) {
        super(parent, 0);
        this.cursor = new TreeCursor(snapshot, treeId, null, false);
        this.result = result;
        this.locks = locks;
    }

    @Override
    public void compute() {
        while (cursor.advance()) {
            cursor.report(result, null, locks);
        }
        cursor.release();
    }
}
