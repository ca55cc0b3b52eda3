package com.fenvedex.o;

import com.fenvedex.cache.Task;

/**
 * Reports every entry of one B-tree in key order.
 */
public final class RAT extends Task {

    final TreeCursor cursor;
    final CNS result;
    final LKM locks;

    public RAT(Task parent, SNP snp, int treeId, CNS result, LKM locks) {
        super(parent, 0);
        this.cursor = new TreeCursor(snp, treeId, null, false);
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
