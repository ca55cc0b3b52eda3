package com.fenvedex.o;

import com.fenvedex.cache.Task;

/**
 * Reports the entries of a key range of one B-tree.
 */
public final class RRT extends Task {

    final TreeCursor cursor;
    final CNS result;
    final LKM locks;

    public RRT(Task parent, SNP snp, int treeId, VLR range, CNS result, LKM locks) {
        super(parent, 0);
        this.cursor = new TreeCursor(snp, treeId, range, false);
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
