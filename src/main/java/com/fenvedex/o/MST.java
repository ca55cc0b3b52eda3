package com.fenvedex.o;

import com.fenvedex.cache.ArrayListSet;
import com.fenvedex.cache.BooleanValue;
import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.ChangeGroup;
import com.fenvedex.cache.ChangeSet;
import com.fenvedex.cache.EntityType;
import com.fenvedex.cache.ExplainNode;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.FieldUpdate;
import com.fenvedex.cache.IdentityCache;
import com.fenvedex.cache.IntArrayList;
import com.fenvedex.cache.InternalException;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.ObjectHashTable;
import com.fenvedex.cache.ObjectRef;
import com.fenvedex.cache.ObjectStore;
import com.fenvedex.cache.SInt32Value;
import com.fenvedex.cache.SchemaCatalog;
import com.fenvedex.cache.SchemaSource;
import com.fenvedex.cache.SimpleKey;
import com.fenvedex.cache.Storage;
import com.fenvedex.cache.StringValue;
import com.fenvedex.cache.Task;
import com.fenvedex.cache.TaskScheduler;
import com.fenvedex.cache.TypeInfo;
import com.fenvedex.cache.TypeRecord;
import com.fenvedex.cache.UserException;
import com.fenvedex.cache.Value;

/**
 * A store implemented by local B-trees in a database file.
 */
public final class MST extends DatabaseManager implements Storage {

    // Schema repository
    ObjectStore schema;

    // Index manager
    IndexManager indexManager;

    // Listener factory
    StoreListenerFactory factory;

    // Change listener
    StoreListener listener;

    // Cached record tree ids summed by checkSize
    int[] cachedIds;

    // Snapshot prepared by commitSnapshot and not finished yet
    Snapshot pendingSnapshot;

    // Names locked by sessions, mapped to their lock owners
    final FastHashMap namedLocks = new FastHashMap(11, 0.5F);

    // Start time of the active backup, 0 if none
    long backupStart;
    
    // Indicates if the store allows writing operations directly
    boolean writesAllowed;

    /**
     * Creates and initializes a store for a database file.
     * 
     * @param factory the listener factory
     */
    public static MST open(CFG cfg, StoreListenerFactory factory, String file, int access) {
        MST store = new MST(cfg, factory, file, access);
        store.initialize();
        return store;
    }

    MST(CFG cfg, StoreListenerFactory factory, String file, int access) {
        super(cfg, file, access);
        this.factory = factory;
        loadIndexes();
        // Upgrades one version per step until version 204. addPage increments formatVersion
        // itself.
        while (getFormatVersion() < 204L) {
            // Upgrade the file format one version at a time
            addPage();
        }
    }

    // Applies the next format version and records it in a copy of page 0
    void addPage() {
        // Incremented first, so applyUpgrade receives the version being reached.
        applyUpgrade(++formatVersion);
        WritableSnapshot s = createSnapshot(-1L, null);
        PAG p0 = s.getPage(0);
        PAG pg = s.allocatePage(p0);
        pg.copyFrom(p0, p0.length());
        // The new version is written at byte offset 48 of the copy of page 0.
        ByteWriter.writeInt(pg.getBytes(), 48, formatVersion);
        s.commit();
    }

    @Override
    protected void applyUpgrade(int task) {
        switch (task) {
            case 203:
                WritableSnapshot s = createSnapshot(-1L, null);
                TypeInfo irx = SnapshotWriter.newIndex();
                TypeInfo[] btrs = new TypeInfo[] { irx };
                SnapshotWriter wrt = new SnapshotWriter(s, null, btrs, null, null);
                wrt.execute();
                s.commit();
                break;
        }
    }

    /**
     * Initializes the schema repository if it is not set yet.
     * 
     * @param readOnly passed to the schema repository
     */
    public void initSchema(boolean readOnly) {
        synchronized (this) {
            if (schema == null) {
                final ClassLoader loader = getClass().getClassLoader();
                final SchemaCatalog scm = new SchemaCatalog(config, SchemaUnit.DEFAULT, loader);
                final JpaErrorHandler pe = new JpaErrorHandler(config);
                setSchema(new ObjectStore(this, loader, scm, SchemaUnit.DEFAULT, null, pe, readOnly));
            }
        }
    }

    /**
     * Sets the schema repository and creates a new index manager.
     * 
     * @param schema the new schema repository
     */
    public void setSchema(ObjectStore schema) {
        this.schema = schema;
        this.indexManager = new IndexManager(this);
    }

    /**
     * Loads the table of indexes at startup.
     */
    void loadIndexes() {
        ObjectHashTable map = rootSnapshot().getCatalog().getIndexMap();

        TypeInfo irx = TypeInfo.ROOT;
        // The root index is registered as id 0 before the lookup below, which reads through this
        // map.
        map.put(0, irx);

        // Snapshot id 0 means a new database, so an initial snapshot is written instead of loading
        // indexes.
        if (snapshotId() == 0) {

            // A new empty database
            WritableSnapshot s = createSnapshot(-1L, null);
            SnapshotWriter wrt = new SnapshotWriter(s);
            wrt.execute();
            s.commit();

        } else {

            // Query the index table
            EntryCollector vs = new EntryCollector(snapshotId());
            lookupEntries(IdentityCache.INDEXES, vs);

            // Register each stored index
            ByteReader rdr = new ByteReader();
            for (TypeRecord ref : vs.getResults()) {
                // One reader is reused and reset for each stored index record.
                rdr.reset(ref.getBytes(), 0);
                irx = TypeInfo.read(rdr);
                int ix = irx.getIndexId();
                map.put(ix, irx);
            }
        }
    }

    /**
     * Sets the change listener for this store.
     *
     * @param listener the change listener for this store or null
     */
    public void setListener(StoreListener listener) {
        this.listener = listener;
    }

    /**
     * Creates a change listener for this store by the listener factory.
     */
    public void attachListener() {
        synchronized (this) {
            setListener(factory.createListener(this, schema));
        }
    }

    /**
     * Allows writing operations directly to the store.
     */
    public void allowWrites() {
        writesAllowed = true;
    }

    /**
     * Returns true.
     * 
     * @return true
     */
    @Override
    public boolean isTransactional() {
        return true;
    }

    /**
     * Returns false.
     * 
     * @return false
     */
    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isClosed() {
        throw new InternalException();
    }

    /**
     * Returns this store.
     * 
     * @return this store
     */
    @Override
    public MST getStore() {
        return this;
    }

    /**
     * Returns the schema repository of this store.
     *
     * @return the schema repository of this store
     */
    public ObjectStore getSchema() {
        return schema;
    }

    /**
     * Returns the index manager of this store.
     *
     * @return the index manager of this store
     */
    public IndexManager getIndexManager() {
        return indexManager;
    }

    /**
     * Returns the record count of a snapshot.
     *
     * @param snapshotId the snapshot to query
     * @return the record count of the snapshot
     */
    public long getRecordCount(long snapshotId) {
        Snapshot snp = pinSnapshot(snapshotId);
        try {
            return snp.getRecordCount();
        } finally {
            unpinSnapshot(snp);
        }
    }

    /**
     * Returns the maximum value of a B-tree in the current snapshot, at least the given minimum.
     * 
     * @param id the id of the B-tree
     * @param max the minimum result
     * @return the larger of the stored maximum and the given minimum
     */
    public int maxValue(int id, int max) {
        Snapshot snp = pinSnapshot(-1);
        try {
            return Math.max(max, snp.getMaxValue(id));
        } finally {
            unpinSnapshot(snp);
        }
    }

    /**
     * Returns the value of a header field.
     * 
     * @param field the field index
     * @param snapshotId the snapshot to query
     * @return the value of the header field
     */
    public long getFieldValue(int field, long snapshotId) {
        Snapshot snp = pinSnapshot(snapshotId);
        try {
            return snp.getField(field);
        } finally {
            unpinSnapshot(snp);
        }
    }

    /**
     * Returns the values of a header field.
     * 
     * @param field the field index
     * @param snapshotId the snapshot to query
     * @return the values of the header field
     */
    public int[] getFieldValues(int field, long snapshotId) {
        Snapshot snp = pinSnapshot(snapshotId);
        try {
            return snp.getFieldValues(field);
        } finally {
            unpinSnapshot(snp);
        }
    }

    /**
     * Finds the values of a single key.
     * <p>
     * Retries with the timeout reported by a lock conflict.
     * 
     * @param ts the B-tree selection
     * @param lo the key to find
     * @param rs the result set
     */
    @Override
    public void find(IdentityCache ts, Value lo, EntrySink rs) {
        findloop: for (;;) {
            try {
                findInternal(ts, lo, rs);
                break findloop;
            } catch (UserException e) {
                if (Messages.LOCK_CONFLICT.matches(e)) {
                    Object limit = e.getProperty("lockTimeout");
                    if (limit != null) {
                        // Retries only when the conflict carries a timeout. raiseLockError sets it
                        // only for a positive timer, so any other lock conflict is rethrown.
                        rs = LockTimeoutSink.withTimeout(rs, (Integer) limit); // retry with the reported timeout
                        continue findloop;
                    }
                }
                throw e;
            }
        }
    }

    void findInternal(IdentityCache ts, Value lo, EntrySink rs) {
        Snapshot snp = pinSnapshot(rs.snapshotId());
        try {

            int[] ids = resolveTreeIds(ts, snp);
            // Direct lookup is used only for a single non-system tree. Otherwise the key is
            // treated as the range [lo, lo].
            if (ids.length == 1 && !TypeInfo.isSystem(ts.getIndexId())) {
                if (updateInPlace(snp, ids[0], lo, rs)) {
                    return;
                }
            }

            // Fall back to a range scan on the single key
            KeyPartRange ss = new KeyPartRange(0, 1, lo, lo, null, null);
            updateRows(ts, ss, rs);
        } finally {
            unpinSnapshot(snp);
        }
    }

    // Looks up a single key directly. Returns false if the caller has to fall back to a scan.
    boolean updateInPlace(Snapshot snp, int id, Value lo, EntrySink rs) {

        // Prepare the search
        PAG pg = snp.loadPage(id);
        byte[] buf = pg.getBytes();
        ByteReader br = rs.getReader();
        br.setSnapshot(snp);
        br.setBuffer(buf);
        // Descends exactly getDepth() levels. A depth of 0 means the loaded page is already the
        // leaf.
        for (int lvl = pg.getDepth(); lvl-- > 0;) {

            // Find the child page
            int pgi = pg.findChild(lo, br, snp);
            // The child page number is stored in the last 4 bytes of the entry found, which end
            // where entry pgi + 1 starts.
            pgi = ByteReader.readInt(buf, pg.getOffset(pgi + 1) - 4);

            // Move to the child page
            pg.release(); // done with previous page
            pg = snp.loadPage(pgi);
            buf = pg.getBytes();
            br.setBuffer(buf);
        }

        try {

            // Search the leaf page
            int hit = pg.findEntry(lo, br, snp);

            // Nothing to report if the key is missing
            if (hit < 0) {
                // A missing key is a complete answer, so the caller must not scan again.
                return true;
            }

            // Read the stored value
            br.setBuffer(pg.getBytes());
            pg.seekEntry(br, hit);
            Value res = StoredValues.read(br);
            // An OverflowKey value cannot be reported from the leaf. Returning false makes the caller fall
            // back to a scan.
            if (res instanceof OverflowKey) {
                return false;
            }

            // Check for locking conflicts
            int pix = pg.getIndexId();
            int ws = rs.getLockMode();
            // Only lock modes 4 to 7 check or register locks. Any other mode reads without
            // touching the lock manager.
            switch (ws) {
                case 4:
                case 5:
                case 6:
                case 7:
                    int to = rs.getLockTimeout();
                    checkWrite(rs.getLockId(), snp.snapshotId(), pix, lo, ws, to);
            }

            // Report the value
            if (lo instanceof ReportedKey) {
                rs.add(pix, lo, br);
            } else {
                rs.add(pix, res, br);
            }
            return true;

        } finally {
            pg.release(); // done with the leaf page
        }
    }

    /**
     * Processes the given groups of keys.
     * <p>
     * Retries with the timeout reported by a lock conflict.
     * 
     * @param list the groups of keys
     * @param rs result set
     */
    @Override
    public void scanAll(ChangeSet list, EntrySink rs) {
        scanAllloop: for (;;) {
            try {
                scanAllInternal(list, rs);
                break scanAllloop;
            } catch (UserException e) {
                if (Messages.LOCK_CONFLICT.matches(e)) {
                    Object limit = e.getProperty("lockTimeout");
                    if (limit != null) {
                        // Retries only when the conflict carries a timeout. raiseLockError sets it
                        // only for a positive timer, so any other lock conflict is rethrown.
                        rs = LockTimeoutSink.withTimeout(rs, (Integer) limit); // retry with the reported timeout
                        continue scanAllloop;
                    }
                }
                throw e;
            }
        }
    }

    public void scanAllInternal(ChangeSet list, EntrySink rs) {

        // Open the requested snapshot
        Snapshot snp = pinSnapshot(rs.snapshotId());
        try {

            ChangeGroup[] groups = list.getGroups();
            if (groups.length == 1) {

                // Handle a single group within the calling thread
                ChangeGroup grp = groups[0];
                int ix = grp.getTypeId();
                TypeInfo btr = snp.getIndex(ix);
                if (btr != null) {

                    int id = btr.getDataTreeId();
                    if (id >= 0) {
                        // A direct lookup is tried only for a single key of a non-system index. If
                        // updateInPlace returns false, the group is scanned.
                        if (TypeInfo.isSystem(ix) || grp.size() != 1 || !updateInPlace(snp, id, grp.get(0), rs)) {
                            BTreeKeyLookupTask visitor = new BTreeKeyLookupTask(null, snp, id, grp, rs, lockManager);
                            visitor.execute();
                        }
                    }
                }

            } else if (groups.length > 1) {

                // Schedule the processing of each group as a task
                TaskScheduler scheduler = getTaskManager();
                Task task = new Task(null, 0);
                for (ChangeGroup grp : groups) {
                    TypeInfo btr = snp.getIndex(grp.getTypeId());
                    if (btr != null) {

                        int id = btr.getDataTreeId();
                        if (id >= 0) {
                            BTreeKeyLookupTask visitor = new BTreeKeyLookupTask(task, snp, id, grp, rs, lockManager);
                            scheduler.submit(visitor);
                        }
                    }
                }

                // Runs the group task after every tree has been submitted.
                task.execute();
            }

        } finally {
            unpinSnapshot(snp);
        }
    }

    /**
     * Processes a group of keys on every B-tree of a selection.
     * 
     * @param ts the B-tree selection
     * @param prk the keys
     * @param rs result set
     */
    public void scanByKey(IdentityCache ts, ChangeGroup prk, EntrySink rs) {
        Snapshot snp = pinSnapshot(rs.snapshotId());
        try {
            int[] ids = resolveTreeIds(ts, snp);
            if (ids.length == 1) {

                // Process a single tree within the same thread
                BTreeKeyLookupTask rst = new BTreeKeyLookupTask(null, snp, ids[0], prk, rs, lockManager);
                rst.execute();

            } else if (ids.length > 1) {

                // Schedule a task per tree
                TaskScheduler sch = getTaskManager();
                Task grp = new Task(null, 0);
                for (int id : ids) {
                    sch.submit(new BTreeKeyLookupTask(grp, snp, id, prk, rs, lockManager));
                }

                // Runs the group task after every tree has been submitted.
                grp.execute();
            }
        } finally {
            unpinSnapshot(snp);
        }
    }

    /**
     * Processes a range of values on every B-tree of a selection.
     */
    public void updateRows(IdentityCache ts, KeyRange lr, EntrySink rs) {
        Snapshot snp = pinSnapshot(rs.snapshotId());
        try {

            int[] ids = resolveTreeIds(ts, snp);
            if (ids.length == 1) {

                // Process a single tree within the same thread
                BTreeRangeScanTask rst = new BTreeRangeScanTask(null, snp, ids[0], lr, rs, lockManager);
                rst.execute();

            } else if (ids.length > 1) {

                // Schedule a task per tree
                TaskScheduler sch = getTaskManager();
                Task grp = new Task(null, 0);
                for (int id : ids) {
                    sch.submit(new BTreeRangeScanTask(grp, snp, id, lr, rs, lockManager));
                }
                grp.execute();
            }

        } finally {
            unpinSnapshot(snp);
        }
    }

    /**
     * Collects all the entries of every B-tree of a selection.
     */
    public void lookupEntries(IdentityCache ts, EntrySink rs) {
        Snapshot snp = pinSnapshot(rs.snapshotId());
        try {

            int[] ids = resolveTreeIds(ts, snp);
            if (ids.length == 1) {

                // Process a single tree within the same thread
                BTreeScanTask rat = new BTreeScanTask(null, snp, ids[0], rs, lockManager);
                rat.execute();

            } else if (ids.length > 1) {

                // Schedule a task per tree
                TaskScheduler sch = getTaskManager();
                Task task = new Task(null, 0);
                for (int id : ids) {
                    sch.submit(new BTreeScanTask(task, snp, id, rs, lockManager));
                }
                task.execute();
            }

        } finally {
            unpinSnapshot(snp);
        }
    }

    @Override
    public void scanRange(IdentityCache bts, Value start, boolean reverse, int maxResults, EntrySink res) {

        // The start key bounds the upper end in reverse scans and the lower end in forward scans.
        // A null start leaves the range open.
        RangeBound lim = (start != null) ? new RangeBound(new BoundKey(start), false) : null;
        final KeyPartRange ss;
        if (reverse) {
            ss = new KeyPartRange(0, 1, null, lim, null, null);
        } else {
            ss = new KeyPartRange(0, 1, lim, null, null, null);
        }

        Snapshot snp = pinSnapshot(res.snapshotId());
        try {

            BTreeIterator bit = createIterator(snp, bts, ss, reverse, res);
            try {
                boolean exhausted = false;
                // If maxResults is 0 or negative, no entry is read and no end marker is added.
                while (maxResults-- > 0) {
                    if (!bit.next()) {
                        exhausted = true;
                        break;
                    }
                }

                // Set the end of the result only if all entries were reported
                if (exhausted) {
                    // Integer.MIN_VALUE with null key and value marks the end of the result. It is
                    // omitted when the limit stopped the scan first.
                    res.add(Integer.MIN_VALUE, null, null);
                }
            } finally {
                bit.close();
            }
        } finally {
            unpinSnapshot(snp);
        }
    }

    public BTreeIterator createIterator(Snapshot snp, IdentityCache bts, TargetedKeyRange ss, boolean reverse, EntrySink res) {

        // The range may specify its own selection
        IdentityCache settings = ss.getTarget();
        if (settings != null) {
            bts = settings;
        }

        int[] ids = resolveTreeIds(bts, snp);
        int cnt = ids.length;
        // System indexes get SystemBTreeIterator iterators and other indexes get UserBTreeIterator iterators.
        boolean readOnly = !TypeInfo.isSystem(bts.getIndexId());
        if (cnt == 1) {
            // A single iterator follows the locking flag of the result. Iterators combined by MergingBTreeIterator
            // are always created with true.
            boolean locked = res.isLocking();
            if (readOnly) {
                return new UserBTreeIterator(snp, ids[0], ss, reverse, res, locked);
            } else {
                return new SystemBTreeIterator(snp, ids[0], ss, reverse, res, locked);
            }
        }

        // Create an iterator per tree
        SingleBTreeIterator[] itors = new SingleBTreeIterator[cnt];
        for (int i = 0; i < cnt; i++) {
            SingleBTreeIterator itor;
            if (readOnly) {
                itor = new UserBTreeIterator(snp, ids[i], ss, reverse, res, true);
            } else {
                itor = new SystemBTreeIterator(snp, ids[i], ss, reverse, res, true);
            }
            itors[i] = itor;
        }

        // Combine the iterators
        return new MergingBTreeIterator(itors);
    }

    /**
     * Returns the value stored for a key.
     * 
     * @param rec the key
     * @param fld the snapshot id
     * @return the value or null if not found
     */
    public Value getValueAt(long rec, long fld) {
        SimpleKey keyRec = new SimpleKey(rec);
        EntryCollector vs = new EntryCollector(fld);
        find(IdentityCache.OBJECTS, keyRec, vs);
        TypeRecord[] ref = vs.getResults();
        if (ref.length == 0) {
            return null;
        } else {
            TypeRecord first = ref[0];
            ByteReader bs = new ByteReader(first.getBytes());
            return StoredValues.read(bs);
        }
    }

    // Return all data trees of the given selection, cached per catalog
    int[] resolveTreeIds(IdentityCache ts, Snapshot snp) {
        final IndexCatalog tmg = snp.getCatalog();
        final FastHashMap/* IdentityCache:int[] */map = tmg.getTreeIdCache();
        // Checked without holding the lock. Two threads may both compute the ids, but they store
        // the same result for the same catalog.
        int[] ids = (int[]) map.get(ts);
        if (ids == null) {
            // The cache belongs to the catalog, so a new catalog starts with an empty cache.
            synchronized (this) {

                ids = collectIds(ts, tmg);

                // Cache the result
                map.put(ts, ids);
            }
        }

        return ids;
    }

    // Return all data trees of the given selection
    int[] collectIds(IdentityCache ts, IndexCatalog tmg) {
        ObjectHashTable lut = tmg.getIndexMap();
        IntArrayList ial = new IntArrayList(4);

        IdentityCache i = ts;
        while (i != null) {

            // Add indexes of the given type
            int ix = i.getIndexId();
            if (i.includesSubtypes()) { // the type and its subtypes
                EntityType ty = (EntityType) schema.getTypeById(ix);
                if (ty != null) {

                    int[] inst = ty.getTypeIds(true);
                    if (inst != null) {
                        for (int b : inst) {
                            addGroupIfPresent(b, lut, ial);
                        }
                    }
                }
            } else {
                addGroupIfPresent(ix, lut, ial);
            }
            i = i.getNext();
        }

        return ial.toArray();
    }

    // Add data tree to collection if defined
    void addGroupIfPresent(int b, ObjectHashTable lut, IntArrayList ial) {
        TypeInfo btr = (TypeInfo) lut.get(b);
        if (btr != null) {
            int bd = btr.getDataTreeId();
            // Negative data tree ids mean no tree and are skipped.
            if (bd >= 0) {
                ial.add(bd);
            }
        }
    }

    /**
     * Answers license plug requests and delegates other requests to the listener.
     */
    @Override
    public Object readStatus(QRQ req, ObjectStore schema) {
        
        // Handle plugs
        if (req != null && req.getPlug() != null) {
            if ("objectdb activation".equalsIgnoreCase(req.getPlug().name)) {
                return new QRS(BooleanValue.of(getLicense().getActivation()));
            }
            if ("objectdb oem".equalsIgnoreCase(req.getPlug().name)) {
                return new QRS(BooleanValue.of(getLicense().getOem()));
            }
        }

        // Delegate to the listener
        return listener.readStatus(req, null);
    }

    /**
     * Starts a backup of the database.
     * 
     * @param token the last token received by the same client
     * @return the backup description or null if nothing changed
     */
    @Override
    public SchemaSource startBackup(int token) {

        // Report no changes in the database if the token matches
        if (token > 0) {
            // A positive token equal to header field -1 means nothing changed since that client's
            // last backup.
            if (token == getFieldValue(-1, -1)) {
                return null;
            }
        }

        synchronized (this) {

            // Wait while another backup started less than two seconds ago
            while (token >= 0 && backupStart != 0) {
                if (System.currentTimeMillis() - backupStart < 2000L) {
                    try {
                        wait(1000L);
                    } catch (InterruptedException x) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    break;
                }
            }
            // This start time is the token that releaseBackup and writeRows must present.
            backupStart = System.currentTimeMillis();

            EntryCollector vs = new EntryCollector(snapshotId());
            lookupEntries(IdentityCache.DATA, vs);

            PAG hdr = lastSnapshot().getHeaderPage();
            return new SchemaSource(vs.getResults(), hdr.getInt(16), hdr.getInt(18), hdr.getInt(0),
                    backupStart);
        }
    }

    /**
     * Ends a backup if the token is the start time of the active backup.
     * 
     * @param lastToken the start time of the backup
     * @param commit not used
     */
    @Override
    public void releaseBackup(long lastToken, boolean commit) {
        synchronized (this) {
            if (lastToken == backupStart) {
                backupStart = 0;
                notifyAll();
            }
        }
    }

    /**
     * Writes index records and data of an active backup.
     * 
     * @param grp the data to write or null
     * @param bkp true to allow the write without a license
     * @param irx the indexes to be updated
     * @param modes passed to the writing task
     * @param ents passed to the writing task
     * @param backupToken the token of the active backup
     * @param commit true to reload the schema
     */
    @Override
    public void writeRows(ChangeGroup grp, boolean bkp, TypeInfo[] irx, int[] modes, int[] ents, long backupToken,
            boolean commit) {

        // Check that the backup is still active
        synchronized (this) {
            // Only the active backup may write. The message carries the age of the token in
            // milliseconds.
            if (backupToken != backupStart) {
                long diff = System.currentTimeMillis() - backupToken;
                throw Messages.STALE_BACKUP.create(String.valueOf(diff));
            }
        }

        try {
            synchronized (lockManager) {
                // Without a license, writing requires either a backup write or allowWrites.
                if (!config.isLicensed()) {
                    if (!bkp) {
                        if (!writesAllowed) {
                            throw Messages.WRITE_NOT_ALLOWED.create();
                        }
                    }
                }

                // Copy the header of existing index records
                if (irx != null) {
                    for (TypeInfo newIrx : irx) {
                        TypeInfo oldIrx = lastSnapshot().getIndex(newIrx.getIndexId());
                        if (oldIrx != null) {
                            // New index records keep the header of existing ones with the same id.
                            newIrx.copyHeader(oldIrx);
                        }
                    }
                }

                WritableSnapshot s = createSnapshot(-1L, null);

                if (grp != null) {
                    grp.setMode(-1);
                }

                SnapshotWriter wrt = new SnapshotWriter(s, grp, irx, modes, ents);
                wrt.execute();
                s.commit();
            }

        } finally {
            // The backup is released even if writing fails, so waiting backups can proceed.
            releaseBackup(backupToken, true);
        }

        synchronized (this) {
            if (schema != null && commit) {
                schema.clear();
                schema.reload(true, null, null, null);
                // Types may have changed, so the record tree ids used by checkSize are recomputed.
                this.cachedIds = null; // clear the cached tree ids
            }
            flushSchema();
        }
    }

    /**
     * Resets the listener and the index manager.
     */
    void flushSchema() {
        synchronized (this) {
            if (listener != null) {
                listener.reset();
            }
            if (indexManager != null) {
                indexManager.reset();
            }
        }
    }

    /**
     * Adds a value to a header counter.
     * 
     * @param field the header field index
     * @param add value to add
     * @return the counter value before the change
     */
    @Override
    public final long addToCounter(int field, long add) {
        synchronized (lockManager) {
            PAG hdr = lastSnapshot().getHeaderPage();
            long old = hdr.getLong(field);
            long val = old + add;
            hdr.setLong(field, val);
            // A prepared snapshot not yet finished gets the same value, so the counter change
            // survives its commit.
            if (pendingSnapshot != null) {
                // Update the header of the pending snapshot
                hdr = pendingSnapshot.getHeaderPage();
                hdr.setLong(field, val);
            }
            return old;
        }
    }

    /**
     * Adds values to header counters.
     * 
     * @param fields the header field indexes
     * @param adds values to add
     * @return array of counter values before the change
     */
    @Override
    public final long[] addToCounters(int[] fields, long[] adds) {
        synchronized (lockManager) {
            PAG hdr = lastSnapshot().getHeaderPage();
            PAG nextHdr;
            if (pendingSnapshot != null) {
                nextHdr = pendingSnapshot.getHeaderPage();
            } else {
                nextHdr = null;
            }
            int cnt = fields.length;
            long[] olds = new long[cnt];
            // Each old value is read before its own update. A field listed twice is therefore
            // added to twice, and the second old value includes the first addition.
            for (int i = 0; i < cnt; i++) {
                int field = fields[i];
                long old = hdr.getLong(field);
                olds[i] = old;

                long val = old + adds[i];
                hdr.setLong(field, val);
                if (nextHdr != null) {
                    // Update the header of the pending snapshot
                    nextHdr.setLong(field, val);
                }
            }
            return olds;
        }
    }

    /**
     * Returns the id of the snapshot pinned for the given id.
     * 
     * @param snapshotId the requested snapshot id
     * @return the id of the pinned snapshot
     */
    @Override
    public final long getSnapshotId(long snapshotId) {
        Snapshot snp = pinSnapshot(snapshotId);
        // The snapshot stays pinned. The caller must pair this with releaseSnapshot.
        return snp.snapshotId();
    }

    /**
     * Unpins a snapshot if it is found.
     */
    @Override
    public final void releaseSnapshot(long id) {
        Snapshot snp = findSnapshot(id);
        if (snp != null) {
            unpinSnapshot(snp);
        }
    }

    /**
     * Prepares a snapshot with the given changes.
     * 
     * @param lockId the owner of the locks on the changed objects
     * @param updates the changes to commit
     * @param snapshotId the base snapshot id
     * @return the id of the prepared snapshot
     */
    @Override
    public final long commitSnapshot(LockOwner lockId, ChangeSet updates, long snapshotId) {
        long nonExclusiveId;
        synchronized (lockManager) {

            // Check the locks of all modified objects
            lockRows(updates, lockId, false);

            // Write the changes to a new snapshot
            WritableSnapshot s = openSnapshot(snapshotId);
            SnapshotWriter wrt = new SnapshotWriter(s, indexManager, updates);
            wrt.execute();
            // Runs after the changes are written and before the snapshot is prepared, so an
            // exceeded limit stops the commit at this point.
            checkSize();

            // Keep the prepared snapshot with its changes
            pendingSnapshot = s.prepare();
            // The change set is kept with the snapshot so that openSnapshot can replay it for
            // later writers based on an older id.
            pendingSnapshot.getChanges().add(updates);

            // Notify listeners about updated types
            notifyLocked(updates);

            Snapshot tx0 = lastSnapshot();
            // Counters changed so far are carried into the prepared header.
            pendingSnapshot.copyHeader(tx0);

            // Without a lock owner the prepared snapshot must be consistent.
            if (lockId == null) {
                if (!pendingSnapshot.isConsistent()) {
                    throw new InternalException();
                }
            }

            nonExclusiveId = pendingSnapshot.snapshotId();
        }
        return nonExclusiveId;
    }

    /**
     * Commits the given changes.
     * 
     * @param lockId the owner of the locks on the changed objects
     * @param updates the changes to commit
     * @param snapshotId the base snapshot id
     */
    @Override
    public final void finishTransaction(LockOwner lockId, ChangeSet updates, long snapshotId) {
        synchronized (lockManager) {
            WritableSnapshot s = openSnapshot(snapshotId);

            // With history set, the owner's locks are collected and stamped with the current
            // snapshot id.
            ArrayListSet history = lockRows(updates, lockId, true);
            try {

                // Write the changes by the executor
                SnapshotWriter wrt = new SnapshotWriter(s, indexManager, updates);
                config.getExecutor().submit(wrt);
                wrt.rethrowFailure();
                checkSize();

                // Notify listeners about updated types
                notifyLocked(updates);

                // The locks now belong to the committed snapshot. Clearing history keeps the
                // finally block from releasing them.
                s.commit().attachLocks(history);
                history = null;
                pendingSnapshot = null;

            } finally {

                // On failure hand the collected locks back to the lock manager
                if (history != null) {
                    // Reached only if writing or committing failed before ownership of the locks
                    // passed to the snapshot.
                    lockManager.releaseLocks(snapshotId(), history);
                }
            }
        }
    }

    // Notify the listener about each changed type
    void notifyLocked(ChangeSet updates) {
        StoreListener listener = this.listener;
        if (listener != null) {
            long snapshotId = this.snapshotId();

            for (ChangeGroup grp : updates.getGroups()) {
                int typeId = grp.getTypeId();
                // Only positive type ids are reported.
                if (typeId > 0) {
                    listener.typeChanged(snapshotId, typeId);
                }
            }
        }
    }

    /**
     * Opens a snapshot for writing.
     * <p>
     * Changes of an older snapshot that has changes are applied first.
     * 
     * @param id the base snapshot id, -1L for default
     */
    WritableSnapshot openSnapshot(long id) {

        ArrayListSet list = null;
        // Replay applies only to an existing snapshot older than the current one.
        if (id >= 0 && id < this.snapshotId()) {

            // Find the base snapshot
            Snapshot snp = this.findSnapshot(id);
            if (snp != null && snp.hasChanges()) {

                // Grab all changes of the base snapshot
                list = snp.getChanges();
                // Unpinned once its change list is held, since only the list is needed.
                unpinSnapshot(snp);

                // Apply each change set in a new snapshot
                id = -1;
                int i = 0;
                for (int j = list.size(); i < j; i++) {
                    WritableSnapshot s = super.createSnapshot(id, null);
                    new SnapshotWriter(s, indexManager, (ChangeSet) list.get(i)).execute();
                    id = s.prepare().snapshotId();
                }
            }
        }

        // The list is passed on so that the new snapshot holds the replayed changes.
        return super.createSnapshot(id, list);
    }

    /**
     * Throws an exception if an unlicensed database exceeds the size limit.
     */
    void checkSize() {
        if (!config.isLicensed()) {
            // The mask test is true once the file size reaches 1,048,576 (2^20) or more. For
            // example, 1,048,575 passes without summing, while 1,048,576 triggers the tree-by-tree
            // count below.
            if ((pageFile.getSize() & ~0xfffffL) != 0) {
                // Tree ids are cached in cachedIds, so this is cheap after the first call.
                // writeRows and resetCache clear the cache when the types may change.
                int[] trees = collectIndexIds();
                PAG tx = pageFile.getHeaderPage();
                long liveSize = 0;
                for (int tree : trees) {
                    liveSize += tx.getInt(tree);
                }
                // The same 2^20 test, applied to the sum of the header values of the record trees.
                // The store throws only when that sum reaches 1,048,576, so a large file with a
                // small live total passes.
                if ((liveSize & ~0xfffffL) != 0) {
                    throw Messages.SIZE_LIMIT.create();
                }
            }
        }
    }

    // Return and cache the record tree ids summed by checkSize
    int[] collectIndexIds() {
        if (cachedIds == null) {
            IntArrayList ial = new IntArrayList(4);
            IndexCatalog snp = pageFile.getCatalog();
            if (snp == null) {
                snp = lastSnapshot().getCatalog();
            }
            final ObjectHashTable lut = snp.getIndexMap();
            for (EntityType type : schema.getTypes(3)) {
                // Abstract types are not counted.
                if (!type.isAbstract()) {
                    final TypeInfo indexRx = (TypeInfo) lut.get(type.getId());
                    if (indexRx != null) {
                        final int recordTreeId = indexRx.getRecordTreeId();
                        if (recordTreeId >= 0) {
                            ial.add(recordTreeId);
                        }
                    }
                }
            }

            this.cachedIds = ial.toArray();
        }

        return cachedIds;
    }

    /**
     * Clears the cached tree ids.
     */
    public void resetCache() {
        this.cachedIds = null;
    }

    /**
     * Deletes the given index.
     * 
     * @param irx the id of the index to be deleted
     */
    public final void dropIndex(int irx) {
        synchronized (lockManager) {
            WritableSnapshot s = openSnapshot(-1);
            Snapshot tx0 = lastSnapshot();

            TypeInfo btr = tx0.getIndex(irx);

            // Delete the data tree if defined
            final int oldId = btr.getDataTreeId();
            // The purge runs only for a positive data tree id.
            if (oldId > 0) {
                BTreePurgeTask purge = new BTreePurgeTask(null, s, oldId);
                config.getExecutor().submit(purge);
                purge.rethrowFailure();
            }

            // Clear the header fields of the other trees
            PAG hdr = s.getWritableHeader();
            final int rxTreeId = btr.getRecordTreeId();
            int rsTreeId = btr.getResultTreeId();
            final int luTreeId = btr.getLookupTreeId();
            if (rxTreeId >= 0) {
                hdr.setInt(rxTreeId, 0);
            }
            if (rsTreeId >= 0) {
                hdr.setInt(rsTreeId, 0);
            }
            if (luTreeId >= 0) {
                hdr.setInt(luTreeId, 0);
            }

            // Delete from index table
            btr.setState(-1);
            SnapshotWriter wrt = new SnapshotWriter(s, null, new TypeInfo[] { btr }, null, null);
            config.getExecutor().submit(wrt);
            wrt.rethrowFailure();
            s.commit();

            // A dropped index invalidates any prepared snapshot.
            pendingSnapshot = null;
        }
    }

    /**
     * Registers or checks the lock of an object for the given transaction.
     * 
     * @param lockId the lock owner
     * @param snapshotId the snapshot of the calling transaction
     * @param id the index of the object
     * @param obj the object key
     * @param ws the lock mode
     * @param to the lock timeout
     */
    @Override
    public void checkWrite(LockOwner lockId, long snapshotId, int id, Value obj, int ws, int to) {
        // Mode 7 registers the lock without any conflict check.
        if (ws == 7) {
            lockManager.register(lockId, id, obj);
        } else {
            raiseLockError(lockId, snapshotId, id, obj, ws, to);
        }
    }

    /**
     * Throws an exception if the given object cannot be locked by the given transaction.
     * 
     * @param lockId the lock owner
     * @param snapshotId the snapshot of the calling transaction
     * @param id the index of the object
     * @param obj the object key
     * @param ws the lock mode, 4 for read
     * @param to the lock timeout
     */
    public void raiseLockError(LockOwner lockId, long snapshotId, int id, Value obj, int ws, int to) {
        int timer = lockManager.acquire(lockId, snapshotId, id, obj, ws, to);
        // A timer of 0 means the lock was granted.
        if (timer == 0) {
            return;
        }

        Snapshot tx0 = lastSnapshot();
        TypeInfo btr = tx0.getIndex(id);

        String op = ((ws == 4) ? "Read" : "Write");
        UserException x = Messages.LOCK_CONFLICT.create(op, btr.getName(), obj.toString());
        x.setProperty("typeId", new SInt32Value(id));
        x.setProperty("pk", obj);
        // Only a positive timer is attached. This is what makes find and scanAll retry.
        if (timer > 0) {
            x.setProperty("lockTimeout", timer);
        }
        throw x;
    }

    /**
     * Checks the locks of all the objects of the given changes.
     * 
     * @param lockId the lock owner
     * @param snapshotId the snapshot of the calling transaction
     * @param list the changes to check
     * @param ws the lock mode
     * @param to the lock timeout
     */
    @Override
    public void checkWriteAll(LockOwner lockId, long snapshotId, ChangeSet list, int ws, int to) {
        synchronized (lockManager) {
            for (ChangeGroup grp : list.getGroups()) {
                int id = grp.getTypeId();
                int i = (int) grp.size();
                while (i-- > 0) {
                    Value pk = grp.get(i);
                    checkWrite(lockId, snapshotId, id, pk, ws, to);
                }
            }
        }
    }

    /**
     * Locks a name if it exists (or is missing) as requested and is not locked by another owner.
     * 
     * @param sid the lock owner
     * @param s the name to lock
     * @param snapshotId the snapshot to search
     * @param lock true if the name is expected to exist
     * @return true if locked successfully
     */
    @Override
    public boolean tryLock(LockOwner sid, String s, long snapshotId, boolean lock) {
        synchronized (this) {

            EntryCollector vs = new EntryCollector(snapshotId);
            Value isg = StringValue.of(s);
            find(IdentityCache.NAMES, isg, vs);
            TypeRecord[] lsrefs = vs.getResults();
            boolean success = (lsrefs.length > 0);

            // Fails when the name's existence differs from what the caller expects.
            if (success != lock) {
                return false;
            }

            Object owner = namedLocks.get(s);
            // A lock on a name can be taken again by the same owner, compared by identity.
            if (owner == null || owner == sid) {
                namedLocks.put(s, sid);
                return true;
            }

            return false;
        }
    }

    /**
     * Releases the lock of a name.
     * 
     * @param s the name
     */
    @Override
    public void unlockName(String s) {
        synchronized (this) {
            namedLocks.remove(s);
        }
    }

    /**
     * Releases the locks of multiple names.
     * 
     * @param names the names to unlock
     */
    @Override
    public void unlockAll(String... names) {
        synchronized (this) {
            for (String s : names) {
                namedLocks.remove(s);
            }
        }
    }

    // Check the locks of all changed objects and return the owner's locks if requested, otherwise null
    ArrayListSet lockRows(ChangeSet vls, Object sid, boolean history) {
        LockManager lockManager = this.lockManager;
        if (lockManager.isDisabled()) {
            return null;
        }

        ArrayListSet r = null;
        for (ChangeGroup updates : vls.getGroups()) {
            int id = updates.getTypeId();
            // Groups with negative index ids are not checked.
            if (id >= 0) {
                int ui = (int) updates.size();
                while (ui-- > 0) {
                    Value pk = ((FieldUpdate) updates.get(ui)).getKey();
                    LockManager.Entry current = lockManager.find(id, pk);
                    if (current == null) {
                        continue; // not locked
                    }

                    Object owner = current.getOwner();
                    // Owners are compared by identity. A lock held by anyone else fails the whole
                    // change set.
                    if (owner == sid) {

                        if (history) {
                            // Stamps the lock with the current snapshot id before it is collected.
                            current.setSnapshotId(this.snapshotId());
                            if (r == null) {
                                r = new ArrayListSet<>(8);
                            }
                            r.add(current);
                        }

                    } else {
                        throw Messages.LOCKED.create(getIndexName(id), pk.toString());
                    }
                }
            }
        }

        return r;
    }

    /**
     * Closes the store and its change listener.
     */
    @Override
    public void closeListener() {
        super.closeListener();

        synchronized (this) {
            if (listener != null) {
                listener.closeListener();
                listener = null;
            }
        }
    }

    /**
     * Hands the locks of the root snapshot back to the lock manager.
     */
    @Override
    protected void onClose() {
        super.onClose();

        Snapshot snp = rootSnapshot();
        ArrayListSet ls = snp.getLocks();
        if (ls != null) {
            lockManager.releaseLocks(snp.snapshotId(), ls);
        }
    }

    @Override
    public void describe(FastHashMap map) {
        map.put("name", "Store");
    }

    // Adds the lock manager if it matches the section
    @Override
    public void describeSection(String name, FastHashMap map, ArrayListSet pms) {
        if ("LockManager".equals(name)) {
            if (DescriptionMatcher.matches(lockManager, map)) {
                pms.add(lockManager);
            }
        }
    }

    // Adds the B-trees and the recent events
    @Override
    public ExplainNode getStats() {
        ExplainNode root = super.getStats();

        root.addAll("BTrees", getIndexes());

        ExplainNode events = getRecentEvents();
        root.add(events);

        return root;
    }

    // Returns up to 1000 recent events
    public final ExplainNode getRecentEvents() {
        Snapshot snp = pinSnapshot(-1);
        try {
            EntryCollector vs = new EntryCollector(snp.snapshotId());
            // A reverse scan from MaxValue.MAX returns the last 1000 entries, newest first.
            scanRange(IdentityCache.EVENTS, MaxValue.MAX, true, 1000, vs);
            NamedEntry[] vlist = vs.getEntries();

            ExplainNode gnode = new ExplainNode("Last Events", Integer.valueOf(vlist.length));
            for (NamedEntry vr : vlist) {
                ExplainNode node = new ExplainNode(vr.getName(), null);
                EventDescriber.describe(node, (CompoundValue) vr.getValue());
                gnode.add(node);
            }
            return gnode;
        } finally {
            unpinSnapshot(snp);
        }
    }

    /**
     * Returns the indexes of the last snapshot.
     * 
     * @return the indexes of the last snapshot
     */
    public TypeInfo[] getIndexes() {
        return lastSnapshot().getCatalog().getIndexes();
    }

    @Override
    public AdminTaskHandle openTask(String action, FastHashMap control) {

        final AdminTask task = createTask(action, control);
        if (task == null) {
            return null;
        }

        // Start the task
        final ThreadedTaskHandle r = new ThreadedTaskHandle();
        r.start(task);
        return r;
    }

    @Override
    public AdminTask createTask(String action, FastHashMap control) {

        if (control == null) {
            // A null control is replaced so that tasks never receive null.
            control = FastHashMap.EMPTY;
        }

        if ("backup".equals(action)) {
            return new BackupTask(this, control);
        } else if ("statistics".equals(action)) {
            return new StatisticsTask(this, control);
        }

        return null;
    }

    /**
     * Returns the name of an index.
     * 
     * @param field the index id
     * @return the name of the index or a generic name if it is unknown
     */
    public String getIndexName(int field) {
        TypeInfo btr = rootSnapshot().getIndex(field);
        // An unknown id falls back to "BTree #" followed by the id.
        return btr != null ? btr.getName() : "BTree #" + field;
    }

    /**
     * Returns a short description of a reference.
     * 
     * @param rec the reference
     * @return the description
     */
    public String describeRecord(ObjectRef rec) {
        final int irx = rec.getTypeId();
        return getIndexName(irx) + '(' + irx + "):" + rec.getKey();
    }

    public Object toString(IdentityCache ts) {
        final StringBuilder r = new StringBuilder(256);
        for (IdentityCache current = ts; current != null; current = current.getNext()) {

            // Append the name of the current element
            final int id = current.getIndexId();
            TypeInfo btr = lastSnapshot().getIndex(id);
            r.append(StringQuoter.quote(btr.getName()));

            if (current.includesSubtypes()) {
                // A '+' after a name marks that subtypes are included.
                r.append('+'); // marker for subtypes
            }
        }

        return r.toString();
    }

    public void unsupported(UnsupportedMessage msg) {
        throw new InternalException();
    }

    /**
     * Returns -1.
     *
     * @param path the path
     * @return -1
     */
    @Override
    public long estimateSize(StoragePath path) {
        return -1;
    }
}
