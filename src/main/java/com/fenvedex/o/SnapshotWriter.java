/*
 * Fills a writable snapshot in one of three modes fixed by the constructor: it lays out a new
 * database, writes schema changes, or applies each group of a change set to its index's B-tree.
 * Every path ends in put or delete. These descend from a tree root to a leaf and copy each touched
 * page through snapshot.writable. They then split overfull pages upward or unlink emptied pages.
 * Index records live in the root tree keyed by index id, and per-index record counters and id
 * counters live in header slots. compute binds the shared reader to the snapshot, and every later
 * lookup relies on that.
 */
package com.fenvedex.o;

import java.util.ArrayList;
import java.util.Date;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.ChangeGroup;
import com.fenvedex.cache.ChangeSet;
import com.fenvedex.cache.DateValue;
import com.fenvedex.cache.FieldUpdate;
import com.fenvedex.cache.InternalException;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.SInt32Value;
import com.fenvedex.cache.SimpleKey;
import com.fenvedex.cache.StringValue;
import com.fenvedex.cache.Task;
import com.fenvedex.cache.TypeInfo;
import com.fenvedex.cache.Value;

/**
 * The writer: applies changes, index records and header values to a snapshot being written.
 * B-tree pages split when an entry does not fit; a page left empty by a delete leaves its
 * parent; a record too large for a leaf goes to a chain of overflow pages.
 */
public final class SnapshotWriter extends Task {

    /** The largest key and the largest leaf entry kept inline. */
    static final int MAX_KEY = 512, MAX_INLINE = 1024;

    final WritableSnapshot snapshot;
    /**
     * Selects what compute does: 0 runs init, 1 runs writeSchema, 2 applies the change set; each
     * constructor fixes it.
     */
    final int kind;
    ChangeGroup group;
    TypeInfo[] indexes;
    /**
     * Ids of indexes that writeSchema drops.
     */
    int[] released;
    /**
     * Pairs of header slot and value, read two at a time; a trailing odd element is ignored.
     */
    int[] slotValues;
    ChangeSet changes;
    IndexManager indexManager;
    /**
     * Shared by every lookup, childEntry and freeOverflow, so its position means something only
     * right after the call that set it.
     */
    final ByteReader reader = new ByteReader();

    /** Initializes a new empty database. */
    public SnapshotWriter(WritableSnapshot snapshot) {
        super(null, 0);
        this.snapshot = snapshot;
        this.kind = 0;
    }

    /** Writes index records, a group of raw records, released trees and header slot values. */
    public SnapshotWriter(WritableSnapshot snapshot, ChangeGroup group, TypeInfo[] indexes, int[] released, int[] slotValues) {
        super(null, 0);
        this.snapshot = snapshot;
        this.kind = 1;
        this.group = group;
        this.indexes = indexes;
        this.released = released;
        this.slotValues = slotValues;
    }

    /** Applies a change set. */
    public SnapshotWriter(WritableSnapshot snapshot, IndexManager indexManager, ChangeSet changes) {
        super(null, 0);
        this.snapshot = snapshot;
        this.kind = 2;
        this.indexManager = indexManager;
        this.changes = changes;
    }

    /** Returns the descriptor of the index added by format version 203: the event log. */
    public static TypeInfo newIndex() {
        return new TypeInfo(-4, "Events", 1, true, false, true);
    }

    @Override
    public void compute() {
        // Bound before any page lookup, since findChild and findEntry read keys through this
        // reader.
        reader.setSnapshot(snapshot);
        if (kind == 0) {
            init();
        } else if (kind == 1) {
            writeSchema();
        } else {
            for (ChangeGroup g : changes.getGroups()) {
                TypeInfo t = snapshot.getIndex(g.getTypeId());
                if (t == null) {
                    // A group for an index missing from the snapshot is an internal error, not a
                    // skipped group.
                    throw new InternalException();
                }
                apply(g, t);
            }
        }
    }

    /**
     * The check requires the first two new pages to be page 0 and the page ROOT names as its tree,
     * so this only works on a snapshot with no pages yet.
     */
    void init() {
        PAG info = snapshot.newPage(0, 0);
        PAG root = snapshot.newPage(0, 0);
        InternalException.check(info.pageNo == 0 && root.pageNo == TypeInfo.ROOT.getDataTreeId());
        ByteWriter.writeInt(info.bytes, 48, snapshot.owner.formatVersion);
        PAG h = snapshot.getWritableHeader();
        h.setInt(DatabaseManager.NEXT_SLOT, DatabaseManager.FIRST_FREE_SLOT);
        h.setInt(DatabaseManager.NEXT_TYPE_ID, 1);
        h.setInt(DatabaseManager.NEXT_REF_ID, DatabaseManager.FIRST_REF_ID);
        // ROOT is only mapped under id 0 in the catalog; unlike the indexes below, it gets no
        // record of its own.
        snapshot.writableCatalog().getIndexMap().put(0, TypeInfo.ROOT);
        writeIndex(new TypeInfo(-1, "Schema", 1, true, false, true));
        writeIndex(new TypeInfo(-2, "Objects", 1, true, false, true));
        writeIndex(new TypeInfo(-3, "Names", 1, true, false, true));
    }

    /**
     * Steps run in a fixed order: header slots, then drops, then index records, then the raw
     * group, and last the schema version bump, so the group is applied after the index records are
     * written.
     */
    void writeSchema() {
        PAG h = snapshot.getWritableHeader();
        if (slotValues != null) {
            for (int i = 0; i + 1 < slotValues.length; i += 2) {
                int slot = slotValues[i], v = slotValues[i + 1];
                // Counter slots only grow: setting NEXT_SLOT to 5 while the header holds 7 keeps
                // 7, so values already handed out are not reused; other slots take the value as
                // given.
                boolean counter = slot == DatabaseManager.NEXT_SLOT || slot == DatabaseManager.NEXT_TYPE_ID || slot == DatabaseManager.NEXT_REF_ID;
                h.setInt(slot, counter ? Math.max(v, h.getInt(slot)) : v);
            }
        }
        if (released != null) {
            for (int id : released) {
                TypeInfo t = snapshot.getIndex(id);
                // Unknown ids and system indexes are skipped; otherwise the tree's pages are
                // purged and the record is removed through the state -1 path of writeIndex.
                if (t != null && !TypeInfo.isSystem(id)) {
                    BTreePurgeTask.purge(snapshot, t.getDataTreeId());
                    t.setState(-1);
                    writeIndex(t);
                }
            }
        }
        if (indexes != null) {
            for (TypeInfo t : indexes) {
                writeIndex(t);
            }
        }
        if (group != null) {
            apply(group, snapshot.getIndex(group.getTypeId()));
        }
        // Bumped on every call, even when all inputs are null.
        h.setInt(DatabaseManager.SCHEMA_VERSION, h.getInt(DatabaseManager.SCHEMA_VERSION) + 1);
    }

    // Writes (or deletes when dropped) the record of an index, creating its B-tree when new
    void writeIndex(TypeInfo t) {
        IndexCatalog cat = snapshot.writableCatalog();
        SInt32Value key = new SInt32Value(t.getIndexId());
        int rootTree = TypeInfo.ROOT.getDataTreeId();
        // State -1 marks a dropped index: its record counter slot is zeroed, its record leaves the
        // root tree and its catalog entry is removed.
        if (t.getState() == -1) {
            if (t.getRecordTreeId() >= 0) {
                snapshot.getWritableHeader().setInt(t.getRecordTreeId(), 0);
            }
            delete(rootTree, key);
            cat.getIndexMap().remove(t.getIndexId());
            logEvent("Index dropped", t.getName());
            return;
        }
        // A negative data tree id marks an index that has no tree page yet.
        boolean created = t.getDataTreeId() < 0;
        if (created) {
            // Non-system indexes take the next free header slot as their record counter; system
            // ones get -1, which apply treats as no counter.
            int counter = -1;
            if (!TypeInfo.isSystem(t.getIndexId())) {
                PAG h = snapshot.getWritableHeader();
                counter = h.getInt(DatabaseManager.NEXT_SLOT);
                h.setInt(DatabaseManager.NEXT_SLOT, counter + 1);
            }
            t.setTrees(snapshot.newPage(0, t.getIndexId()).pageNo, counter);
        }
        ByteWriter w = new ByteWriter(64);
        t.write(w);
        // Index id 0 is passed here, so any overflow pages of a large index record are created
        // under that id.
        put(rootTree, 0, key, w.toByteArray());
        cat.getIndexMap().put(t.getIndexId(), t);
        if (created) {
            logEvent("Index created", t.getName());
        }
    }

    /**
     * Operation 3 writes and 4 deletes; anything else, or a value that is not a FieldUpdate,
     * throws. delta counts only keys added or removed: two new puts, one overwrite and one delete
     * that finds its key give delta 1, writes 3 and deletes 1.
     */
    void apply(ChangeGroup g, TypeInfo t) {
        int tree = t.getDataTreeId(), delta = 0, writes = 0, deletes = 0;
        for (int i = 0, n = g.size(); i < n; i++) {
            Value v = g.get(i);
            if (!(v instanceof FieldUpdate)) {
                throw new InternalException();
            }
            FieldUpdate fu = (FieldUpdate) v;
            if (fu.getOperation() == 3) {
                byte[] b = fu.getBytes();
                // A null record is stored as an empty one.
                delta += put(tree, t.getIndexId(), fu.getKey(), b != null ? b : new byte[0]) ? 1 : 0;
                writes++;
            } else if (fu.getOperation() == 4) {
                delta -= delete(tree, fu.getKey()) ? 1 : 0;
                deletes++;
            } else {
                throw new InternalException();
            }
        }
        int counter = t.getRecordTreeId();
        // A negative counter (system indexes) leaves the header alone.
        if (delta != 0 && counter >= 0) {
            PAG h = snapshot.getWritableHeader();
            h.setInt(counter, h.getInt(counter) + delta);
        }
        // Only the change-set constructor sets indexManager, so groups applied by writeSchema are
        // not counted.
        if (indexManager != null) {
            indexManager.count(t.getIndexId(), writes, deletes);
        }
    }

    /** Adds an event to the event log, when the snapshot has one. */
    void logEvent(String type, String detail) {
        // Nothing is logged in a snapshot that has no index -4.
        TypeInfo events = snapshot.getIndex(-4);
        if (events != null) {
            PAG h = snapshot.getWritableHeader();
            // Keys follow the clock but always rise: if the last key was 1000 and now is 1000,
            // this event gets 1001, while its stored date keeps the real time.
            long now = System.currentTimeMillis(), key = Math.max(now, h.getLong(DatabaseManager.EVENT_KEY) + 1);
            h.setLong(DatabaseManager.EVENT_KEY, key);
            ByteWriter w = new ByteWriter(64);
            // String.valueOf turns a null detail into the text "null".
            new CompoundValue(DateValue.of(new Date(now)), StringValue.of(type), StringValue.of(String.valueOf(detail))).writeTo(w);
            put(events.getDataTreeId(), -4, new SimpleKey(key), w.toByteArray());
        }
    }

    /**
     * Writes a record under a key; true if the key is new.
     */
    boolean put(int root, int indexId, Value key, byte[] record) {
        // Wrapped lookup values are unwrapped so the stored key bytes are the plain key.
        key = StoredValues.plain(key);
        ByteWriter kw = new ByteWriter(32);
        key.writeTo(kw);
        byte[] kb = kw.toByteArray();
        if (kb.length > MAX_KEY) {
            throw Messages.KEY_TOO_LONG.create(key, MAX_KEY);
        }
        ByteWriter ew = new ByteWriter(kb.length + record.length + 10);
        // An entry is kept inline when key, record and 5 bytes reserved for the length fit in
        // MAX_INLINE. A 20-byte key with a 1000-byte record needs 1025 bytes, so its entry keeps
        // only the tag, key, length and first overflow page number.
        if (kb.length + record.length + 5 <= MAX_INLINE) {
            ew.writeBytes(kb);
            ew.writePackedInt(record.length);
            ew.writeBytes(record);
        } else {
            ew.writeByte(StoredValues.OVERFLOW_KEY_TAG);
            ew.writeBytes(kb);
            ew.writePackedInt(record.length);
            ew.writeInt(writeOverflow(record, indexId));
        }
        // These 40-level arrays bound the tree depth that put can handle.
        int[] path = new int[40], pos = new int[40];
        int lvl = descend(root, key, path, pos);
        PAG leaf = snapshot.loadPage(path[lvl]);
        // A negative result encodes the insertion point as -(point) - 1, which the else branch
        // turns back.
        int i = leaf.findEntry(key, reader, snapshot);
        PAG w = snapshot.writable(path[lvl]);
        if (i >= 0) {
            // An existing key's entry is replaced by a remove and an insert; its old overflow
            // chain is freed first.
            freeOverflow(w, i);
            w.remove(i);
        } else {
            i = -i - 1;
        }
        insert(root, path, pos, lvl, w, i, ew.toByteArray());
        // descend set the leaf's pos to -1 when the key was absent, and insert never writes pos,
        // so this reports whether the key is new.
        return pos[lvl] < 0;
    }

    // Fills the path from the root to the leaf of a key; returns the leaf level. pos of the leaf
    // level is set by put/delete to -1 when the key is new.
    int descend(int root, Value key, int[] path, int[] pos) {
        int lvl = 0;
        path[0] = root;
        PAG p = snapshot.loadPage(root);
        while (p.getDepth() > 0) {
            int i = p.findChild(key, reader, snapshot);
            // Each level's chosen child index is kept so that insert can place a split's separator
            // right after it and delete can unlink an emptied child.
            pos[lvl] = i;
            path[++lvl] = p.childAt(i);
            p = snapshot.loadPage(path[lvl]);
        }
        pos[lvl] = p.findEntry(key, reader, snapshot) >= 0 ? 0 : -1;
        return lvl;
    }

    // Inserts an entry at a position of a writable page, splitting pages up the path as needed
    void insert(int root, int[] path, int[] pos, int lvl, PAG w, int i, byte[] entry) {
        // When the entry does not fit, all entries plus the new one are split by byte size. mid
        // stops at the first entry that would pass half the total, but stays between 1 and size-1,
        // so each half gets one. For four 300-byte entries (total 1200), mid is 2.
        while (!w.insert(i, entry)) {
            int n = w.count(), depth = w.getDepth(), indexId = w.getIndexId();
            ArrayList<byte[]> all = new ArrayList<>(n + 1);
            int total = entry.length;
            for (int j = 0; j < n; j++) {
                all.add(w.entryBytes(j));
                total += all.get(j).length;
            }
            all.add(i, entry);
            int mid = 0;
            for (int acc = 0; mid < all.size() - 1 && (mid == 0 || acc + all.get(mid).length <= total / 2); mid++) {
                acc += all.get(mid).length;
            }
            PAG right = snapshot.newPage(depth, indexId);
            fill(right, all, mid, all.size());
            // The root keeps its page number: both halves move to new pages, and the root becomes
            // an interior page one level deeper with two children.
            if (lvl == 0) {
                PAG left = snapshot.newPage(depth, indexId);
                fill(left, all, 0, mid);
                w.init(depth + 1, indexId);
                w.insert(0, childEntry(all.get(0), depth, left.pageNo));
                w.insert(1, childEntry(all.get(mid), depth, right.pageNo));
                return;
            }
            // Below the root, the left half stays in place and a separator for the right page goes
            // into the parent just after the split child; that insert may split the parent in
            // turn.
            w.init(depth, indexId);
            fill(w, all, 0, mid);
            entry = childEntry(all.get(mid), depth, right.pageNo);
            lvl--;
            w = snapshot.writable(path[lvl]);
            i = pos[lvl] + 1;
        }
    }

    static void fill(PAG p, ArrayList<byte[]> all, int from, int to) {
        for (int j = from; j < to; j++) {
            InternalException.check(p.insert(j - from, all.get(j)));
        }
    }

    // Returns an interior entry: the key of an entry of a page at the given depth, then a child
    byte[] childEntry(byte[] e, int depth, int child) {
        int start = 0, end;
        if (depth > 0) {
            // Interior entries end with a 4-byte child number, so the key is everything before it.
            end = e.length - 4;
        } else {
            reader.reset(e, 0);
            Value v = StoredValues.read(reader);
            end = reader.getPosition();
            // For a leaf entry the key ends where StoredValues.read stops, and a leading overflow
            // tag byte is dropped, so separators hold plain keys.
            start = v instanceof OverflowKey ? 1 : 0;
        }
        byte[] r = new byte[end - start + 4];
        System.arraycopy(e, start, r, 0, end - start);
        ByteWriter.writeInt(r, r.length - 4, child);
        return r;
    }

    /**
     * Deletes the entry of a key; true if it was there.
     */
    boolean delete(int root, Value key) {
        key = StoredValues.plain(key);
        int[] path = new int[40], pos = new int[40];
        int lvl = descend(root, key, path, pos);
        int i = snapshot.loadPage(path[lvl]).findEntry(key, reader, snapshot);
        if (i < 0) {
            return false;
        }
        PAG w = snapshot.writable(path[lvl]);
        freeOverflow(w, i);
        w.remove(i);
        // An emptied non-root page is freed and its entry is removed from the parent, repeating
        // upward while parents empty.
        while (w.count() == 0 && lvl > 0) {
            snapshot.freePage(path[lvl]);
            lvl--;
            w = snapshot.writable(path[lvl]);
            w.remove(pos[lvl]);
        }
        // An interior root left with no children becomes an empty leaf, so the tree keeps its root
        // page number.
        if (w.count() == 0 && w.getDepth() > 0) {
            w.init(0, w.getIndexId());
        }
        return true;
    }

    /**
     * Each page holds a 4-byte next-page number, then up to PAG.SIZE - 4 record bytes. The last
     * page's link stays zero from the fill, and the first page number is returned.
     */
    int writeOverflow(byte[] record, int indexId) {
        int chunk = PAG.SIZE - 4, first = 0;
        PAG prev = null;
        for (int off = 0; off < record.length; off += chunk) {
            PAG p = snapshot.newPage(0, indexId);
            java.util.Arrays.fill(p.bytes, (byte) 0);
            System.arraycopy(record, off, p.bytes, 4, Math.min(chunk, record.length - off));
            if (prev == null) {
                first = p.pageNo;
            } else {
                ByteWriter.writeInt(prev.bytes, 0, p.pageNo);
            }
            prev = p;
        }
        return first;
    }

    // Frees the overflow pages of a leaf entry, if it has any
    void freeOverflow(PAG leaf, int i) {
        // After an overflow key, the reader sits at the record's packed length, followed by the
        // first chain page number.
        if (leaf.readStored(i, reader) instanceof OverflowKey) {
            int len = reader.readPackedInt();
            BTreePurgeTask.freeChain(snapshot, reader.readInt(), len);
        }
    }
}
