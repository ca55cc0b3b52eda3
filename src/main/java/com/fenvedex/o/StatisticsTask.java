/*
 * Pins the last snapshot and walks each index's B-tree recursively to count its pages, leaf
 * entries and overflow pages. It returns these as a tree of explain nodes and appends the index
 * manager's export when there is one. The snapshot is unpinned in finally, even if a walk throws.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.ExplainNode;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.TypeInfo;

/**
 * The statistics task: the depth, pages and entries of every B-tree of the last snapshot, and
 * the writes counted by the index manager.
 */
public final class StatisticsTask extends AdminTask {

    public StatisticsTask(MST store, FastHashMap control) {
        super(store, control);
    }

    @Override
    Object execute() {
        Snapshot snapshot = store.pinSnapshot(-1);
        try {
            TypeInfo[] indexes = snapshot.getCatalog().getIndexes();
            ExplainNode root = new ExplainNode("Statistics", indexes.length);
            for (TypeInfo t : indexes) {
                // Holds counts of pages, entries and overflow pages, in that order.
                long[] c = new long[3];
                PAG p = snapshot.loadPage(t.getDataTreeId());
                int depth = p.getDepth();
                count(snapshot, p, c);
                root.add(new ExplainNode(t.getName(), t.getIndexId(), new ExplainNode("Depth", depth),
                        new ExplainNode("Pages", c[0]), new ExplainNode("Entries", c[1]),
                        new ExplainNode("Overflow Pages", c[2])));
            }
            if (store.getIndexManager() != null) {
                root.add(store.getIndexManager().export());
            }
            return root;
        } finally {
            store.unpinSnapshot(snapshot);
        }
    }

    // Adds the pages, leaf entries and overflow pages under a page
    static void count(Snapshot snapshot, PAG p, long[] c) {
        c[0]++;
        ByteReader r = new ByteReader();
        for (int i = 0, n = p.count(); i < n; i++) {
            if (p.getDepth() > 0) {
                count(snapshot, snapshot.loadPage(p.childAt(i)), c);
            } else {
                c[1]++;
                if (p.readStored(i, r) instanceof OverflowKey) {
                    // Rounds the record length up over PAG.SIZE - 4 data bytes per page; with
                    // 4096-byte pages, a 10000-byte record counts (10000 + 4091) / 4092 = 3 pages.
                    c[2] += (r.readPackedInt() + PAG.SIZE - 5) / (PAG.SIZE - 4);
                }
            }
        }
    }
}
