/*
 * Copies the last committed snapshot into a new page file. The snapshot is pinned, its header is
 * cloned under the lock manager's monitor, and each page it maps is copied to a fresh page of the
 * copy. A snapshot record is then written that maps the same logical pages to their new physical
 * pages. The pin is released even on failure, and an explain node reports the target, snapshot id
 * and page count.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ExplainNode;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.Messages;

/**
 * The backup task: writes the last committed snapshot, a consistent state, to a new database
 * file named by the control map's "file", which opens with the same content.
 */
public final class BackupTask extends AdminTask {

    public BackupTask(MST store, FastHashMap control) {
        super(store, control);
    }

    @Override
    Object execute() {
        Object target = control.get("file");
        if (target == null) {
            throw Messages.INVALID_ARGUMENT.create("null", "the backup file");
        }
        // -1 selects the last committed snapshot; the pin keeps it live, so its pages are not
        // reclaimed and reused while being copied.
        Snapshot snapshot = store.pinSnapshot(-1);
        try {
            byte[] header;
            // Writers hold this monitor, so the header is not cloned mid-change.
            synchronized (store.lockManager) {
                header = snapshot.header.bytes.clone();
            }
            PageFile copy = new PageFile(target.toString(), 2);
            int pages = 0;
            try {
                // Entries left 0 mark logical pages without a physical page, as in the source map.
                int[] map = new int[Math.max(snapshot.pageCount, 16)];
                for (int i = 0; i < snapshot.pageCount; i++) {
                    // A zero entry has no page to copy, so it stays 0 in the new map.
                    if (snapshot.pageMap[i] != 0) {
                        map[i] = copy.allocate();
                        copy.write(map[i], store.pageFile.read(snapshot.pageMap[i]));
                        pages++;
                    }
                }
                // Same id and page count, remapped pages and cloned header; encode writes only
                // these, so no catalog is needed.
                copy.writeRecord(DatabaseManager.encode(new Snapshot(store, snapshot.id, map, snapshot.pageCount, new PAG(0, header), null)));
            } finally {
                // Closes the copy even when a page write fails.
                copy.close();
            }
            return new ExplainNode("Backup", target.toString(), new ExplainNode("Snapshot", snapshot.id),
                    new ExplainNode("Pages", pages));
        } finally {
            store.unpinSnapshot(snapshot);
        }
    }
}
