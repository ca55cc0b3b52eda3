package com.fenvedex.o;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import com.fenvedex.cache.ArrayListSet;
import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.ExplainNode;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.IntArrayList;
import com.fenvedex.cache.InternalException;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.TaskScheduler;

/**
 * The database file manager: page file, snapshot chain and pins, locks, tasks, format version.
 * <p>
 * Snapshot ids grow with every commit and every prepared snapshot. A snapshot being written is
 * built on the last committed snapshot, or on a prepared snapshot built on it. The file pages
 * that a commit stops using are reused once no live snapshot reads an older commit.
 */
public abstract class DatabaseManager implements Describable {

    /** Header slots: next free slot, schema version, session counter, event key (long). */
    static final int NEXT_SLOT = 0, SCHEMA_VERSION = 1, SESSION = 2, EVENT_KEY = 4;
    /** Header slots of the next type id and the next index ref id, as the schema session reads them. */
    static final int NEXT_TYPE_ID = 16, NEXT_REF_ID = 18, FIRST_FREE_SLOT = 32, FIRST_REF_ID = 1 << 20;
    /** The format version a new file starts at, before the upgrade steps. */
    static final int NEW_FILE_VERSION = 200;

    protected final CFG config;
    protected int formatVersion;
    protected final LockManager lockManager;
    protected final PageFile pageFile;
    final Object snapshotLock = new Object();
    /** Snapshots in use by id: the last committed, pinned and prepared ones. */
    final TreeMap<Long, Snapshot> live = new TreeMap<>();
    /** Committed snapshots whose replaced pages and handed-over locks wait for older readers. */
    final ArrayDeque<Snapshot> retiring = new ArrayDeque<>();
    /**
     * Volatile so lastSnapshot, snapshotId and getStats see the latest commit without taking
     * snapshotLock.
     */
    volatile Snapshot last;
    long nextId;
    /**
     * The header as last written to the file; closeListener writes again only when the current
     * header differs.
     */
    byte[] writtenHeader;
    boolean closed;

    DatabaseManager(CFG cfg, String file, int access) {
        config = cfg;
        lockManager = new LockManager(this);
        pageFile = new PageFile(file, access);
        try {
            if (pageFile.created) {
                // A new file starts at snapshot 0 with no pages, a 16-slot map and a zeroed
                // 128-byte header.
                last = new Snapshot(this, 0, new int[16], 0, new PAG(0, new byte[128]), new IndexCatalog());
                formatVersion = NEW_FILE_VERSION;
            } else {
                ByteReader r = pageFile.readRecord();
                long id = r.readLong();
                int n = r.readInt();
                int[] map = new int[Math.max(n, 16)];
                for (int i = 0; i < n; i++) {
                    map[i] = r.readInt();
                }
                last = new Snapshot(this, id, map, n, new PAG(0, r.readBytes(r.readInt())), new IndexCatalog());
                // The format version is read from page 0 at byte offset 48.
                formatVersion = ByteReader.readInt(last.loadPage(0).getBytes(), 48);
            }
        } catch (RuntimeException e) {
            pageFile.close();
            throw e;
        }
        writtenHeader = last.header.bytes.clone();
        pageFile.header = last.header;
        pageFile.catalog = last.catalog;
        live.put(last.id, last);
        nextId = last.id + 1;
    }

    /** Starts reusing the free pages of the file. */
    public void initialize() {
        synchronized (snapshotLock) {
            // Pending retired lists are dropped without release; the free pages are reset from the
            // last committed page map instead.
            retiring.clear();
            pageFile.resetFree(last.pageMap);
        }
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    /** Applies what a format version adds; called by the upgrade loop with the version reached. */
    protected void applyUpgrade(int version) {
    }

    public abstract long addToCounter(int field, long add);

    public abstract void describeSection(String name, FastHashMap map, ArrayListSet list);

    /**
     * Opens a snapshot for writing on the last committed snapshot, or on the given prepared
     * snapshot when it is built on the last one; the prepared snapshot's pin passes to the new
     * one. Callers hold the lock manager's monitor, so no commit retires the base's pages meanwhile.
     */
    WritableSnapshot createSnapshot(long baseId, ArrayListSet replayed) {
        synchronized (snapshotLock) {
            checkOpen();
            // A negative or unknown id, or a snapshot that is not prepared, gives a snapshot on
            // the last commit.
            Snapshot base = baseId >= 0 ? live.get(baseId) : null;
            WritableSnapshot s;
            if (base == null || !base.prepared) {
                s = new WritableSnapshot(this, last, replayed);
            } else if (base.readId != last.id) {
                throw new InternalException();
            } else {
                s = new WritableSnapshot(this, base, replayed);
                base.pins--;
                drop(base);
            }
            // The size check sums the counters of the snapshot being written, with its own changes.
            pageFile.header = s.header;
            return s;
        }
    }

    Snapshot commit(WritableSnapshot s) {
        ArrayList<Snapshot> done;
        synchronized (snapshotLock) {
            checkOpen();
            if (s.readId != last.id) {
                throw new InternalException();
            }
            // The last commit's header is merged in, as it may have changed after this snapshot
            // was opened.
            s.header = Snapshot.mergeHeader(last.header, s.header);
            s.header.changed = null;
            // Each dirty page is written to a page from allocate rather than over the page it
            // replaces.
            for (Map.Entry<Integer, PAG> e : s.dirty.entrySet()) {
                int phys = pageFile.allocate();
                pageFile.write(phys, e.getValue().bytes);
                s.pageMap[e.getKey()] = phys;
            }
            // The id is taken only after the pages are written, so a failed write consumes none.
            s.id = nextId++;
            // File pages that the record write frees wait in retired until no older reader is
            // left.
            IntArrayList old = pageFile.writeRecord(encode(s));
            for (int i = 0; i < old.size(); i++) {
                s.retired.add(old.get(i));
            }
            writtenHeader = s.header.bytes.clone();
            // From now on the commit reads itself; reclaim takes the lowest readId of the live
            // snapshots.
            s.readId = s.id;
            s.dirty = null;
            s.changes = null;
            s.own.clear();
            Snapshot previous = last;
            last = s;
            live.put(s.id, s);
            retiring.add(s);
            pageFile.header = s.header;
            pageFile.catalog = s.catalog;
            drop(previous);
            done = reclaim();
        }
        // Locks are released after snapshotLock is left, so the two monitors are not held together
        // here.
        releaseRetired(done);
        return s;
    }

    Snapshot prepare(WritableSnapshot s) {
        synchronized (snapshotLock) {
            checkOpen();
            // Prepared snapshots share the id counter but write no record; the single pin keeps
            // them live until createSnapshot takes them over or they are unpinned.
            s.id = nextId++;
            s.prepared = true;
            s.own.clear();
            if (s.changes == null) {
                s.changes = new ArrayListSet(4);
            }
            s.pins = 1;
            live.put(s.id, s);
            return s;
        }
    }

    static byte[] encode(Snapshot s) {
        // Four bytes per page slot, the header, and 32 more for id, count and length: 10 pages and
        // a 128-byte header give 200.
        ByteWriter w = new ByteWriter(s.pageCount * 4 + s.header.bytes.length + 32);
        w.writeLong(s.id);
        w.writeInt(s.pageCount);
        for (int i = 0; i < s.pageCount; i++) {
            w.writeInt(s.pageMap[i]);
        }
        w.writeInt(s.header.bytes.length);
        w.writeBytes(s.header.bytes);
        return w.toByteArray();
    }

    // Removes a snapshot that is neither pinned nor the last committed one
    void drop(Snapshot s) {
        // Removed only when the map still holds this very object under its id.
        if (s.pins <= 0 && s != last && live.get(s.id) == s) {
            live.remove(s.id);
        }
    }

    // Returns the committed snapshots whose replaced pages no live snapshot reads any more
    ArrayList<Snapshot> reclaim() {
        // Retired lists are released in commit order up to the oldest live reader: with readers at
        // 5 and 8, commit 6 waits while 5 is live.
        long min = last.id;
        for (Snapshot s : live.values()) {
            min = Math.min(min, s.readId);
        }
        ArrayList<Snapshot> done = new ArrayList<>(2);
        while (!retiring.isEmpty() && retiring.peek().id <= min) {
            Snapshot s = retiring.poll();
            pageFile.release(s.retired);
            s.retired = null;
            done.add(s);
        }
        return done;
    }

    // Releases the locks handed over to snapshots that every live reader now sees
    void releaseRetired(ArrayList<Snapshot> done) {
        for (Snapshot s : done) {
            if (s.locks != null) {
                lockManager.releaseLocks(s.id, s.locks);
                s.locks = null;
            }
        }
    }

    void checkOpen() {
        if (closed) {
            throw Messages.DATABASE_CLOSED.create(pageFile.path);
        }
    }

    /** Returns the oldest snapshot in use. */
    Snapshot rootSnapshot() {
        synchronized (snapshotLock) {
            // While open, live always holds the last commit, so there is a first entry.
            return live.firstEntry().getValue();
        }
    }

    Snapshot lastSnapshot() {
        return last;
    }

    /** Returns the id of the last committed snapshot, 0 for a new database. */
    long snapshotId() {
        return last.id;
    }

    /**
     * Pins a snapshot: -1, or an id no longer in use, gives the last committed snapshot.
     */
    Snapshot pinSnapshot(long id) {
        synchronized (snapshotLock) {
            checkOpen();
            Snapshot s = id >= 0 ? live.get(id) : null;
            if (s == null) {
                s = last;
            }
            s.pins++;
            return s;
        }
    }

    void unpinSnapshot(Snapshot snapshot) {
        ArrayList<Snapshot> done;
        synchronized (snapshotLock) {
            snapshot.pins--;
            drop(snapshot);
            // Unpinning an old reader can free the retired pages of newer commits.
            done = reclaim();
        }
        releaseRetired(done);
    }

    /** Returns a snapshot in use by id, without pinning it, or null. */
    Snapshot findSnapshot(long id) {
        synchronized (snapshotLock) {
            return live.get(id);
        }
    }

    TaskScheduler getTaskManager() {
        return config.getExecutor();
    }

    License getLicense() {
        return new License(config.isLicensed(), false);
    }

    /**
     * Closes the store: writes the counters changed since the last commit and releases the file.
     */
    public void closeListener() {
        synchronized (snapshotLock) {
            if (closed) {
                return;
            }
        }
        onClose();
        synchronized (snapshotLock) {
            // A header changed since it was last written is saved by rewriting the last commit's
            // record.
            if (!Arrays.equals(last.header.bytes, writtenHeader)) {
                pageFile.writeRecord(encode(last));
            }
            closed = true;
            live.clear();
            retiring.clear();
            pageFile.close();
        }
    }

    /** Ends the waits for object locks; prepared snapshots are dropped with the store. */
    protected void onClose() {
        lockManager.close();
    }

    public ExplainNode getStats() {
        Snapshot snapshot = last;
        ExplainNode node = new ExplainNode("Database", pageFile.path);
        node.add("File Size", pageFile.getSize());
        node.add("Page Size", PageFile.PAGE_SIZE);
        node.add("Format Version", formatVersion);
        node.add("Snapshot", snapshot.id);
        node.add("Pages", snapshot.pageCount);
        node.add("Records", snapshot.getRecordCount());
        synchronized (snapshotLock) {
            node.add("Live Snapshots", live.size());
        }
        node.add("Locks", lockManager.size());
        return node;
    }

    /** Returns a new number for a schema writing session. */
    public int nextSessionId() {
        return (int) addToCounter(SESSION, 1) + 1;
    }

    /** Releases the object locks that an owner holds (not those handed over at a commit). */
    public void releaseLocks(LockOwner owner) {
        lockManager.releaseOwner(owner);
    }

    @Override
    public String toString() {
        return pageFile.path;
    }
}
