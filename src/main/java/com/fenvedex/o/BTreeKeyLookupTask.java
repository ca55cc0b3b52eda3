/*
 * Looks up each key of a group in one B-tree through a single cursor, in group order, and reports
 * the exact matches to the sink. The cursor is released once every key has been tried.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ChangeGroup;
import com.fenvedex.cache.Task;
import com.fenvedex.cache.Value;

/**
 * Looks up a group of keys in one B-tree and reports the entries found.
 */
public final class BTreeKeyLookupTask extends Task {

    final TreeCursor cursor;
    final ChangeGroup keys;
    final EntrySink result;
    final LockManager locks;

    public BTreeKeyLookupTask(Task parent, Snapshot snapshot, int treeId, ChangeGroup keys, EntrySink result, LockManager locks) {
        super(parent, 0);
        this.cursor = new TreeCursor(snapshot, treeId, null, false);
        this.keys = keys;
        this.result = result;
        this.locks = locks;
    }

    @Override
    public void compute() {
        for (int i = 0, n = keys.size(); i < n; i++) {
            Value k = keys.get(i);
            // A key that is not found reports nothing.
            if (cursor.seekExact(StoredValues.plain(k))) {
                // Only a ReportedKey is handed to report with the entry; any other key passes
                // null.
                cursor.report(result, k instanceof ReportedKey ? k : null, locks);
            }
        }
        cursor.release();
    }
}
