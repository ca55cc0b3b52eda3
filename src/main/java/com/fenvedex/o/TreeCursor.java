package com.fenvedex.o;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.Value;

/**
 * A position in a B-tree of a snapshot, moved forward or in reverse through a chain of key
 * ranges (or the whole tree), from the root to a leaf entry.
 */
class TreeCursor {

    final Snapshot snapshot;
    final int treeId;
    KeyRange range;
    final boolean reverse;
    final ByteReader reader = new ByteReader();
    /**
     * One page and entry index per level, from the root (0) down to leafLevel; trees deeper than
     * 40 levels are not handled.
     */
    final PAG[] pages = new PAG[40];
    final int[] index = new int[40];
    int leafLevel;
    /** The current entry: its stored key (an OverflowKey for a record kept outside) and its key. */
    Value stored;
    Value key;
    boolean started;
    boolean done;

    TreeCursor(Snapshot snapshot, int treeId, KeyRange range, boolean reverse) {
        this.snapshot = snapshot;
        this.treeId = treeId;
        this.range = range;
        this.reverse = reverse;
        reader.setSnapshot(snapshot);
    }

    /** Moves to the next entry within the ranges; false at the end. */
    boolean advance() {
        while (!done) {
            boolean ok = started ? step() : seek();
            started = true;
            for (; ok; ok = step()) {
                readCurrent();
                if (range == null) {
                    return true;
                }
                // In the moving direction, keys before the range are skipped, and a key past it
                // ends this range.
                if (reverse ? range.isAbove(key) : range.isBelow(key)) {
                    continue;
                }
                if (!(reverse ? range.isBelow(key) : range.isAbove(key))) {
                    return true;
                }
                break;
            }
            // When the range has a next one, the loop re-seeks from that range's bound.
            if (range == null || range.getNext() == null) {
                done = true;
            } else {
                range = range.getNext();
                started = false;
            }
        }
        return false;
    }

    /** Moves to the entry of a key; false if the tree does not have it. */
    boolean seekExact(Value k) {
        PAG p = snapshot.loadPage(treeId);
        int lvl = 0;
        for (; p.getDepth() > 0; lvl++) {
            pages[lvl] = p;
            index[lvl] = p.findChild(k, reader, snapshot);
            p = snapshot.loadPage(p.childAt(index[lvl]));
        }
        pages[lvl] = p;
        leafLevel = lvl;
        index[lvl] = p.findEntry(k, reader, snapshot);
        // On a miss, the cursor still holds the path, but stored and key keep their old values.
        if (index[lvl] < 0) {
            return false;
        }
        readCurrent();
        return true;
    }

    boolean seek() {
        Value bound = range == null ? null : reverse ? range.getUpper() : range.getLower();
        PAG p = snapshot.loadPage(treeId);
        int lvl = 0;
        for (; p.getDepth() > 0; lvl++) {
            pages[lvl] = p;
            // A missing bound starts at the first child, or the last one in reverse.
            index[lvl] = bound == null ? (reverse ? p.count() - 1 : 0) : p.findChild(bound, reader, snapshot);
            p = snapshot.loadPage(p.childAt(index[lvl]));
        }
        pages[lvl] = p;
        leafLevel = lvl;
        int i = bound == null ? (reverse ? p.count() - 1 : 0) : p.findEntry(bound, reader, snapshot);
        if (i < 0 && bound != null) {
            // For an insertion point of 2 (i = -3), forward starts at entry 2 and reverse at entry
            // 1. A reverse start of -1 makes settle climb.
            i = reverse ? -i - 2 : -i - 1;
        }
        index[lvl] = i;
        return settle();
    }

    boolean step() {
        // Only the leaf index moves; settle carries over into parent levels.
        index[leafLevel] += reverse ? -1 : 1;
        return settle();
    }

    // Moves up past exhausted pages and down to the nearest leaf entry in the direction
    boolean settle() {
        for (;;) {
            int lvl = leafLevel;
            // An out-of-range index climbs a level and moves the parent one step; running past the
            // root ends the tree.
            while (index[lvl] < 0 || index[lvl] >= pages[lvl].count()) {
                if (lvl == 0) {
                    return false;
                }
                index[--lvl] += reverse ? -1 : 1;
            }
            if (lvl == leafLevel) {
                return true;
            }
            // Descends to the first entry, or the last in reverse. An empty page found on the way
            // makes the outer loop climb again.
            while (lvl < leafLevel) {
                PAG c = snapshot.loadPage(pages[lvl].childAt(index[lvl]));
                pages[++lvl] = c;
                index[lvl] = reverse ? c.count() - 1 : 0;
            }
        }
    }

    void readCurrent() {
        stored = pages[leafLevel].readStored(index[leafLevel], reader);
        // key is the stored key without its overflow wrapper.
        key = Snapshot.keyOf(stored);
    }

    /**
     * Reports the current entry to a sink, checking its lock first when a lock manager is given
     * and the sink asks for a lock on an object of a user type.
     */
    void report(EntrySink rs, Value reportedKey, LockManager locks) {
        PAG leaf = pages[leafLevel];
        int indexId = leaf.getIndexId();
        int mode = rs.getLockMode();
        // Only user indexes (id > 0) and lock modes 4 to 7 are checked.
        if (locks != null && indexId > 0 && mode >= 4 && mode <= 7) {
            locks.check(rs.getLockId(), snapshot.id, indexId, key, mode, rs.getLockTimeout());
        }
        // Re-read so the reader sits just after the key, at the length.
        leaf.readStored(index[leafLevel], reader);
        if (stored instanceof OverflowKey) {
            int len = reader.readPackedInt();
            byte[] data = snapshot.readOverflow(reader.readInt(), len);
            // Rebuilds the length plus bytes, so the sink sees the same layout as an inline entry.
            ByteWriter w = new ByteWriter(len + 5);
            w.writePackedInt(len);
            w.writeBytes(data);
            reader.reset(w.toByteArray(), 0);
        }
        rs.add(indexId, reportedKey != null ? reportedKey : key, reader);
    }

    void release() {
        // Stops at the first empty level; after release, advance returns false.
        for (int i = 0; i < pages.length && pages[i] != null; i++) {
            pages[i].release();
            pages[i] = null;
        }
        done = true;
    }
}
