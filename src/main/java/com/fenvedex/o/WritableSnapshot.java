package com.fenvedex.o;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;

import com.fenvedex.cache.ArrayListSet;
import com.fenvedex.cache.IntArrayList;

/**
 * A snapshot being written over a base snapshot: a page is copied before it changes, and the
 * copies stay in memory until commit writes them to new places in the file.
 */
public final class WritableSnapshot extends Snapshot {

    /** Pages copied or created by this snapshot, which it may change in place. */
    final HashSet<Integer> own = new HashSet<>();
    boolean ownCatalog;

    WritableSnapshot(DatabaseManager owner, Snapshot base, ArrayListSet replayed) {
        // Id -1: the snapshot has no id until commit.
        super(owner, -1, base.pageMap.clone(), base.pageCount, null, base.catalog);
        this.readId = base.readId;
        PAG h = new PAG(0, base.header.bytes.clone());
        // The changed slots, retired pages and changes carry over only from a prepared base.
        h.changed = base.prepared && base.header.changed != null ? (BitSet) base.header.changed.clone() : new BitSet();
        this.header = h;
        this.dirty = base.dirty != null ? new HashMap<>(base.dirty) : new HashMap<>();
        this.retired = base.retired != null && base.prepared ? new IntArrayList(base.retired.toArray())
                : new IntArrayList(8);
        ArrayListSet list = base.prepared && base.changes != null ? new ArrayListSet(base.changes.toArray()) : null;
        if (replayed != null) {
            if (list == null) {
                list = new ArrayListSet(replayed.size() + 1);
            }
            // Replayed changes are appended after those of the prepared base.
            list.addAll(replayed.toArray());
        }
        this.changes = list;
    }

    public PAG getPage(int page) {
        return loadPage(page);
    }

    /** Returns the page of this snapshot that replaces the given page, to be written. */
    public PAG allocatePage(PAG original) {
        return writable(original.pageNo);
    }

    /** Returns a page that may be changed, copying it first if it is shared. */
    PAG writable(int page) {
        // Copy on write: the first call copies the page and retires its file location, and later
        // calls return that same copy.
        if (own.contains(page)) {
            return dirty.get(page);
        }
        PAG p = new PAG(page, loadPage(page).bytes.clone());
        retire(page);
        dirty.put(page, p);
        own.add(page);
        return p;
    }

    /** Creates an empty node page. */
    PAG newPage(int depth, int indexId) {
        int n = pageCount++;
        // The page map grows to max(16, n * 2): n = 16 with length 16 gives 32. New pages map to
        // 0, so retiring them records nothing.
        if (n >= pageMap.length) {
            pageMap = java.util.Arrays.copyOf(pageMap, Math.max(16, n * 2));
        }
        PAG p = PAG.node(n, depth, indexId);
        dirty.put(n, p);
        own.add(n);
        return p;
    }

    /** Drops a page from this snapshot. */
    void freePage(int page) {
        // The page number is not reused, since pageCount never decreases.
        dirty.remove(page);
        own.remove(page);
        retire(page);
    }

    void retire(int page) {
        // 0 means the page has no file location. A location is recorded once, then zeroed, so a
        // second retire does nothing.
        if (pageMap[page] != 0) {
            retired.add(pageMap[page]);
            pageMap[page] = 0;
        }
    }

    IndexCatalog writableCatalog() {
        // Copied on the first write; later calls return the same copy.
        if (!ownCatalog) {
            catalog = catalog.copy();
            ownCatalog = true;
        }
        return catalog;
    }

    /** Writes the snapshot to the file and makes it the last committed one. */
    public Snapshot commit() {
        return owner.commit(this);
    }

    /** Keeps the snapshot in memory as a prepared snapshot, pinned once for the caller. */
    public Snapshot prepare() {
        return owner.prepare(this);
    }

    /** Returns the header; slots set through it are changes of this snapshot. */
    public PAG getWritableHeader() {
        return header;
    }
}
