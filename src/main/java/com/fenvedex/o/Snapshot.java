package com.fenvedex.o;

import java.util.Arrays;
import java.util.HashMap;

import com.fenvedex.cache.ArrayListSet;
import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.IntArrayList;
import com.fenvedex.cache.InternalException;
import com.fenvedex.cache.TypeInfo;
import com.fenvedex.cache.Value;

/**
 * A snapshot of the database: a consistent view of its pages, header and catalog. A committed
 * snapshot reads its pages from the file; a prepared one (flushed changes not committed yet)
 * keeps its changed pages in memory over the committed snapshot it was built on.
 */
public class Snapshot {

    final DatabaseManager owner;
    long id;
    /** The committed snapshot whose file pages this one reads. */
    long readId;
    int[] pageMap;
    int pageCount;
    PAG header;
    IndexCatalog catalog;
    /** Pages not written to the file yet, by logical page number. */
    HashMap<Integer, PAG> dirty;
    /** Physical pages that this snapshot no longer uses. */
    IntArrayList retired;
    ArrayListSet changes;
    ArrayListSet locks;
    int pins;
    boolean prepared;

    Snapshot(DatabaseManager owner, long id, int[] pageMap, int pageCount, PAG header, IndexCatalog catalog) {
        this.owner = owner;
        this.id = id;
        this.readId = id;
        // Until set otherwise, the snapshot reads the file pages of its own commit.
        this.pageMap = pageMap;
        this.pageCount = pageCount;
        this.header = header;
        this.catalog = catalog;
    }

    /** Returns the number of records in the B-trees of user types. */
    public long getRecordCount() {
        long n = 0;
        for (TypeInfo t : catalog.getIndexes()) {
            // Skips system indexes and types with no record tree. A tree's record count is the
            // header int at the slot numbered by its tree id.
            if (!TypeInfo.isSystem(t.getIndexId()) && t.getRecordTreeId() >= 0) {
                n += header.getInt(t.getRecordTreeId());
            }
        }
        return n;
    }

    /** Returns the largest key of an index as an int, or Integer.MIN_VALUE if it has none. */
    public int getMaxValue(int indexId) {
        TypeInfo t = getIndex(indexId);
        if (t == null || t.getDataTreeId() < 0) {
            return Integer.MIN_VALUE;
        }
        // A reverse cursor, so the first entry it reaches holds the largest key.
        TreeCursor c = new TreeCursor(this, t.getDataTreeId(), null, true);
        // The long key is cast to int, so values outside the int range are truncated.
        return c.advance() ? (int) c.key.getLong() : Integer.MIN_VALUE;
    }

    /** Returns a header field: the schema version for -1, otherwise the long at that slot. */
    public long getField(int field) {
        // Field -1 reads a single int slot. Any other field reads two slots as a long.
        return field == -1 ? header.getInt(DatabaseManager.SCHEMA_VERSION) : header.getLong(field);
    }

    /** Returns the header slots from the given one on. */
    public int[] getFieldValues(int field) {
        // Counts slots from the current header array. A field past its end gives an empty array.
        int n = header.bytes.length / 4;
        int[] r = new int[Math.max(0, n - field)];
        for (int i = 0; i < r.length; i++) {
            r[i] = header.getInt(field + i);
        }
        return r;
    }

    public long snapshotId() {
        return id;
    }

    /** Returns a handle of a logical page; a B-tree's id is the page number of its root. */
    public PAG loadPage(int page) {
        // Dirty pages come first, so a prepared snapshot sees its own changes. The handle shares
        // the dirty bytes, so writes through it change that page.
        if (dirty != null) {
            PAG p = dirty.get(page);
            if (p != null) {
                return new PAG(page, p.bytes);
            }
        }
        int phys = page >= 0 && page < pageMap.length ? pageMap[page] : 0;
        // Physical page 0 is the superblock, so 0 here means the logical page is unmapped or out
        // of range.
        if (phys == 0) {
            throw new InternalException();
        }
        return new PAG(page, owner.pageFile.read(phys));
    }

    /** Reads a record kept in a chain of overflow pages. */
    byte[] readOverflow(int page, int length) {
        byte[] data = new byte[length];
        // Uses the same chain layout as the snapshot record: a 4-byte next-page number, then up to
        // 4092 bytes of data.
        for (int off = 0; off < length; off += PAG.SIZE - 4) {
            byte[] b = loadPage(page).bytes;
            System.arraycopy(b, 4, data, off, Math.min(PAG.SIZE - 4, length - off));
            page = ByteReader.readInt(b, 0);
        }
        return data;
    }

    public TypeInfo getIndex(int indexId) {
        return (TypeInfo) catalog.getIndexMap().get(indexId);
    }

    public IndexCatalog getCatalog() {
        return catalog;
    }

    /** Returns the header; counters set through it are not changes of a snapshot being written. */
    public PAG getHeaderPage() {
        return header.untracked();
    }

    public ArrayListSet getChanges() {
        return changes;
    }

    /** Takes the header slots that this snapshot did not set itself from another snapshot. */
    public void copyHeader(Snapshot other) {
        // Slots set by other commits come from other, while slots this snapshot set keep its own
        // values.
        header = mergeHeader(other.header, header);
    }

    /** Returns a copy of base with the slots changed in the given header. */
    static PAG mergeHeader(PAG base, PAG own) {
        // The copy is as long as the longer header, so slots set only in own still fit.
        PAG r = new PAG(0, Arrays.copyOf(base.bytes, Math.max(base.bytes.length, own.bytes.length)));
        if (own.changed != null) {
            for (int s = own.changed.nextSetBit(0); s >= 0; s = own.changed.nextSetBit(s + 1)) {
                r.setInt(s, own.getInt(s));
            }
            // The result shares own's BitSet, so later marks on it also land in own's set.
            r.changed = own.changed;
        }
        return r;
    }

    /** Tells whether this snapshot is built on the last committed one. */
    public boolean isConsistent() {
        // False once another commit has followed the one this snapshot reads.
        return readId == owner.lastSnapshot().id;
    }

    public boolean hasChanges() {
        return changes != null;
    }

    public ArrayListSet getLocks() {
        return locks;
    }

    /** Keeps the locks handed over at this snapshot's commit, stamped with its id. */
    public void attachLocks(ArrayListSet list) {
        // A null list leaves the current locks in place.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ((LockManager.Entry) list.get(i)).setSnapshotId(id);
            }
            locks = list;
        }
    }

    /** Returns the stored key of an entry without its OverflowKey wrapper. */
    static Value keyOf(Value stored) {
        return stored instanceof OverflowKey ? ((OverflowKey) stored).key : stored;
    }

    @Override
    public String toString() {
        return "Snapshot " + id;
    }
}
