package com.fenvedex.o;

import com.fenvedex.cache.ChangeGroup;
import com.fenvedex.cache.Task;
import com.fenvedex.cache.Value;

/**
 * Looks up a group of keys in one B-tree and reports the entries found.
 */
public final class RST extends Task {

    final TreeCursor cursor;
    final ChangeGroup keys;
    final CNS result;
    final LKM locks;

    public RST(Task parent, SNP snp, int treeId, ChangeGroup keys, CNS result, LKM locks) {
        super(parent, 0);
        this.cursor = new TreeCursor(snp, treeId, null, false);
        this.keys = keys;
        this.result = result;
        this.locks = locks;
    }

    @Override
    public void compute() {
        for (int i = 0, n = keys.size(); i < n; i++) {
            Value k = keys.get(i);
            if (cursor.seekExact(VUT.plain(k))) {
                cursor.report(result, k instanceof EXV ? k : null, locks);
            }
        }
        cursor.release();
    }
}
