package com.fenvedex.cache;

import com.fenvedex.o.SID;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.transaction.Synchronization;

/**
 * The persistence context of one manager: its managed objects, its transaction and its
 * changes to the store.
 */
public abstract class DatabaseContext implements ObjectRegistry {

	protected final Configuration config;
	protected final ManagerFactory factory;
	protected final Storage storage;
	protected final ObjectStore store;
	protected Map<String, Object> properties;
	protected CacheRetrieveMode retrieveMode;
	protected CacheStoreMode storeMode;
	protected int lockTimeout;
	protected boolean explorer;
	protected boolean flushOnCommit;
	protected PersistenceUnitTransactionType transactionType;
	protected boolean completing;
	protected boolean closeAfterCompletion;
	protected int findOptions;
	protected boolean typesLoaded;
	/** The error handler. */
	protected ErrorHandler h;
	/** The nontransactional read option. */
	protected boolean n;
	/** Set while the transaction completes. */
	protected boolean ae;
	/** The user synchronization of the transaction. */
	protected Synchronization ai;
	/** The queued loads. */
	protected LoadQueue A;
	/** The fetch groups. */
	protected FetchGroupSet B;
	/** The fetch plan. */
	protected FetchPlanImpl C;
	/** The states of the managed objects. */
	protected StatusTable Q;
	/** The managed objects by key. */
	protected KeyIndex O;
	/** The state of objects loaded for the transaction. */
	protected LoadStatus y;

	/** The managed objects and their entries. */
	final IdentityHashMap<Object, ObjectId> entries = new IdentityHashMap<>();
	/** The owner of the locks of this context. */
	final SID lockOwner = new SID();
	/** The record changes flushed in the transaction, by entry (a write or a delete each). */
	final LinkedHashMap<ObjectId, FieldUpdate> flushed = new LinkedHashMap<>();
	/** The containers whose filling waits for the loads of the objects they hold. */
	final ArrayListSet<Object[]> fills = new ArrayListSet<>(4);
	/** The objects loaded by the current run of the load queue. */
	final ArrayListSet<ObjectId> loaded = new ArrayListSet<>(8);
	/** The loaded objects whose inverse (mapped-by) fields are still to be filled. */
	final ArrayListSet<ObjectId> inverses = new ArrayListSet<>(4);
	/** The extents scanned by the current run of the load queue. */
	HashMap<EntityType, ArrayListSet<ObjectId>> extents;
	boolean open = true;
	boolean active;
	boolean rollbackOnly;
	boolean cascadePersistAlways;
	boolean draining;
	/** The snapshot pinned by the active transaction, or -1. */
	long snapshotId = -1;

	protected DatabaseContext(Configuration config, ManagerFactory factory, Storage storage, ObjectStore store) {
		this.config = config;
		this.factory = factory;
		this.storage = storage;
		this.store = store;
		this.properties = new HashMap<>();
		if (factory != null && factory.properties != null) {
			properties.putAll(factory.properties);
			transactionType = factory.transactionType;
		}
		cascadePersistAlways = "true".equalsIgnoreCase(String.valueOf(properties.get("objectdb.cascade-persist.always")));
		lockTimeout = -1;
		h = store.getErrorHandler();
		Q = new StatusTable();
		O = new KeyIndex();
		A = new LoadQueue(this);
		EntityLookup.register(this);
	}

	@Override
	public ObjectStore getObjectStore() {
		return store;
	}

	/**
	 * Returns the entry of a managed object; an object that this context does not manage but
	 * that is stored under its key (a detached object) gets an entry that is not registered.
	 */
	@Override
	public Tracker getTracker(Object o) {
		ObjectId id = entries.get(o);
		if (id == null && store.getTypeOf(o) instanceof EntityType) {
			EntityType type = (EntityType) store.getTypeOf(o);
			Value key = type.isEntity() && !type.getFieldSet().getKey().usesOid() ? type.getFieldSet().keyOf(o) : null;
			if (key != null && existsInStore(type, key)) {
				id = new ObjectId(this, type);
				id.key = key;
			}
		}
		return id;
	}

	public Configuration getConfig() {
		return config;
	}

	public ObjectStore getSchema() {
		return store;
	}

	public void logOperation(String operation) {
		Logger log = config.getLogger("manager");
		if (log.isLoggable(100)) {
			log.logText(operation);
		}
	}

	public void setCascadePersistAlways(boolean always) {
		cascadePersistAlways = always;
	}

	/**
	 * Sets whether changes are flushed only on commit (flush mode COMMIT), so that queries do
	 * not see them.
	 */
	public void setIgnoreCache(boolean ignore) {
		flushOnCommit = ignore;
	}

	/**
	 * Returns the API exception that reports an engine exception.
	 */
	public RuntimeException onObjectDBError(RuntimeException e) {
		return h != null ? h.wrap(e) : e;
	}

	public RuntimeException unsupported(String operation) {
		return onObjectDBError(Messages.UNSUPPORTED_OPERATION.create(operation));
	}

	public void assertOpen(String operation) {
		if (!open) {
			throw onObjectDBError(Messages.CLOSED.create(operation, "persistence context"));
		}
	}

	public void assertWritable(String operation) {
		assertOpen(operation);
		if (store.isReadOnly()) {
			throw onObjectDBError(Messages.READ_ONLY_DATABASE.create(operation));
		}
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Closes the context; within a JTA completion it closes when the completion ends.
	 */
	public void close() {
		assertOpen("close");
		try {
			if (completing) {
				closeAfterCompletion = true;
				return;
			}
			if (active) {
				abortTransaction();
			} else {
				detachAll();
			}
			open = false;
			EntityLookup.unregister(this);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setRollbackOnly() {
		if (!active) {
			throw onObjectDBError(Messages.TRANSACTION_INACTIVE.create());
		}
		rollbackOnly = true;
	}

	public boolean getRollbackOnly() {
		if (!active) {
			throw onObjectDBError(Messages.TRANSACTION_INACTIVE.create());
		}
		return rollbackOnly;
	}

	protected void beginTransaction() {
		assertOpen("begin a transaction");
		if (active) {
			throw Messages.TRANSACTION_ACTIVE.create();
		}
		snapshotId = storage.getSnapshotId(-1);
		active = true;
		rollbackOnly = false;
	}

	/**
	 * Flushes, writes the changes of the transaction to the store in one commit, and makes the
	 * written objects clean; on failure the transaction is rolled back.
	 */
	protected void commitTransaction() {
		assertOpen("commit a transaction");
		if (!active) {
			throw Messages.TRANSACTION_INACTIVE.create();
		}
		if (rollbackOnly) {
			abortTransaction();
			throw Messages.ROLLBACK_ONLY.create();
		}
		try {
			flush(true);
			ChangeSet changes = changeSet();
			if (changes.getGroups().length > 0) {
				storage.finishTransaction(lockOwner, changes, snapshotId);
				EntityCache cache = factory != null ? factory.sharedCache : null;
				if (cache != null && cache.isEnabled()) {
					if (storeMode == CacheStoreMode.BYPASS) {
						cache.evictChanges(changes, new ObjectRef[0]);
					} else {
						cache.applyChanges(changes, new ObjectRef[0]);
					}
				}
			}
			for (ObjectId id : managed()) {
				LoadStatus st = id.getStatus();
				if (st.w()) {
					unregister(id, null);
					if (flushed.containsKey(id)) {
						postRemove(id.object, id.type);
					}
				} else if (!st.isHollow()) {
					id.storedVersion = id.version;
					if (st != Q.g) {
						id.Y(Q.g);
						if (st.p()) {
							postPersist(id.object, id.type);
						}
					}
				}
			}
			flushed.clear();
			endTransaction();
		} catch (RuntimeException e) {
			if (active) {
				abortTransaction();
			}
			throw e;
		}
	}

	/**
	 * Rolls back: the flushed changes are dropped, the store is left as it was and the managed
	 * objects are detached.
	 */
	protected void rollbackTransaction() {
		assertOpen("roll back a transaction");
		if (!active) {
			throw Messages.TRANSACTION_INACTIVE.create();
		}
		abortTransaction();
	}

	void abortTransaction() {
		flushed.clear();
		detachAll();
		endTransaction();
	}

	void endTransaction() {
		active = false;
		rollbackOnly = false;
		if (snapshotId != -1) {
			storage.releaseSnapshot(snapshotId);
			snapshotId = -1;
		}
	}

	/**
	 * Returns the flushed changes as a change set, a group per type.
	 */
	ChangeSet changeSet() {
		LinkedHashMap<Integer, ChangeGroup> groups = new LinkedHashMap<>();
		for (Map.Entry<ObjectId, FieldUpdate> e : flushed.entrySet()) {
			groups.computeIfAbsent(e.getKey().getTypeId(), k -> new ChangeGroup(k, 8)).add(e.getValue());
		}
		return new ChangeSet(groups.values().toArray(new ChangeGroup[groups.size()]));
	}

	public void flush() {
		try {
			assertOpen("flush");
			if (!active) {
				throw Messages.NO_TRANSACTION.create("flush");
			}
			flush(false);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	/**
	 * Persists by cascade what managed objects reach, then finds the changed objects by
	 * comparing their record bytes with those last loaded or written, and keeps their writes and
	 * deletes for the commit.
	 */
	protected void flush(boolean onCommit) {
		for (ObjectId id : managed()) {
			if (!id.getStatus().w() && !id.getStatus().isHollow()
					&& id.type.getFieldSet().matchesMode(cascadePersistAlways ? 0 : 1)) {
				new PersistOperation(this, cascadePersistAlways).visitObjectWith(id.object, id.type);
			}
		}
		for (ObjectId id : managed()) {
			flushOne(id);
		}
	}

	void flushOne(ObjectId id) {
		LoadStatus st = id.getStatus();
		if (st.isHollow()) {
			return;
		}
		if (st.w()) {
			if (id.storedVersion > 0) {
				flushed.put(id, new FieldUpdate(4, id.key, id.version, null));
			} else {
				flushed.remove(id);
			}
			return;
		}
		if (id.bytes != null && Arrays.equals(serialize(id, id.version, false), id.bytes)) {
			return;
		}
		if (!st.p()) {
			preUpdate(id.object, id.type);
		}
		long version = id.storedVersion + 1;
		FieldMapping vm = id.type.getFieldSet().getVersionMapping();
		if (vm != null) {
			vm.setValue(id.object, SystemType.adjust(version, vm.field.getType()));
		}
		id.bytes = serialize(id, version, true);
		id.version = version;
		flushed.put(id, new FieldUpdate(3, id.key, version, id.bytes));
		if (!st.p()) {
			id.Y(Q.dirty);
			postUpdate(id.object, id.type);
		}
	}

	/**
	 * Returns the record bytes of an object's state; with validate set, a required field that is
	 * null fails.
	 */
	byte[] serialize(ObjectId id, long version, boolean validate) {
		ValueWriter w = new ValueWriter(this, true, validate);
		id.type.writeVersioned(id.object, version, w);
		return w.toByteArray();
	}

	ObjectId[] managed() {
		return entries.values().toArray(new ObjectId[entries.size()]);
	}

	protected Object persistObject(Object entity, int mode) {
		assertWritable("persist an entity object");
		EntityType type = entityTypeOf(entity.getClass());
		new PersistOperation(this, cascadePersistAlways).visitObjectWith(entity, type);
		return entity;
	}

	/**
	 * Makes an object managed and new; returns true when the cascade is to go on through it.
	 */
	boolean persistOne(Object value, EntityType type) {
		ObjectId id = entries.get(value);
		if (id != null) {
			if (id.getStatus().w()) {
				id.Y(id.getStatus() == Q.newDeleted ? Q.newObject : Q.dirty);
			}
			return true;
		}
		entityTypeOf(value.getClass());
		id = new ObjectId(this, type);
		id.setObject(value);
		prePersist(value, type);
		Value key = id.obtainPrimaryKey();
		ObjectId other = O.get(type, key);
		if (other != null) {
			if (!other.getStatus().w()) {
				throw Messages.ENTITY_EXISTS.create(type.getName(), key).withObject(value);
			}
			unregister(other, null);
			flushed.remove(other);
			id.storedVersion = other.storedVersion;
			id.version = other.version;
		} else if (!type.getFieldSet().isGenerated() && existsInStore(type, key)) {
			throw Messages.ENTITY_EXISTS.create(type.getName(), key).withObject(value);
		}
		register(id);
		id.Y(Q.newObject);
		return true;
	}

	boolean existsInStore(EntityType type, Value key) {
		RecordSink sink = new RecordSink(readSnapshot());
		storage.find(KeyIndex.rootOf(type).getIdentity(true), key, sink);
		return sink.size() > 0;
	}

	/**
	 * Returns the entity type of a class, or throws for a class that is not an entity.
	 */
	EntityType entityTypeOf(Class cls) {
		OType t = store.getType(cls);
		if (!(t instanceof EntityType) || !t.isEntity() || ((EntityType) t).getTypeDef().isMappedSuperclass()) {
			throw Messages.NOT_ENTITY.create(cls.getName());
		}
		return (EntityType) t;
	}

	public void deleteObject(Object entity) {
		ObjectId id = findEntity(entity);
		if (id == null) {
			throw newExceptionStateMismatch("delete an object", entity);
		}
		deleteOne(id);
	}

	/**
	 * Marks a managed object as deleted; returns false when it already is.
	 */
	boolean deleteOne(ObjectId id) {
		LoadStatus st = id.getStatus();
		if (st.w()) {
			return false;
		}
		preRemove(id.object, id.type);
		id.Y(st.p() ? Q.newDeleted : Q.deleted);
		return true;
	}

	void register(ObjectId id) {
		entries.put(id.object, id);
		O.q(id);
	}

	/**
	 * Removes an entry from the context, leaving it in a state that holds no objects.
	 */
	void unregister(ObjectId id, LoadStatus state) {
		entries.remove(id.object);
		O.remove(id);
		id.Y(null);
		id.status = state != null ? state : Q.detached;
	}

	void detachAll() {
		for (ObjectId id : managed()) {
			unregister(id, null);
		}
		A.queue.clear();
	}

	protected void clearContext() {
		assertOpen("clear the persistence context");
		detachAll();
	}

	protected void checkMerge(Object entity) {
		EntityType type = entityTypeOf(entity.getClass());
		ObjectId id = entries.get(entity);
		if (id != null && id.getStatus().w()) {
			throw Messages.REMOVED_ENTITY.create(type.getName()).withObject(entity);
		}
	}

	protected EntityType getEntityType(Class cls, Object key) {
		return entityTypeOf(cls);
	}

	protected Value getKeyFor(EntityType type, Object key) {
		return type.getFieldSet().toValue(key);
	}

	/**
	 * Returns the object of a key: the managed one, or one loaded from the shared cache or the
	 * store as the request's cache modes say. A missing object throws ENTITY_NOT_FOUND.
	 */
	protected Object findWith(LoadRequest req) {
		EntityType type = (EntityType) store.getTypeById(req.typeId);
		ObjectId id = O.get(type, req.keyValue);
		if (id == null) {
			id = loadRecord(type, req.keyValue, req.allowSubtypes,
					req.retrieveMode != null ? req.retrieveMode : retrieveMode,
					req.storeMode != null ? req.storeMode : storeMode);
		}
		if (id == null || id.getStatus().w() || !store.includesType(type.getId(), id.getTypeId())
				|| (!req.allowSubtypes && id.type != type)) {
			throw Messages.ENTITY_NOT_FOUND.create(type.getName() + "#" + req.keyValue);
		}
		drainLoads();
		return id.object;
	}

	/**
	 * Looks a record up and makes its object, queued for the load of its fields; null when the
	 * key is not stored.
	 */
	ObjectId loadRecord(EntityType type, Value key, boolean subtypes, CacheRetrieveMode rm, CacheStoreMode sm) {
		EntityCache cache = factory != null ? factory.sharedCache : null;
		boolean cached = cache != null && cache.isEnabled();
		if (cached && rm != CacheRetrieveMode.BYPASS) {
			ObjectId probe = new ObjectId(this, type);
			probe.key = key;
			EntityCache.CacheEntry e = cache.find(probe, subtypes);
			if (e != null && e.bytes != null && store.getTypeById(e.typeId) instanceof EntityType) {
				return materialize((EntityType) store.getTypeById(e.typeId), key, e.bytes);
			}
		}
		RecordSink sink = new RecordSink(readSnapshot());
		storage.find(type.getIdentity(subtypes), key, sink);
		if (sink.size() == 0) {
			return null;
		}
		EntityType actual = (EntityType) store.getTypeById(sink.indexIds.get(0));
		if (cached && sm != CacheStoreMode.BYPASS) {
			cache.put(actual, key, sink.records.get(0), false);
		}
		return materialize(actual, key, sink.records.get(0));
	}

	long readSnapshot() {
		return active ? snapshotId : -1;
	}

	/**
	 * Returns the entry of a stored record: the managed one, or a new hollow one, whose fields
	 * are read by the load queue.
	 */
	ObjectId materialize(EntityType type, Value key, byte[] bytes) {
		ObjectId id = O.get(type, key);
		if (id != null) {
			return id;
		}
		id = new ObjectId(this, type);
		id.key = key;
		id.bytes = bytes;
		if (type.isInterfaceType()) {
			TypeReader r = new TypeReader(this);
			r.start(bytes, id);
			id.version = id.storedVersion = type.readIntoEntity(id, 0, r);
			register(id);
			id.Y(Q.g);
			return id;
		}
		id.setObject(type.newInstance());
		register(id);
		id.Y(Q.d);
		A.add(id);
		return id;
	}

	/**
	 * Runs the load queue: reads the fields of the queued objects, fills the containers that
	 * waited for them and the inverse fields, then keeps each object's record bytes for the dirty
	 * check and fires its post-load callbacks.
	 */
	void drainLoads() {
		if (draining) {
			return;
		}
		draining = true;
		try {
			for (;;) {
				readQueued();
				ObjectId inv = inverses.isEmpty() ? null : (ObjectId) inverses.removeLast();
				if (inv == null) {
					break;
				}
				fillInverses(inv);
			}
			for (int i = 0; i < loaded.size(); i++) {
				ObjectId id = loaded.get(i);
				try {
					id.bytes = serialize(id, id.version, false);
				} catch (RuntimeException e) {
					// the bytes as read stay the reference state
				}
			}
			for (int i = 0; i < loaded.size(); i++) {
				postLoad(loaded.get(i).object, loaded.get(i).type, false);
			}
		} catch (RuntimeException e) {
			while (!A.isEmpty()) {
				unregister(A.poll(), null);
			}
			throw e;
		} finally {
			draining = false;
			loaded.clear();
			inverses.clear();
			fills.clear();
			extents = null;
		}
	}

	void readQueued() {
		while (!A.isEmpty()) {
			ObjectId id = A.poll();
			if (id.getStatus().isHollow()) {
				TypeReader r = new TypeReader(this);
				r.start(id.bytes, id);
				id.version = id.storedVersion = id.type.readVersioned(id.object, 0, r);
				id.Y(Q.g);
				loaded.add(id);
				if (id.type.getFieldSet().getExtraList().getMappings().length > 0) {
					inverses.add(id);
				}
			}
		}
		for (int i = 0; i < fills.size(); i++) {
			Object[] f = fills.get(i);
			Object[] data = (Object[]) f[1];
			if (f[0] instanceof Map) {
				for (int j = 0; j < data.length; j += 2) {
					((Map) f[0]).put(data[j], data[j + 1]);
				}
			} else {
				((Collection) f[0]).addAll(Arrays.asList(data));
			}
		}
		fills.clear();
	}

	/**
	 * Leaves the filling of a container read by the load queue to the end of the reading of the
	 * queued objects, when their hash codes and order are known.
	 */
	boolean deferFill(Object container, Object[] data) {
		if (!draining) {
			return false;
		}
		fills.add(new Object[] { container, data });
		return true;
	}

	/**
	 * Fills the inverse fields of an object from the objects whose mapped-by field refers to it.
	 */
	void fillInverses(ObjectId id) {
		for (FieldMapping m : id.type.getFieldSet().getExtraList().getMappings()) {
			if (!(m.getValueType() instanceof EntityType) || m.field == null) {
				continue;
			}
			EntityType target = (EntityType) m.getValueType();
			FieldMapping owner = target.getFieldSet() != null ? target.getFieldSet().getMapping(m.member.mappedBy) : null;
			if (owner == null) {
				continue;
			}
			ArrayListSet<Object> matches = new ArrayListSet<>(4);
			ArrayListSet<ObjectId> candidates = extent(target);
			for (int i = 0; i < candidates.size(); i++) {
				ObjectId c = candidates.get(i);
				Object v = owner.getValue(c.object);
				if (v == id.object || (v instanceof Collection && containsSame((Collection) v, id.object))) {
					matches.add(c.object);
				}
			}
			if (Collection.class.isAssignableFrom(m.field.getType())) {
				m.setValue(id.object, new java.util.ArrayList<>(Arrays.asList(matches.toArray())));
			} else {
				m.setValue(id.object, matches.isEmpty() ? null : matches.get(0));
			}
		}
	}

	static boolean containsSame(Collection c, Object o) {
		for (Object e : c) {
			if (e == o) {
				return true;
			}
		}
		return false;
	}

	ArrayListSet<ObjectId> extent(EntityType type) {
		if (extents == null) {
			extents = new HashMap<>();
		}
		ArrayListSet<ObjectId> ids = extents.get(type);
		if (ids == null) {
			ids = scanExtent(type, true);
			readQueued();
			extents.put(type, ids);
		}
		return ids;
	}

	/**
	 * Returns the entries of the stored objects of a type, with the context's own changes: its
	 * deleted objects left out and its new ones added.
	 */
	ArrayListSet<ObjectId> scanExtent(EntityType type, boolean subtypes) {
		RecordSink sink = new RecordSink(readSnapshot());
		storage.scanRange(type.getIdentity(subtypes), null, false, Integer.MAX_VALUE, sink);
		ArrayListSet<ObjectId> ids = new ArrayListSet<>(sink.size() + 4);
		IdentityHashSet seen = new IdentityHashSet(sink.size() + 4, 0.5f);
		for (int i = 0; i < sink.size(); i++) {
			OType t = store.getTypeById(sink.indexIds.get(i));
			if (t instanceof EntityType) {
				ObjectId id = materialize((EntityType) t, sink.keys.get(i), sink.records.get(i));
				if (seen.add(id) && !id.getStatus().w()) {
					ids.add(id);
				}
			}
		}
		for (ObjectId id : managed()) {
			if (id.getStatus().p() && !id.getStatus().w() && !seen.contains(id)
					&& (subtypes ? store.includesType(type.getId(), id.getTypeId()) : id.type == type)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Returns the managed object of a key, loading it when needed; null when it is not stored.
	 */
	Object findManaged(EntityType type, Value key) {
		ObjectId id = O.get(type, key);
		if (id == null) {
			id = loadRecord(type, key, true, retrieveMode, storeMode);
			if (id == null) {
				return null;
			}
			drainLoads();
		}
		return id.object;
	}

	protected Object loadReference(Class cls, Object key, boolean validate) {
		LoadRequest req = new LoadRequest();
		EntityType type = cls == null && key instanceof com.fenvedex.OID
				? (EntityType) store.getTypeById(((com.fenvedex.OID) key).getTypeId()) : entityTypeOf(cls);
		req.typeId = type.getId();
		req.keyValue = getKeyFor(type, key);
		req.allowSubtypes = true;
		req.loadIfAbsent = true;
		req.options = findOptions;
		return findWith(req);
	}

	/**
	 * Returns the object of a reference: managed, or loaded from the store; null when the
	 * referenced object is not stored.
	 */
	public Object getObject(ObjectRef ref) {
		OType t = store.getTypeById(ref.getTypeId());
		if (!(t instanceof EntityType)) {
			return null;
		}
		ObjectId id = O.get((EntityType) t, ref.getKey());
		if (id == null) {
			id = loadRecord((EntityType) t, ref.getKey(), false, retrieveMode, storeMode);
			if (id == null) {
				return null;
			}
		}
		drainLoads();
		return id.object;
	}

	/**
	 * Iterates the managed instances of a type stored at the context's snapshot, with the
	 * context's own changes: its deleted objects left out and its new objects added.
	 */
	public java.util.Iterator iterateExtent(EntityType type, boolean subtypes) {
		assertOpen("iterate an extent");
		ArrayListSet<ObjectId> ids = scanExtent(type, subtypes);
		drainLoads();
		java.util.ArrayList<Object> objects = new java.util.ArrayList<>(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			if (!ids.get(i).getStatus().w()) {
				objects.add(ids.get(i).object);
			}
		}
		return objects.iterator();
	}

	/**
	 * Reloads a managed object from the store (or from its write flushed in the transaction),
	 * discarding its changes.
	 */
	void refreshOne(ObjectId id, CacheStoreMode sm) {
		FieldUpdate fu = flushed.get(id);
		byte[] bytes = fu != null && fu.getOperation() == 3 ? fu.getBytes() : null;
		if (bytes == null) {
			RecordSink sink = new RecordSink(-1);
			storage.find(id.type.getIdentity(false), id.key, sink);
			if (sink.size() == 0) {
				throw Messages.ENTITY_NOT_FOUND.create(id.type.getName() + "#" + id.key);
			}
			bytes = sink.records.get(0);
			EntityCache cache = factory != null ? factory.sharedCache : null;
			if (cache != null && cache.isEnabled() && sm != CacheStoreMode.BYPASS) {
				cache.put(id.type, id.key, bytes, false);
			}
		}
		id.bytes = bytes;
		id.Y(Q.d);
		A.add(id);
		drainLoads();
	}

	/**
	 * Returns the entry of an object that this context manages and that is not deleted, or null.
	 */
	public ObjectId getEntity(Object entity) {
		ObjectId id = entity == null ? null : entries.get(entity);
		return id != null && !id.getStatus().w() ? id : null;
	}

	/**
	 * Returns the entry of an object that this context manages and that is not deleted, or null.
	 */
	public ObjectId findEntity(Object entity) {
		return getEntity(entity);
	}

	public UserException newExceptionStateMismatch(String operation, Object entity) {
		return Messages.STATE_MISMATCH.create(operation).withObject(entity);
	}

	protected void lockEntity(ObjectId entity, int lockMode, int timeout) {
		throw new UnsupportedOperationException("unfilled");
	}

	public FetchPlanImpl newFetchPlan(Object owner) {
		if (C == null) {
			C = new FetchPlanImpl(this, B);
		}
		return C.forOwner(owner, this, B);
	}

	/** Queues a load. */
	protected void ab(LoadRequest request) {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Runs the queued loads. */
	protected void Zx() {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Refreshes an object (JDO). */
	protected void aj(Object entity) {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Returns the object of a string id. */
	protected Object p(String id) {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Opens a batch of operations. */
	protected void au() {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Closes a batch of operations. */
	protected void av() {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Applies the batched changes of a kind: 5 deletes, 7 state changes. */
	protected void H(int kind) {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Deletes an object; returns true when its references are to be deleted by cascade. */
	protected boolean aB(Object entity, ObjectId id) {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Registers a new entry for an object. */
	protected void aa(Object entity, ObjectId id) {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Queues the load of an object by the fetch plan. */
	protected void ac(Object entity) {
		throw new UnsupportedOperationException("unfilled");
	}

	/** The pre-commit callbacks. */
	protected void aG(EVC commit) {
		throw new UnsupportedOperationException("unfilled");
	}

	/** Checks that the transaction is not completing. */
	protected void f() {
		throw new UnsupportedOperationException("unfilled");
	}

	// Lifecycle hooks, called by the engine at each event

	public void prePersist(Object entity, EntityType type) {
	}

	public void postPersist(Object entity, EntityType type) {
	}

	public void preRemove(Object entity, EntityType type) {
	}

	public void postRemove(Object entity, EntityType type) {
	}

	public void preUpdate(Object entity, EntityType type) {
	}

	public void postUpdate(Object entity, EntityType type) {
	}

	public void postLoad(Object entity, EntityType type, boolean filtered) {
	}

	/** Pre-attach. */
	public void A(Object entity) {
	}

	/** Post-attach. */
	public void r(Object entity, Object detached) {
	}

	/** Pre-clear. */
	public void B(Object entity) {
	}

	/** Post-clear. */
	public void s(Object entity) {
	}

	/** Post-create. */
	public void t(Object entity) {
	}

	/** Pre-detach. */
	public void D(Object entity) {
	}

	/** Post-detach. */
	public void v(Object entity, Object detached) {
	}

	/** Pre-store. */
	public void G(Object entity) {
	}

	/** Post-store. */
	public void z(Object entity) {
	}
}
