/*
 * Frees every page of one B-tree in a writable snapshot as a task. purge walks the tree depth
 * first from the page given as treeId. Each inner page's children are freed before the page
 * itself. Each leaf entry read as an OverflowKey also has its overflow chain freed.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.Task;

/**
 * Frees the pages of a whole B-tree in a snapshot being written.
 */
public final class BTreePurgeTask extends Task {

    final WritableSnapshot snapshot;
    final int treeId;

    public BTreePurgeTask(Task parent, WritableSnapshot snapshot, int treeId) {
        super(parent, 0);
        this.snapshot = snapshot;
        this.treeId = treeId;
    }

    @Override
    public void compute() {
        purge(snapshot, treeId);
    }

    /** Frees a page and everything under it, overflow pages included. */
    static void purge(WritableSnapshot s, int page) {
        PAG p = s.loadPage(page);
        ByteReader r = new ByteReader();
        for (int i = 0, n = p.count(); i < n; i++) {
            if (p.getDepth() > 0) {
                purge(s, p.childAt(i));
            } else if (p.readStored(i, r) instanceof OverflowKey) {
                // An overflow entry stores a packed length followed by the number of its first
                // chain page.
                int len = r.readPackedInt();
                freeChain(s, r.readInt(), len);
            }
        }
        // The page is freed only after all of its children or overflow chains are done.
        s.freePage(page);
    }

    static void freeChain(WritableSnapshot s, int page, int length) {
        // Each chain page carries PAG.SIZE - 4 bytes, so the loop frees ceil(length / (PAG.SIZE -
        // 4)) pages; a length of 2 * (PAG.SIZE - 4) + 1 frees 3.
        for (int off = 0; off < length; off += PAG.SIZE - 4) {
            // The next page number sits in the first 4 bytes and is read before the page is freed.
            int next = ByteReader.readInt(s.loadPage(page).bytes, 0);
            s.freePage(page);
            page = next;
        }
    }
}
