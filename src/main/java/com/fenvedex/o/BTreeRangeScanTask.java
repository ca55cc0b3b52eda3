/*
 * Scans the entries of one B-tree inside a key range, using a cursor bound to that range, reports
 * each entry to the sink with no key, then releases the cursor.
 */
package com.fenvedex.o;

import com.fenvedex.cache.Task;

/**
 * Reports the entries of a key range of one B-tree.
 */
public final class BTreeRangeScanTask extends Task {

    final TreeCursor cursor;
    final EntrySink result;
    final LockManager locks;

    public BTreeRangeScanTask(Task parent, Snapshot snapshot, int treeId, KeyRange range, EntrySink result, LockManager locks) {
        super(parent, 0);
        this.cursor = new TreeCursor(snapshot, treeId, range, false);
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
