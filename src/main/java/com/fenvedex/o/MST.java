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
        // Upgrades one version per step until version 204. upgradeFormat increments formatVersion
        // itself.
        while (getFormatVersion() < 204L) {
            // Upgrade the file format one version at a time
            upgradeFormat();
        }
    }

    // Applies the next format version and records it in a copy of page 0
    void upgradeFormat() {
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
    protected void applyUpgrade(int version) {
        switch (version) {
            case 203:
                WritableSnapshot snapshot = createSnapshot(-1L, null);
                new SnapshotWriter(snapshot, null, new TypeInfo[] { SnapshotWriter.newIndex() }, null, null).execute();
                snapshot.commit();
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
                final SchemaCatalog schemaCatalog = new SchemaCatalog(config, SchemaUnit.DEFAULT, loader);
                final JpaErrorHandler errorHandler = new JpaErrorHandler(config);
                setSchema(new ObjectStore(this, loader, schemaCatalog, SchemaUnit.DEFAULT, null, errorHandler, readOnly));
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

        TypeInfo index = TypeInfo.ROOT;
        // The root index is registered as id 0 before the lookup below, which reads through this
        // map.
        map.put(0, index);

        // Snapshot id 0 means a new database, so an initial snapshot is written instead of loading
        // indexes.
        if (snapshotId() == 0) {

            // A new empty database
            WritableSnapshot snapshot = createSnapshot(-1L, null);
            SnapshotWriter writer = new SnapshotWriter(snapshot);
            writer.execute();
            snapshot.commit();

        } else {

            // Query the index table
            EntryCollector collector = new EntryCollector(snapshotId());
            lookupEntries(IdentityCache.INDEXES, collector);

            // Register each stored index
            ByteReader reader = new ByteReader();
            for (TypeRecord record : collector.getResults()) {
                // One reader is reused and reset for each stored index record.
                reader.reset(record.getBytes(), 0);
                index = TypeInfo.read(reader);
                int indexId = index.getIndexId();
                map.put(indexId, index);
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
        Snapshot snapshot = pinSnapshot(snapshotId);
        try {
            return snapshot.getRecordCount();
        } finally {
            unpinSnapshot(snapshot);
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
        Snapshot snapshot = pinSnapshot(-1);
        try {
            return Math.max(max, snapshot.getMaxValue(id));
        } finally {
            unpinSnapshot(snapshot);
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
        Snapshot snapshot = pinSnapshot(snapshotId);
        try {
            return snapshot.getField(field);
        } finally {
            unpinSnapshot(snapshot);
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
        Snapshot snapshot = pinSnapshot(snapshotId);
        try {
            return snapshot.getFieldValues(field);
        } finally {
            unpinSnapshot(snapshot);
        }
    }

    /**
     * Finds the values of a single key.
     * <p>
     * Retries with the timeout reported by a lock conflict.
     * 
     * @param selection the B-tree selection
     * @param key the key to find
     * @param sink the result set
     */
    @Override
    public void find(IdentityCache selection, Value key, EntrySink sink) {
        for (;;) {
            try {
                findInternal(selection, key, sink);
                break;
            } catch (UserException e) {
                if (Messages.LOCK_CONFLICT.matches(e)) {
                    Object retryTimeout = e.getProperty("lockTimeout");
                    if (retryTimeout != null) {
                        // Retries only when the conflict carries a timeout. acquireLock sets it
                        // only for a positive timer, so any other lock conflict is rethrown.
                        sink = LockTimeoutSink.withTimeout(sink, (Integer) retryTimeout); // retry with the reported timeout
                        continue;
                    }
                }
                throw e;
            }
        }
    }

    void findInternal(IdentityCache selection, Value key, EntrySink sink) {
        Snapshot snapshot = pinSnapshot(sink.snapshotId());
        try {

            int[] ids = resolveTreeIds(selection, snapshot);
            // Direct lookup is used only for a single non-system tree. Otherwise the key is
            // treated as the range [key, key].
            if (ids.length == 1 && !TypeInfo.isSystem(selection.getIndexId())) {
                if (findDirect(snapshot, ids[0], key, sink)) {
                    return;
                }
            }

            // Fall back to a range scan on the single key
            KeyPartRange range = new KeyPartRange(0, 1, key, key, null, null);
            findRange(selection, range, sink);
        } finally {
            unpinSnapshot(snapshot);
        }
    }

    // Looks up a single key directly. Returns false if the caller has to fall back to a scan.
    boolean findDirect(Snapshot snapshot, int id, Value key, EntrySink sink) {

        // Prepare the search
        PAG page = snapshot.loadPage(id);
        byte[] buf = page.getBytes();
        ByteReader reader = sink.getReader();
        reader.setSnapshot(snapshot);
        reader.setBuffer(buf);
        // Descends exactly getDepth() levels. A depth of 0 means the loaded page is already the
        // leaf.
        for (int level = page.getDepth(); level-- > 0;) {

            // Find the child page
            int child = page.findChild(key, reader, snapshot);
            // The child page number is stored in the last 4 bytes of the entry found, which end
            // where entry child + 1 starts.
            child = ByteReader.readInt(buf, page.getOffset(child + 1) - 4);

            // Move to the child page
            page.release(); // done with previous page
            page = snapshot.loadPage(child);
            buf = page.getBytes();
            reader.setBuffer(buf);
        }

        try {

            // Search the leaf page
            int hit = page.findEntry(key, reader, snapshot);

            // Nothing to report if the key is missing
            if (hit < 0) {
                // A missing key is a complete answer, so the caller must not scan again.
                return true;
            }

            // Read the stored value
            reader.setBuffer(page.getBytes());
            page.seekEntry(reader, hit);
            Value storedKey = StoredValues.read(reader);
            // An OverflowKey value cannot be reported from the leaf. Returning false makes the caller fall
            // back to a scan.
            if (storedKey instanceof OverflowKey) {
                return false;
            }

            // Check for locking conflicts
            int indexId = page.getIndexId();
            int lockMode = sink.getLockMode();
            // Only lock modes 4 to 7 check or register locks. Any other mode reads without
            // touching the lock manager.
            switch (lockMode) {
                case 4:
                case 5:
                case 6:
                case 7:
                    int lockTimeout = sink.getLockTimeout();
                    checkWrite(sink.getLockId(), snapshot.snapshotId(), indexId, key, lockMode, lockTimeout);
            }

            // Report the value
            if (key instanceof ReportedKey) {
                sink.add(indexId, key, reader);
            } else {
                sink.add(indexId, storedKey, reader);
            }
            return true;

        } finally {
            page.release(); // done with the leaf page
        }
    }

    /**
     * Processes the given groups of keys.
     * <p>
     * Retries with the timeout reported by a lock conflict.
     * 
     * @param list the groups of keys
     * @param sink result set
     */
    @Override
    public void scanAll(ChangeSet list, EntrySink sink) {
        for (;;) {
            try {
                scanAllInternal(list, sink);
                break;
            } catch (UserException e) {
                if (Messages.LOCK_CONFLICT.matches(e)) {
                    Object retryTimeout = e.getProperty("lockTimeout");
                    if (retryTimeout != null) {
                        // Retries only when the conflict carries a timeout. acquireLock sets it
                        // only for a positive timer, so any other lock conflict is rethrown.
                        sink = LockTimeoutSink.withTimeout(sink, (Integer) retryTimeout); // retry with the reported timeout
                        continue;
                    }
                }
                throw e;
            }
        }
    }

    public void scanAllInternal(ChangeSet list, EntrySink sink) {

        // Open the requested snapshot
        Snapshot snapshot = pinSnapshot(sink.snapshotId());
        try {

            ChangeGroup[] groups = list.getGroups();
            if (groups.length == 1) {

                // Handle a single group within the calling thread
                ChangeGroup group = groups[0];
                int indexId = group.getTypeId();
                TypeInfo index = snapshot.getIndex(indexId);
                if (index != null) {

                    int id = index.getDataTreeId();
                    if (id >= 0) {
                        // A direct lookup is tried only for a single key of a non-system index. If
                        // findDirect returns false, the group is scanned.
                        if (TypeInfo.isSystem(indexId) || group.size() != 1 || !findDirect(snapshot, id, group.get(0), sink)) {
                            BTreeKeyLookupTask visitor = new BTreeKeyLookupTask(null, snapshot, id, group, sink, lockManager);
                            visitor.execute();
                        }
                    }
                }

            } else if (groups.length > 1) {

                // Schedule the processing of each group as a task
                TaskScheduler scheduler = getTaskManager();
                Task task = new Task(null, 0);
                for (ChangeGroup group : groups) {
                    TypeInfo index = snapshot.getIndex(group.getTypeId());
                    if (index != null) {

                        int id = index.getDataTreeId();
                        if (id >= 0) {
                            BTreeKeyLookupTask visitor = new BTreeKeyLookupTask(task, snapshot, id, group, sink, lockManager);
                            scheduler.submit(visitor);
                        }
                    }
                }

                // Runs the group task after every tree has been submitted.
                task.execute();
            }

        } finally {
            unpinSnapshot(snapshot);
        }
    }

    /**
     * Processes a group of keys on every B-tree of a selection.
     * 
     * @param selection the B-tree selection
     * @param keys the keys
     * @param sink result set
     */
    public void scanByKey(IdentityCache selection, ChangeGroup keys, EntrySink sink) {
        Snapshot snapshot = pinSnapshot(sink.snapshotId());
        try {
            int[] ids = resolveTreeIds(selection, snapshot);
            if (ids.length == 1) {

                // Process a single tree within the same thread
                BTreeKeyLookupTask lookup = new BTreeKeyLookupTask(null, snapshot, ids[0], keys, sink, lockManager);
                lookup.execute();

            } else if (ids.length > 1) {

                // Schedule a task per tree
                TaskScheduler scheduler = getTaskManager();
                Task groupTask = new Task(null, 0);
                for (int id : ids) {
                    scheduler.submit(new BTreeKeyLookupTask(groupTask, snapshot, id, keys, sink, lockManager));
                }

                // Runs the group task after every tree has been submitted.
                groupTask.execute();
            }
        } finally {
            unpinSnapshot(snapshot);
        }
    }

    /**
     * Processes a range of values on every B-tree of a selection.
     */
    public void findRange(IdentityCache selection, KeyRange range, EntrySink sink) {
        Snapshot snapshot = pinSnapshot(sink.snapshotId());
        try {

            int[] ids = resolveTreeIds(selection, snapshot);
            if (ids.length == 1) {

                // Process a single tree within the same thread
                BTreeRangeScanTask scan = new BTreeRangeScanTask(null, snapshot, ids[0], range, sink, lockManager);
                scan.execute();

            } else if (ids.length > 1) {

                // Schedule a task per tree
                TaskScheduler scheduler = getTaskManager();
                Task groupTask = new Task(null, 0);
                for (int id : ids) {
                    scheduler.submit(new BTreeRangeScanTask(groupTask, snapshot, id, range, sink, lockManager));
                }
                groupTask.execute();
            }

        } finally {
            unpinSnapshot(snapshot);
        }
    }

    /**
     * Collects all the entries of every B-tree of a selection.
     */
    public void lookupEntries(IdentityCache selection, EntrySink sink) {
        Snapshot snapshot = pinSnapshot(sink.snapshotId());
        try {

            int[] ids = resolveTreeIds(selection, snapshot);
            if (ids.length == 1) {

                // Process a single tree within the same thread
                BTreeScanTask scan = new BTreeScanTask(null, snapshot, ids[0], sink, lockManager);
                scan.execute();

            } else if (ids.length > 1) {

                // Schedule a task per tree
                TaskScheduler scheduler = getTaskManager();
                Task task = new Task(null, 0);
                for (int id : ids) {
                    scheduler.submit(new BTreeScanTask(task, snapshot, id, sink, lockManager));
                }
                task.execute();
            }

        } finally {
            unpinSnapshot(snapshot);
        }
    }

    @Override
    public void scanRange(IdentityCache selection, Value start, boolean reverse, int maxResults, EntrySink sink) {

        // The start key bounds the upper end in reverse scans and the lower end in forward scans.
        // A null start leaves the range open.
        RangeBound startBound = (start != null) ? new RangeBound(new BoundKey(start), false) : null;
        final KeyPartRange range;
        if (reverse) {
            range = new KeyPartRange(0, 1, null, startBound, null, null);
        } else {
            range = new KeyPartRange(0, 1, startBound, null, null, null);
        }

        Snapshot snapshot = pinSnapshot(sink.snapshotId());
        try {

            BTreeIterator iterator = createIterator(snapshot, selection, range, reverse, sink);
            try {
                boolean exhausted = false;
                // If maxResults is 0 or negative, no entry is read and no end marker is added.
                while (maxResults-- > 0) {
                    if (!iterator.next()) {
                        exhausted = true;
                        break;
                    }
                }

                // Set the end of the result only if all entries were reported
                if (exhausted) {
                    // Integer.MIN_VALUE with null key and value marks the end of the result. It is
                    // omitted when the limit stopped the scan first.
                    sink.add(Integer.MIN_VALUE, null, null);
                }
            } finally {
                iterator.close();
            }
        } finally {
            unpinSnapshot(snapshot);
        }
    }

    public BTreeIterator createIterator(Snapshot snapshot, IdentityCache selection, TargetedKeyRange range, boolean reverse, EntrySink sink) {

        // The range may specify its own selection
        IdentityCache target = range.getTarget();
        if (target != null) {
            selection = target;
        }

        int[] ids = resolveTreeIds(selection, snapshot);
        int treeCount = ids.length;
        // System indexes get SystemBTreeIterator iterators and other indexes get UserBTreeIterator iterators.
        boolean userIndex = !TypeInfo.isSystem(selection.getIndexId());
        if (treeCount == 1) {
            // A single iterator follows the locking flag of the result. Iterators combined by MergingBTreeIterator
            // are always created with true.
            boolean locking = sink.isLocking();
            if (userIndex) {
                return new UserBTreeIterator(snapshot, ids[0], range, reverse, sink, locking);
            } else {
                return new SystemBTreeIterator(snapshot, ids[0], range, reverse, sink, locking);
            }
        }

        // Create an iterator per tree
        SingleBTreeIterator[] iterators = new SingleBTreeIterator[treeCount];
        for (int i = 0; i < treeCount; i++) {
            SingleBTreeIterator iterator;
            if (userIndex) {
                iterator = new UserBTreeIterator(snapshot, ids[i], range, reverse, sink, true);
            } else {
                iterator = new SystemBTreeIterator(snapshot, ids[i], range, reverse, sink, true);
            }
            iterators[i] = iterator;
        }

        // Combine the iterators
        return new MergingBTreeIterator(iterators);
    }

    /**
     * Returns the value stored for a key.
     * 
     * @param key the key
     * @param snapshotId the snapshot id
     * @return the value or null if not found
     */
    public Value getValueAt(long key, long snapshotId) {
        SimpleKey lookupKey = new SimpleKey(key);
        EntryCollector collector = new EntryCollector(snapshotId);
        find(IdentityCache.OBJECTS, lookupKey, collector);
        TypeRecord[] records = collector.getResults();
        if (records.length == 0) {
            return null;
        } else {
            return StoredValues.read(new ByteReader(records[0].getBytes()));
        }
    }

    // Return all data trees of the given selection, cached per catalog
    int[] resolveTreeIds(IdentityCache selection, Snapshot snapshot) {
        final IndexCatalog catalog = snapshot.getCatalog();
        final FastHashMap/* IdentityCache:int[] */map = catalog.getTreeIdCache();
        // Checked without holding the lock. Two threads may both compute the ids, but they store
        // the same result for the same catalog.
        int[] ids = (int[]) map.get(selection);
        if (ids == null) {
            // The cache belongs to the catalog, so a new catalog starts with an empty cache.
            synchronized (this) {

                ids = collectIds(selection, catalog);

                // Cache the result
                map.put(selection, ids);
            }
        }

        return ids;
    }

    // Return all data trees of the given selection
    int[] collectIds(IdentityCache selection, IndexCatalog catalog) {
        ObjectHashTable indexMap = catalog.getIndexMap();
        IntArrayList treeIds = new IntArrayList(4);

        IdentityCache current = selection;
        while (current != null) {

            // Add indexes of the given type
            int indexId = current.getIndexId();
            if (current.includesSubtypes()) { // the type and its subtypes
                EntityType type = (EntityType) schema.getTypeById(indexId);
                if (type != null) {

                    int[] typeIds = type.getTypeIds(true);
                    if (typeIds != null) {
                        for (int typeId : typeIds) {
                            addGroupIfPresent(typeId, indexMap, treeIds);
                        }
                    }
                }
            } else {
                addGroupIfPresent(indexId, indexMap, treeIds);
            }
            current = current.getNext();
        }

        return treeIds.toArray();
    }

    // Add data tree to collection if defined
    void addGroupIfPresent(int typeId, ObjectHashTable indexMap, IntArrayList treeIds) {
        TypeInfo index = (TypeInfo) indexMap.get(typeId);
        if (index != null) {
            int dataTreeId = index.getDataTreeId();
            // Negative data tree ids mean no tree and are skipped.
            if (dataTreeId >= 0) {
                treeIds.add(dataTreeId);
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

            EntryCollector collector = new EntryCollector(snapshotId());
            lookupEntries(IdentityCache.DATA, collector);

            PAG header = lastSnapshot().getHeaderPage();
            return new SchemaSource(collector.getResults(), header.getInt(NEXT_TYPE_ID), header.getInt(NEXT_REF_ID), header.getInt(NEXT_SLOT),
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
            PAG header = lastSnapshot().getHeaderPage();
            long old = header.getLong(field);
            long val = old + add;
            header.setLong(field, val);
            // A prepared snapshot not yet finished gets the same value, so the counter change
            // survives its commit.
            if (pendingSnapshot != null) {
                // Update the header of the pending snapshot
                header = pendingSnapshot.getHeaderPage();
                header.setLong(field, val);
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
            PAG header = lastSnapshot().getHeaderPage();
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
                long old = header.getLong(field);
                olds[i] = old;

                long val = old + adds[i];
                header.setLong(field, val);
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
        Snapshot snapshot = pinSnapshot(snapshotId);
        // The snapshot stays pinned. The caller must pair this with releaseSnapshot.
        return snapshot.snapshotId();
    }

    /**
     * Unpins a snapshot if it is found.
     */
    @Override
    public final void releaseSnapshot(long id) {
        Snapshot snapshot = findSnapshot(id);
        if (snapshot != null) {
            unpinSnapshot(snapshot);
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
        long preparedId;
        synchronized (lockManager) {

            // Check the locks of all modified objects
            checkLocks(updates, lockId, false);

            // Write the changes to a new snapshot
            WritableSnapshot snapshot = openSnapshot(snapshotId);
            SnapshotWriter writer = new SnapshotWriter(snapshot, indexManager, updates);
            writer.execute();
            // Runs after the changes are written and before the snapshot is prepared, so an
            // exceeded limit stops the commit at this point.
            checkSize();

            // Keep the prepared snapshot with its changes
            pendingSnapshot = snapshot.prepare();
            // The change set is kept with the snapshot so that openSnapshot can replay it for
            // later writers based on an older id.
            pendingSnapshot.getChanges().add(updates);

            // Notify listeners about updated types
            notifyTypesChanged(updates);

            Snapshot last = lastSnapshot();
            // Counters changed so far are carried into the prepared header.
            pendingSnapshot.copyHeader(last);

            // Without a lock owner the prepared snapshot must be consistent.
            if (lockId == null) {
                if (!pendingSnapshot.isConsistent()) {
                    throw new InternalException();
                }
            }

            preparedId = pendingSnapshot.snapshotId();
        }
        return preparedId;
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
            WritableSnapshot snapshot = openSnapshot(snapshotId);

            // With history set, the owner's locks are collected and stamped with the current
            // snapshot id.
            ArrayListSet history = checkLocks(updates, lockId, true);
            try {

                // Write the changes by the executor
                SnapshotWriter writer = new SnapshotWriter(snapshot, indexManager, updates);
                config.getExecutor().submit(writer);
                writer.rethrowFailure();
                checkSize();

                // Notify listeners about updated types
                notifyTypesChanged(updates);

                // The locks now belong to the committed snapshot. Clearing history keeps the
                // finally block from releasing them.
                snapshot.commit().attachLocks(history);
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
    void notifyTypesChanged(ChangeSet updates) {
        StoreListener listener = this.listener;
        if (listener != null) {
            long snapshotId = this.snapshotId();

            for (ChangeGroup group : updates.getGroups()) {
                int typeId = group.getTypeId();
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
            Snapshot base = this.findSnapshot(id);
            if (base != null && base.hasChanges()) {

                // Grab all changes of the base snapshot
                list = base.getChanges();
                // Unpinned once its change list is held, since only the list is needed.
                unpinSnapshot(base);

                // Apply each change set in a new snapshot
                id = -1;
                int i = 0;
                for (int j = list.size(); i < j; i++) {
                    WritableSnapshot snapshot = super.createSnapshot(id, null);
                    new SnapshotWriter(snapshot, indexManager, (ChangeSet) list.get(i)).execute();
                    id = snapshot.prepare().snapshotId();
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
            IndexCatalog snapshot = pageFile.getCatalog();
            if (snapshot == null) {
                snapshot = lastSnapshot().getCatalog();
            }
            final ObjectHashTable lut = snapshot.getIndexMap();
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
     * @param indexId the id of the index to be deleted
     */
    public final void dropIndex(int indexId) {
        synchronized (lockManager) {
            WritableSnapshot snapshot = openSnapshot(-1);

            TypeInfo index = lastSnapshot().getIndex(indexId);

            // Delete the data tree if defined
            final int dataTreeId = index.getDataTreeId();
            // The purge runs only for a positive data tree id.
            if (dataTreeId > 0) {
                BTreePurgeTask purge = new BTreePurgeTask(null, snapshot, dataTreeId);
                config.getExecutor().submit(purge);
                purge.rethrowFailure();
            }

            // Clear the header fields of the other trees
            PAG header = snapshot.getWritableHeader();
            final int recordTreeId = index.getRecordTreeId();
            int resultTreeId = index.getResultTreeId();
            final int lookupTreeId = index.getLookupTreeId();
            if (recordTreeId >= 0) {
                header.setInt(recordTreeId, 0);
            }
            if (resultTreeId >= 0) {
                header.setInt(resultTreeId, 0);
            }
            if (lookupTreeId >= 0) {
                header.setInt(lookupTreeId, 0);
            }

            // Delete from index table
            index.setState(-1);
            SnapshotWriter writer = new SnapshotWriter(snapshot, null, new TypeInfo[] { index }, null, null);
            config.getExecutor().submit(writer);
            writer.rethrowFailure();
            snapshot.commit();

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
     * @param key the object key
     * @param mode the lock mode
     * @param timeout the lock timeout
     */
    @Override
    public void checkWrite(LockOwner lockId, long snapshotId, int id, Value key, int mode, int timeout) {
        // Mode 7 registers the lock without any conflict check.
        if (mode == 7) {
            lockManager.register(lockId, id, key);
        } else {
            acquireLock(lockId, snapshotId, id, key, mode, timeout);
        }
    }

    /**
     * Throws an exception if the given object cannot be locked by the given transaction.
     * 
     * @param lockId the lock owner
     * @param snapshotId the snapshot of the calling transaction
     * @param id the index of the object
     * @param key the object key
     * @param mode the lock mode, 4 for read
     * @param timeout the lock timeout
     */
    public void acquireLock(LockOwner lockId, long snapshotId, int id, Value key, int mode, int timeout) {
        int result = lockManager.acquire(lockId, snapshotId, id, key, mode, timeout);
        // A timer of 0 means the lock was granted.
        if (result == 0) {
            return;
        }

        TypeInfo index = lastSnapshot().getIndex(id);

        String op = ((mode == 4) ? "Read" : "Write");
        UserException error = Messages.LOCK_CONFLICT.create(op, index.getName(), key.toString());
        error.setProperty("typeId", new SInt32Value(id));
        error.setProperty("pk", key);
        // Only a positive timer is attached. This is what makes find and scanAll retry.
        if (result > 0) {
            error.setProperty("lockTimeout", result);
        }
        throw error;
    }

    /**
     * Checks the locks of all the objects of the given changes.
     * 
     * @param lockId the lock owner
     * @param snapshotId the snapshot of the calling transaction
     * @param list the changes to check
     * @param mode the lock mode
     * @param timeout the lock timeout
     */
    @Override
    public void checkWriteAll(LockOwner lockId, long snapshotId, ChangeSet list, int mode, int timeout) {
        synchronized (lockManager) {
            for (ChangeGroup group : list.getGroups()) {
                int id = group.getTypeId();
                int i = group.size();
                while (i-- > 0) {
                    Value key = group.get(i);
                    checkWrite(lockId, snapshotId, id, key, mode, timeout);
                }
            }
        }
    }

    /**
     * Locks a name if it exists (or is missing) as requested and is not locked by another owner.
     * 
     * @param lockOwner the lock owner
     * @param name the name to lock
     * @param snapshotId the snapshot to search
     * @param mustExist true if the name is expected to exist
     * @return true if locked successfully
     */
    @Override
    public boolean tryLock(LockOwner lockOwner, String name, long snapshotId, boolean mustExist) {
        synchronized (this) {

            EntryCollector collector = new EntryCollector(snapshotId);
            find(IdentityCache.NAMES, StringValue.of(name), collector);
            boolean exists = collector.getResults().length > 0;

            // Fails when the name's existence differs from what the caller expects.
            if (exists != mustExist) {
                return false;
            }

            Object owner = namedLocks.get(name);
            // A lock on a name can be taken again by the same owner, compared by identity.
            if (owner == null || owner == lockOwner) {
                namedLocks.put(name, lockOwner);
                return true;
            }

            return false;
        }
    }

    /**
     * Releases the lock of a name.
     * 
     * @param name the name
     */
    @Override
    public void unlockName(String name) {
        synchronized (this) {
            namedLocks.remove(name);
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
            for (String name : names) {
                namedLocks.remove(name);
            }
        }
    }

    // Check the locks of all changed objects and return the owner's locks if requested, otherwise null
    ArrayListSet checkLocks(ChangeSet changes, Object lockOwner, boolean history) {
        LockManager lockManager = this.lockManager;
        if (lockManager.isDisabled()) {
            return null;
        }

        ArrayListSet ownedLocks = null;
        for (ChangeGroup group : changes.getGroups()) {
            int id = group.getTypeId();
            // Groups with negative index ids are not checked.
            if (id >= 0) {
                int i = group.size();
                while (i-- > 0) {
                    Value key = ((FieldUpdate) group.get(i)).getKey();
                    LockManager.Entry current = lockManager.find(id, key);
                    if (current == null) {
                        continue; // not locked
                    }

                    Object owner = current.getOwner();
                    // Owners are compared by identity. A lock held by anyone else fails the whole
                    // change set.
                    if (owner == lockOwner) {

                        if (history) {
                            // Stamps the lock with the current snapshot id before it is collected.
                            current.setSnapshotId(this.snapshotId());
                            if (ownedLocks == null) {
                                ownedLocks = new ArrayListSet<>(8);
                            }
                            ownedLocks.add(current);
                        }

                    } else {
                        throw Messages.LOCKED.create(getIndexName(id), key.toString());
                    }
                }
            }
        }

        return ownedLocks;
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

        Snapshot snapshot = rootSnapshot();
        ArrayListSet locks = snapshot.getLocks();
        if (locks != null) {
            lockManager.releaseLocks(snapshot.snapshotId(), locks);
        }
    }

    @Override
    public void describe(FastHashMap map) {
        map.put("name", "Store");
    }

    // Adds the lock manager if it matches the section
    @Override
    public void describeSection(String name, FastHashMap map, ArrayListSet matches) {
        if ("LockManager".equals(name)) {
            if (DescriptionMatcher.matches(lockManager, map)) {
                matches.add(lockManager);
            }
        }
    }

    // Adds the B-trees and the recent events
    @Override
    public ExplainNode getStats() {
        ExplainNode root = super.getStats();

        root.addAll("BTrees", getIndexes());

        root.add(getRecentEvents());

        return root;
    }

    // Returns up to 1000 recent events
    public final ExplainNode getRecentEvents() {
        Snapshot snapshot = pinSnapshot(-1);
        try {
            EntryCollector collector = new EntryCollector(snapshot.snapshotId());
            // A reverse scan from MaxValue.MAX returns the last 1000 entries, newest first.
            scanRange(IdentityCache.EVENTS, MaxValue.MAX, true, 1000, collector);
            NamedEntry[] entries = collector.getEntries();

            ExplainNode eventsNode = new ExplainNode("Last Events", Integer.valueOf(entries.length));
            for (NamedEntry entry : entries) {
                ExplainNode node = new ExplainNode(entry.getName(), null);
                EventDescriber.describe(node, (CompoundValue) entry.getValue());
                eventsNode.add(node);
            }
            return eventsNode;
        } finally {
            unpinSnapshot(snapshot);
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
        final ThreadedTaskHandle handle = new ThreadedTaskHandle();
        handle.start(task);
        return handle;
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
     * @param indexId the index id
     * @return the name of the index or a generic name if it is unknown
     */
    public String getIndexName(int indexId) {
        TypeInfo index = rootSnapshot().getIndex(indexId);
        // An unknown id falls back to "BTree #" followed by the id.
        return index != null ? index.getName() : "BTree #" + indexId;
    }

    /**
     * Returns a short description of a reference.
     * 
     * @param ref the reference
     * @return the description
     */
    public String describeRecord(ObjectRef ref) {
        final int typeId = ref.getTypeId();
        return getIndexName(typeId) + '(' + typeId + "):" + ref.getKey();
    }

    public Object toString(IdentityCache selection) {
        final StringBuilder text = new StringBuilder(256);
        for (IdentityCache current = selection; current != null; current = current.getNext()) {

            // Append the name of the current element
            final int id = current.getIndexId();
            TypeInfo index = lastSnapshot().getIndex(id);
            text.append(StringQuoter.quote(index.getName()));

            if (current.includesSubtypes()) {
                // A '+' after a name marks that subtypes are included.
                text.append('+'); // marker for subtypes
            }
        }

        return text.toString();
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
