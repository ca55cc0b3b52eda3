package com.fenvedex.cache;

import com.fenvedex.o.EntryCollector;
import com.fenvedex.o.LockOwner;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
	protected ErrorHandler errorHandler;
	/** The nontransactional read option. */
	protected boolean nontransactionalRead;
	/** Set while the pre-commit callbacks run. */
	protected boolean inPreCommit;
	/** The user synchronization of the transaction. */
	protected Synchronization userSynchronization;
	/** The queued loads. */
	protected LoadQueue loadQueue;
	/** The fetch groups. */
	protected FetchGroupSet fetchGroups;
	/** The fetch plan. */
	protected FetchPlanImpl currentFetchPlan;
	/** The states of the managed objects. */
	protected StatusTable statusTable;
	/** The managed objects by key. */
	protected KeyIndex keyIndex;
	/** The persistent-nontransactional state. */
	protected LoadStatus nontransactionalStatus;
	/** The JDO options: the managed objects become detached at commit; attach copies. */
	protected boolean detachAllOnCommit, copyOnAttach = true, restoreValues;

	/** The managed objects and their entries. */
	/** The managed objects by identity; other threads look objects up in it (EntityLookup). */
	final Map<Object, ObjectId> entries = java.util.Collections.synchronizedMap(new IdentityHashMap<>());
	/** JPA bulk queries run no callbacks (4.10): none while one runs, none at commit for the objects it changed. */
	public int bulkRunning;
	public final IdentityHashMap<Object, Object> bulkChanged = new IdentityHashMap<>();
	/** The owner of the locks of this context. */
	final LockOwner lockOwner = new LockOwner();
	/** The record changes flushed in the transaction, by entry (a write or a delete each). */
	final LinkedHashMap<ObjectId, FieldUpdate> flushed = new LinkedHashMap<>();
	/** The containers whose filling waits for the loads of the objects they hold. */
	final ArrayListSet<Object[]> fills = new ArrayListSet<>(4);
	/** The objects loaded by the current run of the load queue. */
	final ArrayListSet<ObjectId> loaded = new ArrayListSet<>(8);
	/** The loaded objects whose inverse (mapped-by) fields are still to be filled. */
	final ArrayListSet<ObjectId> inverses = new ArrayListSet<>(4);
	/** The members with orphan removal, by type. */
	final HashMap<EntityType, FieldMapping[]> orphanMembers = new HashMap<>();
	/** The stored records of the types that the current run of the load queue reads for inverse fields. */
	HashMap<EntityType, Extent> extents;

	/**
	 * The stored records of one type, read once per run of the load queue; uses counts the
	 * searches made in them.
	 */
	static final class Extent {
		TypeRecord[] records;
		int uses;
		/** All the objects of the type, once it is read for many objects. */
		java.util.ArrayList<ObjectId> objects;
	}
	boolean open = true;
	/** Set when a JPA context was closed in an active transaction: it closes when the transaction ends. */
	boolean closeAtEnd;
	boolean active;
	boolean rollbackOnly;
	boolean cascadePersistAlways;
	/** The detached objects attached in the transaction, with their managed objects (JDO). */
	final IdentityHashMap<Object, Object> attached = new IdentityHashMap<>();
	/** Set when persistence by reachability attached a detached object it reached (JDO). */
	boolean reachedDetached;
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
		// Only a value whose text is "true", in any case, turns this on; a missing property reads
		// as "null" and leaves it off.
		cascadePersistAlways = "true".equalsIgnoreCase(String.valueOf(properties.get("objectdb.cascade-persist.always")));
		// -1 means no timeout is set on the manager; a lock timeout property that is not an
		// integer fails here with NumberFormatException.
		lockTimeout = -1;
		if (properties.get("javax.persistence.lock.timeout") != null) {
			lockTimeout = Integer.parseInt(String.valueOf(properties.get("javax.persistence.lock.timeout")));
		}
		errorHandler = store.getErrorHandler();
		statusTable = new StatusTable();
		nontransactionalStatus = statusTable.nontransactional;
		keyIndex = new KeyIndex();
		loadQueue = new LoadQueue(this);
		// Registered so that persistOne in other contexts can tell that an object is already
		// managed here.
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
		// Only entities keyed by their own fields get such an entry; an object keyed by an object
		// id, or whose key is null, gets null.
		if (id == null && store.getTypeOf(o) instanceof EntityType) {
			EntityType type = (EntityType) store.getTypeOf(o);
			Value key = type.isEntity() && !type.getFieldSet().getKey().usesOid() ? type.getFieldSet().keyOf(o) : null;
			if (key != null && existsInStore(type, key)) {
				// This entry is never registered, so the object stays unmanaged; the entry only
				// carries its key.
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
	 * Returns the API exception that reports an engine exception; a JPA PersistenceException
	 * other than the four that JPA names marks the active transaction for rollback.
	 */
	public RuntimeException onObjectDBError(RuntimeException e) {
		RuntimeException r = errorHandler != null ? errorHandler.wrap(e) : e;
		if (active && r instanceof javax.persistence.PersistenceException && !(r instanceof javax.persistence.NoResultException
				|| r instanceof javax.persistence.NonUniqueResultException || r instanceof javax.persistence.LockTimeoutException
				|| r instanceof javax.persistence.QueryTimeoutException)) {
			rollbackOnly = true;
		}
		return r;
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
			// A close during a JTA completion is only noted; the context stays open until the
			// completion ends.
			if (completing) {
				closeAfterCompletion = true;
				return;
			}
			if (active) {
				if (isJdo()) {
					throw Messages.ACTIVE_TRANSACTION.create("close the persistence manager");
				}
				// JPA: the transaction stays to complete (endTransaction closes the context)
				open = false;
				closeAtEnd = true;
				return;
			}
			detachAll();
			open = false;
			EntityLookup.unregister(this);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	/**
	 * Returns the contexts of a factory that are open (or closed with a transaction to complete).
	 */
	public static DatabaseContext[] contextsOf(ManagerFactory factory) {
		ArrayListSet<DatabaseContext> found = new ArrayListSet<>(4);
		// Read under the lock of EntityLookup, which guards its list of contexts.
		synchronized (EntityLookup.class) {
			for (java.lang.ref.WeakReference<DatabaseContext> r : EntityLookup.contexts) {
				DatabaseContext c = r.get();
				if (c != null && c.factory == factory && (c.open || c.closeAtEnd)) {
					found.add(c);
				}
			}
		}
		return found.toArray(new DatabaseContext[found.size()]);
	}

	/**
	 * Closes the context as its factory closes: an active transaction is rolled back.
	 */
	public synchronized void closeWithFactory() {
		if (active) {
			// The rollback comes first, since it works on the managed objects that detachAll then
			// drops.
			abortTransaction();
		}
		if (open) {
			detachAll();
			open = false;
			EntityLookup.unregister(this);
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
		if (!active && !isJdo()) { // JPA: no answer outside a transaction; JDO: false
			throw onObjectDBError(Messages.TRANSACTION_INACTIVE.create());
		}
		return active && rollbackOnly;
	}

	protected void beginTransaction() {
		assertOpen("begin a transaction");
		if (active) {
			throw Messages.TRANSACTION_ACTIVE.create();
		}
		// Pinned for the transaction's reads; endTransaction releases it.
		snapshotId = storage.getSnapshotId(-1);
		active = true;
		rollbackOnly = false;
		for (ObjectId id : managed()) {
			if (!id.getStatus().isPersistent() && id.getStatus().isTransactional()) {
				id.saveLoadedState(null, false); // the state a rollback restores to a transient transactional object
			}
		}
	}

	/**
	 * Flushes, writes the changes of the transaction to the store in one commit, and makes the
	 * written objects clean; on failure the transaction is rolled back.
	 */
	protected void commitTransaction() {
		// A JPA context closed during its transaction may still commit it.
		if (!closeAtEnd) {
			assertOpen("commit a transaction");
		}
		if (!active) {
			throw Messages.TRANSACTION_INACTIVE.create();
		}
		assertNotInPreCommit();
		// While this is set, a commit or rollback called from the callbacks fails in
		// assertNotInPreCommit.
		inPreCommit = true;
		try {
			preCommit(new CommitEvent());
		} catch (RuntimeException e) {
			// Cleared before rolling back, since rollbackTransaction refuses to run while it is
			// set.
			inPreCommit = false;
			rollbackTransaction();
			throw e;
		} finally {
			inPreCommit = false;
		}
		// The callbacks themselves may have marked the transaction rollback-only.
		if (rollbackOnly) {
			abortTransaction();
			throw Messages.ROLLBACK_ONLY.create();
		}
		try {
			// The flush comes first, because checkVersions picks the objects to lock and check
			// from what the flush put in flushed.
			flush(true);
			checkVersions();
			ChangeSet changes = changeSet();
			// A transaction that flushed nothing leaves the store and the shared cache alone.
			if (changes.getGroups().length > 0) {
				EntityCache cache = factory != null ? factory.sharedCache : null;
				synchronized (cache != null ? cache : this) { // the cache takes the commits in their store order
					storage.finishTransaction(lockOwner, changes, snapshotId);
					if (cache != null && cache.isEnabled()) {
						// With store mode BYPASS, the changed objects are dropped from the shared
						// cache rather than updated in it.
						if (storeMode == CacheStoreMode.BYPASS) {
							cache.evictChanges(changes, new ObjectRef[0]);
						} else {
							cache.applyChanges(changes, new ObjectRef[0]);
						}
					}
				}
			}
			for (ObjectId id : managed()) {
				LoadStatus st = id.getStatus();
				if (st.isDeleted()) {
					// Committed deletes leave the context. JPA fires post-remove only for objects
					// whose delete reached the store; JDO already fired it at delete time.
					unregister(id, null);
					if (flushed.containsKey(id) && !isJdo()) {
						postRemove(id.object, id.type);
					}
				} else if (!st.isHollow() && st.isPersistent()) {
					// The written version is now the stored one, so the next flush writes one past
					// it.
					id.storedVersion = id.version;
					if (st != statusTable.nontransactional) {
						id.setStatus(statusTable.nontransactional);
						if (st.isNew()) {
							postPersist(id.object, id.type);
						}
					}
				}
			}
			// Cleared here, as these writes are now in the store.
			flushed.clear();
			endTransaction();
			// Detaching waits until endTransaction, after the status changes above.
			if (detachAllOnCommit) {
				new DetachOperation(this).detachAll();
			}
			if (userSynchronization != null) {
				userSynchronization.afterCompletion(javax.transaction.Status.STATUS_COMMITTED);
			}
		} catch (RuntimeException e) {
			// After endTransaction the context is no longer active, so a failure from there on is
			// only rethrown.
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
		if (!closeAtEnd) {
			assertOpen("roll back a transaction");
		}
		if (!active) {
			throw Messages.TRANSACTION_INACTIVE.create();
		}
		assertNotInPreCommit();
		abortTransaction();
		if (userSynchronization != null) {
			userSynchronization.afterCompletion(javax.transaction.Status.STATUS_ROLLEDBACK);
		}
	}

	void abortTransaction() {
		// Cleared first, so that reload in restoreAll reads the store rather than a write of this
		// transaction.
		flushed.clear();
		if (isJdo()) {
			restoreAll();
		} else {
			detachAll();
		}
		endTransaction();
	}

	/**
	 * Tells whether the context follows the JDO rules (its errors are JDO exceptions).
	 */
	public boolean isJdo() {
		// The flavour follows the error handler: a JdoExceptionBuilder means JDO rules throughout.
		return errorHandler instanceof JdoExceptionBuilder;
	}

	/**
	 * The JDO rollback: new objects become transient (with their fields as made persistent under
	 * RestoreValues), changed or deleted ones are read again from the store, and all become
	 * persistent-nontransactional, except those whose record another manager deleted: left hollow.
	 */
	void restoreAll() {
		// Pending loads are dropped; only the reloads queued below run.
		loadQueue.queue.clear();
		for (ObjectId id : managed()) {
			LoadStatus st = id.getStatus();
			if (st.isNew()) {
				// before is null unless RestoreValues was on when the object was made persistent;
				// then no field is restored.
				FieldMapping[] fields = id.before != null ? id.type.getFieldSet().getUpdateLogic().getMappings() : new FieldMapping[0];
				for (int i = 0; i < fields.length; i++) {
					// Two slots per field: the value at persist time, then a snapshot of its
					// content (an element array for a collection, a map for a map).
					Object v = id.before[2 * i], content = id.before[2 * i + 1];
					if (v instanceof Collection) {
						((Collection) v).clear();
						((Collection) v).addAll(Arrays.asList((Object[]) content));
					} else if (v instanceof Map) {
						((Map) v).clear();
						((Map) v).putAll((Map) content);
					}
					// A collection or map keeps its own instance, refilled above; any other field
					// gets its snapshot back.
					fields[i].setValue(id.object, v instanceof Collection || v instanceof Map ? v : content);
				}
				unregister(id, LoadStatus.TRANSIENT);
			} else if (st.isPersistent() && !st.isHollow() && (st.isDirty() || PersistenceHelper.changed(id))) {
				// Read at the last commit, not at the transaction's snapshot.
				if (findRecord(id, -1).length > 0) {
					reload(id, true);
				} else {
					id.setStatus(statusTable.hollow); // another manager deleted its record: it is left hollow, not read again
				}
			} else if (!st.isPersistent() && st.isTransactional() && id.bytes != null && PersistenceHelper.changed(id)) {
				TypeReader r = new TypeReader(this);
				r.start(id.bytes, id);
				id.type.readVersioned(id.object, -1, r);
			}
		}
		// Reads the objects that reload queued above.
		drainLoads();
		for (ObjectId id : managed()) {
			// Objects read back become persistent-nontransactional, as the transaction is over.
			if (id.getStatus() == statusTable.clean) {
				id.setStatus(statusTable.nontransactional);
			}
		}
	}

	void endTransaction() {
		bulkChanged.clear();
		attached.clear();
		active = false;
		rollbackOnly = false;
		storage.releaseLocks(lockOwner);
		for (ObjectId id : entries.values()) {
			id.lockMode = 0;
		}
		// -1 means no snapshot is pinned.
		if (snapshotId != -1) {
			storage.releaseSnapshot(snapshotId);
			snapshotId = -1;
		}
		// Finishes the close that close() put off for a JPA transaction.
		if (closeAtEnd) {
			closeAtEnd = false;
			detachAll();
			EntityLookup.unregister(this);
		}
	}

	/**
	 * Returns the flushed changes as a change set, a group per type.
	 */
	ChangeSet changeSet() {
		// Keyed by type id in the order of first flush, so the groups come in the order their
		// types were first written.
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
		// Must run before flushOne, which replaces id.owned with the current members and so
		// forgets the ones that were dropped.
		removeOrphans();
		for (ObjectId id : managed()) {
			if (!id.getStatus().isDeleted() && !id.getStatus().isHollow() && id.getStatus().isPersistent()
					&& id.type.getFieldSet().matchesMode(cascadePersistAlways ? 0 : 1)) {
				// The cascade may register new objects; the second call to managed() below
				// includes them.
				new PersistOperation(this, cascadePersistAlways).visitObjectWith(id.object, id.type);
			}
		}
		// Detached objects that the cascade reached are swapped for their managed objects before
		// any bytes are compared.
		replaceAttached();
		for (ObjectId id : managed()) {
			flushOne(id);
		}
	}

	void flushOne(ObjectId id) {
		LoadStatus st = id.getStatus();
		if (st.isHollow() || !st.isPersistent()) {
			return;
		}
		if (st.isDeleted()) {
			// A stored object gets a delete; an object never stored just loses any write flushed
			// for it earlier.
			if (id.storedVersion > 0) {
				flushed.put(id, new FieldUpdate(4, id.key, id.version, null));
			} else {
				flushed.remove(id);
			}
			return;
		}
		boolean changed = differs(id);
		// a force-increment lock writes a new version once, even without a change
		boolean forced = (id.lockMode == 2 || id.lockMode == 6) && id.storedVersion > 0 && id.version == id.storedVersion;
		if (!changed && !forced) {
			return;
		}
		if (!id.type.getFieldSet().getKey().usesOid()) {
			Value key = id.type.getFieldSet().keyOf(id.object);
			if (key == null || !key.equals(id.key)) {
				// the key fields of a stored or new object were changed
				rollbackOnly = true;
				throw Messages.KEY_CHANGED.create(id.type.getName(), id.key, key).withObject(id.object);
			}
		}
		FieldMapping vm = id.type.getFieldSet().getVersionMapping();
		if (vm != null && id.storedVersion > 0 && !SystemType.adjust(id.version, vm.getJavaClass()).equals(vm.getValue(id.object))) {
			// the version field was set to another version (a merged stale copy)
			rollbackOnly = true;
			throw Messages.VERSION_CONFLICT.create(id, id.version, vm.getValue(id.object)).withObject(id.object);
		}
		// an object that makeDirty made dirty (its bytes dropped) had its dirty events then
		boolean events = changed && !st.isNew() && (id.bytes != null || !isJdo());
		if (events) {
			preUpdate(id.object, id.type);
		}
		preStore(id.object);
		// Always one past the stored version: an object stored at version 3 and flushed twice
		// writes version 4 both times. Only a commit moves storedVersion.
		long version = id.storedVersion + 1;
		if (vm != null) {
			vm.setValue(id.object, SystemType.adjust(version, vm.getJavaClass()));
		}
		// Serialized with validation, unlike the comparison in differs.
		id.bytes = serialize(id, version, true);
		id.version = version;
		// Kept so that the next removeOrphans can tell which held objects were dropped.
		id.owned = ownedBy(id);
		flushed.put(id, new FieldUpdate(3, id.key, version, id.bytes));
		postStore(id.object);
		// A new object stays new until the commit and gets no update events.
		if (!st.isNew()) {
			id.setStatus(statusTable.dirty);
			if (events) {
				postUpdate(id.object, id.type);
			}
		}
	}

	/**
	 * Returns the members of a type with JPA orphan removal, found on first use.
	 */
	FieldMapping[] orphanMembers(EntityType type) {
		FieldMapping[] found = orphanMembers.get(type);
		if (found == null) {
			java.util.ArrayList<FieldMapping> list = new java.util.ArrayList<>(2);
			for (FieldMapping m : type.getFieldSet().getUpdateLogic().getMappings()) {
				// An annotation on the getter wins over one on the field.
				java.lang.reflect.AnnotatedElement e = m.getter != null ? m.getter : m.field;
				javax.persistence.OneToMany o2m = e != null ? e.getAnnotation(javax.persistence.OneToMany.class) : null;
				javax.persistence.OneToOne o2o = e != null ? e.getAnnotation(javax.persistence.OneToOne.class) : null;
				if (o2m != null && o2m.orphanRemoval() || o2o != null && o2o.orphanRemoval()) {
					list.add(m);
				}
			}
			// Empty results are kept too, so each type is scanned only once.
			orphanMembers.put(type, found = list.toArray(new FieldMapping[list.size()]));
		}
		return found;
	}

	/**
	 * Returns the objects that the orphan-removal members of an object hold, or null when it has
	 * no such member.
	 */
	Object[] ownedBy(ObjectId id) {
		FieldMapping[] members = orphanMembers(id.type);
		if (members.length == 0) {
			return null;
		}
		java.util.ArrayList<Object> owned = new java.util.ArrayList<>();
		for (FieldMapping m : members) {
			Object v = m.getValue(id.object);
			if (v instanceof Collection) {
				owned.addAll((Collection) v);
			} else if (v instanceof Map) {
				// For a map, the values are owned, not the keys.
				owned.addAll(((Map) v).values());
			} else if (v != null) {
				owned.add(v);
			}
		}
		return owned.toArray();
	}

	/**
	 * Removes the objects that orphan-removal members held at their owner's last load or write
	 * and hold no more (all of them when the owner is removed).
	 */
	void removeOrphans() {
		for (ObjectId id : managed()) {
			if (id.owned == null || id.getStatus().isHollow() || !id.getStatus().isPersistent()) {
				continue;
			}
			// Every object that a deleted owner held counts as an orphan.
			java.util.List<Object> now = id.getStatus().isDeleted() ? java.util.Collections.emptyList() : Arrays.asList(ownedBy(id));
			for (Object o : id.owned) {
				ObjectId child = entries.get(o);
				// Matched by identity; only a managed child that is not already deleted is
				// removed.
				if (child != null && !child.getStatus().isDeleted() && !containsSame(now, o)) {
					new RemoveOperation(this).execute(o);
				}
			}
		}
	}

	/**
	 * Returns the record bytes of an object's state; with validate set, a required field that is
	 * null fails.
	 */
	/**
	 * Tells whether the fields of an object differ from the record bytes last loaded or written
	 * (objects are not enhanced, so changes are found by comparing record bytes).
	 */
	boolean differs(ObjectId id) {
		// No bytes means the object was never loaded or written, which counts as changed.
		// Validation is off so that a null required field does not fail the check itself.
		return id.bytes == null || !Arrays.equals(serialize(id, id.version, false), id.bytes);
	}

	byte[] serialize(ObjectId id, long version, boolean validate) {
		ValueWriter w = new ValueWriter(this, true, validate);
		id.type.writeVersioned(id.object, version, w);
		return w.toByteArray();
	}

	ObjectId[] managed() {
		// A copy, so callers may register and unregister entries while they loop.
		return entries.values().toArray(new ObjectId[entries.size()]);
	}

	protected Object persistObject(Object entity, int mode) {
		assertWritable("persist an entity object");
		if (mode == 1) {
			assertJdoTransaction("make an object persistent");
		}
		EntityType type = entityTypeOf(entity.getClass());
		// In mode 1, a detached object that this context does not manage is attached rather than
		// persisted.
		if (mode == 1 && entries.get(entity) == null && DetachOperation.stateOf(entity) != null) {
			return new DetachOperation(this).attach(entity);
		}
		new PersistOperation(this, cascadePersistAlways).visitObjectWith(entity, type);
		replaceAttached();
		return entity;
	}

	/**
	 * After reachability attached detached objects, makes the managed objects refer to their
	 * managed objects.
	 */
	void replaceAttached() {
		if (reachedDetached) {
			reachedDetached = false;
			new DetachOperation(this).replaceAttached();
		}
	}

	/**
	 * Makes an object managed and new; returns true when the cascade is to go on through it.
	 */
	boolean persistOne(Object value, EntityType type) {
		ObjectId id = entries.get(value);
		if (id == null && isJdo() && DetachOperation.stateOf(value) != null) {
			// JDO reachability attaches a detached object it reaches, and goes on through its fields
			if (!attached.containsKey(value)) {
				new DetachOperation(this).attach(value);
			}
			reachedDetached = true;
			return true;
		}
		if (id != null && !id.getStatus().isPersistent()) {
			entries.remove(value); // a transient transactional object becomes persistent-new
			id.setStatus(null);
			id = null;
		}
		if (id != null) {
			if (id.getStatus().isDeleted()) {
				if (isJdo()) {
					return false; // JDO: a deleted object stays deleted (makePersistent, reachability)
				}
				// A JPA persist of a removed object undoes the remove: a new object becomes new
				// again, a stored one becomes dirty.
				id.setStatus(id.getStatus() == statusTable.newDeleted ? statusTable.newObject : statusTable.dirty);
			}
			return true;
		}
		// Fails for a class that is not an entity, before anything is registered.
		entityTypeOf(value.getClass());
		ObjectId elsewhere = EntityLookup.getEntity(value);
		if (elsewhere != null) { // managed by another context
			throw isJdo() ? newExceptionStateMismatch("persist an object of another persistence manager", value)
					: Messages.ENTITY_EXISTS.create(type.getName(), elsewhere.key).withObject(value);
		}
		id = new ObjectId(this, type);
		id.setObject(value);
		prePersist(value, type);
		// Read before obtainPrimaryKey, which may generate a key, so that a key the user set can
		// be told apart.
		Value preset = isJdo() || type.getFieldSet().getKey().usesOid() ? null : type.getFieldSet().keyOf(value);
		Value key = id.obtainPrimaryKey();
		ObjectId other = keyIndex.get(type, key);
		if (other != null) {
			if (!other.getStatus().isDeleted()) {
				throw Messages.ENTITY_EXISTS.create(type.getName(), key).withObject(value);
			}
			// A deleted object with the same key is replaced: its pending delete is dropped and
			// its versions carried over, so the new write replaces the stored record.
			unregister(other, null);
			flushed.remove(other);
			id.storedVersion = other.storedVersion;
			id.version = other.version;
		} else if ((!type.getFieldSet().isGenerated() || !isJdo() && key.equals(preset)) && existsInStore(type, key)) { // JPA: a generated key set before
			throw Messages.ENTITY_EXISTS.create(type.getName(), key).withObject(value);
		}
		register(id);
		id.setStatus(statusTable.newObject);
		if (restoreValues) {
			FieldMapping[] fields = type.getFieldSet().getUpdateLogic().getMappings();
			id.before = new Object[fields.length * 2];
			for (int i = 0; i < fields.length; i++) {
				id.before[2 * i] = fields[i].getValue(value);
				id.before[2 * i + 1] = DetachOperation.snapshotOf(id.before[2 * i]);
			}
		}
		postCreate(value);
		return true;
	}

	boolean existsInStore(EntityType type, Value key) {
		EntryCollector sink = new EntryCollector(readSnapshot());
		// Searched from the root type, so a key taken by any type of the hierarchy counts.
		storage.find(KeyIndex.rootOf(type).getIdentity(true), key, sink);
		return sink.getResults().length > 0;
	}

	/**
	 * Returns the entity type of a class, or throws for a class that is not an entity.
	 */
	EntityType entityTypeOf(Class cls) {
		OType t = store.getType(cls);
		// A mapped superclass has a type but is not an entity of its own.
		if (!(t instanceof EntityType) || !t.isEntity() || ((EntityType) t).getTypeDef().isMappedSuperclass()) {
			throw Messages.NOT_ENTITY.create(cls.getName());
		}
		return (EntityType) t;
	}

	/**
	 * JDO reads outside a transaction need the NontransactionalRead option.
	 */
	void assertReadable(String operation) {
		if (isJdo() && !active && !nontransactionalRead) {
			throw Messages.NO_TRANSACTION.create(operation + " (NontransactionalRead is false)");
		}
	}

	/**
	 * JDO writes need an active transaction (NontransactionalWrite is not supported).
	 */
	void assertJdoTransaction(String operation) {
		if (isJdo() && !active) {
			throw Messages.NO_TRANSACTION.create(operation);
		}
	}

	public void deleteObject(Object entity) {
		assertJdoTransaction("delete an object");
		ObjectId id = findEntity(entity);
		if (id == null && entries.get(entity) == null) { // deleting a deleted object has no effect
			throw newExceptionStateMismatch("delete an object", entity);
		}
		if (id != null) {
			deleteOne(id);
		}
	}

	/**
	 * Marks a managed object as deleted; returns false when it already is.
	 */
	boolean deleteOne(ObjectId id) {
		LoadStatus st = id.getStatus();
		if (st.isDeleted()) {
			return false;
		}
		preRemove(id.object, id.type);
		id.setStatus(st.isNew() ? statusTable.newDeleted : statusTable.deleted);
		if (isJdo()) {
			postRemove(id.object, id.type); // JDO post-delete comes with the delete, JPA's at commit
		}
		return true;
	}

	void register(ObjectId id) {
		entries.put(id.object, id);
		keyIndex.add(id);
	}

	/**
	 * Removes an entry from the context, leaving it in a state that holds no objects.
	 */
	void unregister(ObjectId id, LoadStatus state) {
		entries.remove(id.object);
		keyIndex.remove(id);
		id.setStatus(null);
		id.status = state != null ? state : statusTable.detached;
	}

	void detachAll() {
		for (ObjectId id : managed()) {
			unregister(id, null);
		}
		// Pending loads of the dropped objects must not run.
		loadQueue.queue.clear();
		attached.clear();
	}

	protected void clearContext() {
		assertOpen("clear the persistence context");
		detachAll();
	}

	protected void checkMerge(Object entity) {
		EntityType type = entityTypeOf(entity.getClass());
		ObjectId id = entries.get(entity);
		if (id != null && id.getStatus().isDeleted()) {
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
		ObjectId id = keyIndex.get(type, req.keyValue);
		// A hollow object that is already queued is read by the drain below.
		if (id != null && id.getStatus().isHollow() && !loadQueue.queue.contains(id)) {
			reload(id, false);
		}
		// fresh marks an object loaded by this call; it is dropped again if its lock fails.
		boolean fresh = id == null;
		if (id == null) {
			id = loadRecord(type, req.keyValue, req.allowSubtypes,
					req.retrieveMode != null ? req.retrieveMode : retrieveMode,
					req.storeMode != null ? req.storeMode : storeMode);
		}
		// The stored object must be of the requested type, or of a subtype when subtypes are
		// allowed.
		if (id == null || id.getStatus().isDeleted() || !store.includesType(type.getId(), id.getTypeId())
				|| (!req.allowSubtypes && id.type != type)) {
			throw Messages.ENTITY_NOT_FOUND.create(type.getName() + "#" + req.keyValue);
		}
		// The fields are read first, which also sets storedVersion before the lock compares it.
		drainLoads();
		if (req.lockMode != 0) {
			try {
				lockEntity(id, req.lockMode, req.lockTimeout, fresh);
			} catch (RuntimeException e) {
				if (fresh) {
					unregister(id, null);
				}
				throw e;
			}
			// an object loaded for a pessimistic lock is read again when a commit changed it
			if (fresh && req.lockMode >= 4 && id.storedVersion != storedVersionOf(id)) {
				refreshOne(id, req.storeMode != null ? req.storeMode : storeMode);
			}
		}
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
			EntityCache.CacheEntry e;
			synchronized (cache) { // a transaction reads the cache while no commit came after its snapshot
				e = !active || snapshotId == lastSnapshot() ? cache.find(probe, subtypes) : null;
			}
			if (e != null && e.bytes != null && store.getTypeById(e.typeId) instanceof EntityType) {
				return materialize((EntityType) store.getTypeById(e.typeId), key, e.bytes);
			}
		}
		// Taken before the read, so that cacheRecord can tell whether a commit came in between.
		long readAt = cached && !active ? lastSnapshot() : snapshotId;
		EntryCollector sink = new EntryCollector(readSnapshot());
		storage.find(type.getIdentity(subtypes), key, sink);
		TypeRecord[] found = sink.getResults();
		if (found.length == 0) {
			return null;
		}
		// The record found may be of a subtype; its own type id decides the object's type.
		EntityType actual = (EntityType) store.getTypeById(found[0].getIndexId());
		if (cached && sm != CacheStoreMode.BYPASS) {
			cacheRecord(cache, actual, key, found[0].getBytes(), readAt);
		}
		return materialize(actual, key, found[0].getBytes());
	}

	long readSnapshot() {
		// -1 asks the store for the last commit.
		return active ? snapshotId : -1;
	}

	/** Returns the id of the last committed snapshot. */
	long lastSnapshot() {
		// Each getSnapshotId is paired with a releaseSnapshot; only the id is kept.
		long id = storage.getSnapshotId(-1);
		storage.releaseSnapshot(id);
		return id;
	}

	/**
	 * Puts a record read at a snapshot into the shared cache unless a commit came after that
	 * snapshot (a commit puts its newer state there, which the record must not replace).
	 */
	void cacheRecord(EntityCache cache, EntityType type, Value key, byte[] bytes, long readAt) {
		synchronized (cache) {
			if (readAt == lastSnapshot()) {
				cache.put(type, key, bytes, false);
			}
		}
	}

	/**
	 * Returns the entry of a stored record: the managed one, or a new hollow one, whose fields
	 * are read by the load queue.
	 */
	ObjectId materialize(EntityType type, Value key, byte[] bytes) {
		ObjectId id = keyIndex.get(type, key);
		if (id != null) {
			// A JDO object is checked against the store here, unless it has a write flushed in
			// this transaction.
			if (needsCheck(id) && !flushed.containsKey(id)) {
				revalidate(id, bytes);
			}
			return id;
		}
		id = new ObjectId(this, type);
		id.key = key;
		id.bytes = bytes;
		// A record class cannot be made empty and filled later, so it is read at once and starts
		// clean.
		if (TypeUtil.isRecordClass(type.getSysType())) {
			TypeReader r = new TypeReader(this);
			r.start(bytes, id);
			id.version = id.storedVersion = type.readIntoEntity(id, 0, r);
			register(id);
			id.setStatus(statusTable.clean);
			return id;
		}
		id.setObject(type.newInstance());
		register(id);
		id.setStatus(statusTable.hollow);
		// Its fields are read by the next drainLoads.
		loadQueue.add(id);
		return id;
	}

	/**
	 * Runs the load queue: reads the fields of the queued objects, fills the containers that
	 * waited for them and the inverse fields, then keeps each object's record bytes for the dirty
	 * check and fires its post-load callbacks.
	 */
	void drainLoads() {
		// A nested call leaves the queued work to the run already going.
		if (draining) {
			return;
		}
		draining = true;
		try {
			// Filling inverse fields can queue more objects, so reading and filling alternate
			// until neither has work left.
			for (;;) {
				readQueued();
				ObjectId inv = inverses.isEmpty() ? null : (ObjectId) inverses.removeLast();
				if (inv == null) {
					break;
				}
				fillInverses(inv);
			}
			// Sorted only once all objects are read, since the order keys may lie in objects
			// loaded late.
			for (int i = 0; i < loaded.size(); i++) {
				for (FieldMapping m : loaded.get(i).type.getFieldSet().getUpdateLogic().getMappings()) {
					Object v = m.orderBy() != null ? m.getValue(loaded.get(i).object) : null;
					if (v instanceof List) {
						sortList((List) v, m.orderBy());
					}
				}
			}
			// Taken after inverse filling and sorting, so that neither counts as a change at the
			// next flush.
			for (int i = 0; i < loaded.size(); i++) {
				ObjectId id = loaded.get(i);
				try {
					id.bytes = serialize(id, id.version, false);
				} catch (RuntimeException e) {
					// the bytes as read stay the reference state
				}
				id.owned = ownedBy(id);
			}
			// Callbacks run last, once every object of the run is complete.
			for (int i = 0; i < loaded.size(); i++) {
				postLoad(loaded.get(i).object, loaded.get(i).type, true);
			}
		} catch (RuntimeException e) {
			// On failure, the objects still queued are dropped so that none is left half read.
			while (!loadQueue.isEmpty()) {
				unregister(loadQueue.poll(), null);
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
		while (!loadQueue.isEmpty()) {
			ObjectId id = loadQueue.poll();
			// An object that is no longer hollow was read or changed after it was queued, and is
			// skipped.
			if (id.getStatus().isHollow()) {
				TypeReader r = new TypeReader(this);
				r.start(id.bytes, id);
				id.version = id.type.readVersioned(id.object, 0, r);
				if (!flushed.containsKey(id)) {
					// a state read from the transaction's flushed write keeps the version it is based on
					id.storedVersion = id.version;
				}
				id.setStatus(active ? statusTable.clean : statusTable.nontransactional);
				loaded.add(id);
				if (id.type.getFieldSet().getExtraList().getMappings().length > 0) {
					inverses.add(id);
				}
			}
		}
		// Containers are filled once the objects they hold are read, since hashing and sorting
		// depend on their fields. Map data alternates keys and values: [k0, v0, k1, v1].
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
		// Outside a run, the caller fills the container at once.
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
		byte[] ref = null;
		for (FieldMapping m : id.type.getFieldSet().getExtraList().getMappings()) {
			if (!(m.getValueType() instanceof EntityType) || m.getJavaClass() == null) {
				continue;
			}
			EntityType target = (EntityType) m.getValueType();
			FieldMapping owner = target.getFieldSet() != null ? target.getFieldSet().getMapping(m.member.mappedBy) : null;
			if (owner == null) {
				continue;
			}
			if (ref == null) { // the bytes of a reference to the object, as records hold it
				ByteWriter w = new ByteWriter();
				ObjectRef.write(id.getTypeId(), id.key, w);
				ref = w.toByteArray();
			}
			ArrayListSet<Object> matches = new ArrayListSet<>(4);
			for (ObjectId c : inverseCandidates(target, ref)) {
				Object v = owner.getValue(c.object);
				// Matched by identity: either the owner field refers to this object, or a
				// collection in it holds it.
				if (v == id.object || (v instanceof Collection && containsSame((Collection) v, id.object))) {
					matches.add(c.object);
				}
			}
			if (Collection.class.isAssignableFrom(m.getJavaClass())) {
				// A collection field gets a new ArrayList of the matches; a single field gets the
				// first match, or null.
				m.setValue(id.object, new java.util.ArrayList<>(Arrays.asList(matches.toArray())));
			} else {
				m.setValue(id.object, matches.isEmpty() ? null : matches.get(0));
			}
		}
	}

	/**
	 * Sorts a list as a JPA @OrderBy says: by the named fields ("a.b DESC, c"), or by the keys
	 * of entities and the values of other elements when it names none.
	 */
	void sortList(List list, String orderBy) {
		// An empty orderBy becomes one empty item, which orders by key (see orderValue).
		String[] items = orderBy.isEmpty() ? new String[] { "" } : orderBy.split(",");
		list.sort((a, b) -> {
			for (String item : items) {
				// Each item reads "path [ASC|DESC]"; for example, " a.b DESC" splits into "a.b"
				// and "DESC".
				String[] p = item.trim().split("\\s+");
				int c = QueryExecutor.compareKeys(orderValue(a, p[0]), orderValue(b, p[0]));
				if (c != 0) {
					return p.length > 1 && p[1].equalsIgnoreCase("DESC") ? -c : c;
				}
			}
			return 0;
		});
	}

	Object orderValue(Object o, String path) {
		if (path.isEmpty()) {
			ObjectId id = o != null ? entries.get(o) : null;
			// An element that is not managed compares by its own value.
			return id != null ? id.key : o;
		}
		for (String name : path.split("\\.")) {
			OType t = o != null ? store.getTypeOf(o) : null;
			FieldMapping m = t instanceof EntityType ? ((EntityType) t).getFieldSet().getMapping(name) : null;
			// A path that leaves the entity fields, or meets a null, orders as null.
			if (m == null) {
				return null;
			}
			o = m.getValue(o);
		}
		return o;
	}

	static boolean containsSame(Collection c, Object o) {
		for (Object e : c) {
			if (e == o) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the objects of a type that may refer to an object: the stored ones whose records
	 * hold the bytes of a reference to it (the records are read once per run of the load queue;
	 * when read for many objects, all of them), then the others that the context manages; their
	 * fields are read.
	 */
	java.util.ArrayList<ObjectId> inverseCandidates(EntityType type, byte[] ref) {
		if (extents == null) {
			extents = new HashMap<>();
		}
		Extent e = extents.get(type);
		if (e == null) {
			EntryCollector sink = new EntryCollector(readSnapshot());
			storage.scanRange(type.getIdentity(true), null, false, Integer.MAX_VALUE, sink);
			extents.put(type, e = new Extent());
			e.records = sink.getResults();
		}
		if (e.objects != null) {
			return e.objects;
		}
		boolean all = ++e.uses > 16; // then reading every object once costs less than more searches
		// Identity-based, so an object found in both passes is listed only once.
		IdentityHashSet seen = new IdentityHashSet(16, 0.5f);
		java.util.ArrayList<ObjectId> ids = new java.util.ArrayList<>();
		for (TypeRecord rec : e.records) {
			OType t = store.getTypeById(rec.getIndexId());
			// The byte search only narrows the list; fillInverses still checks the owner field of
			// each candidate.
			if (t instanceof EntityType && (all || indexOf(rec.getBytes(), ref) >= 0)) {
				ObjectId c = materialize((EntityType) t, rec.getKeyValue(), rec.getBytes());
				if (!c.getStatus().isDeleted() && seen.add(c)) {
					ids.add(c);
				}
			}
		}
		for (ObjectId c : managed()) {
			if (!c.getStatus().isDeleted() && store.includesType(type.getId(), c.getTypeId()) && seen.add(c)) {
				ids.add(c);
			}
		}
		// The candidates' fields must be read before their owner fields are compared.
		readQueued();
		if (all) {
			e.objects = ids;
		}
		return ids;
	}

	static int indexOf(byte[] bytes, byte[] part) {
		// With an empty part this returns 0; the loop bound stops at the last start where part
		// still fits.
		next: for (int i = 0; i + part.length <= bytes.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (bytes[i + j] != part[j]) {
					continue next;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * Returns the entries of the stored objects of a type, with the context's own changes: its
	 * deleted objects left out and its new ones added.
	 */
	ArrayListSet<ObjectId> scanExtent(EntityType type, boolean subtypes) {
		EntityCache cache = factory != null ? factory.sharedCache : null;
		boolean caching = cache != null && cache.isEnabled() && storeMode != CacheStoreMode.BYPASS;
		// Taken before the scan; a commit after it keeps the records out of the cache (see below).
		long readAt = caching && !active ? lastSnapshot() : snapshotId;
		EntryCollector sink = new EntryCollector(readSnapshot());
		storage.scanRange(type.getIdentity(subtypes), null, false, Integer.MAX_VALUE, sink);
		TypeRecord[] found = sink.getResults();
		if (caching) { // the records read enter the shared cache, as those that find reads
			synchronized (cache) {
				// Starting at found.length skips the loop when a commit came after readAt.
				for (int i = readAt == lastSnapshot() ? 0 : found.length; i < found.length; i++) {
					if (store.getTypeById(found[i].getIndexId()) instanceof EntityType) {
						cache.put((EntityType) store.getTypeById(found[i].getIndexId()), found[i].getKeyValue(), found[i].getBytes(), false);
					}
				}
			}
		}
		ArrayListSet<ObjectId> ids = new ArrayListSet<>(found.length + 4);
		IdentityHashSet seen = new IdentityHashSet(found.length + 4, 0.5f);
		for (TypeRecord rec : found) {
			OType t = store.getTypeById(rec.getIndexId());
			if (t instanceof EntityType) {
				ObjectId id = materialize((EntityType) t, rec.getKeyValue(), rec.getBytes());
				if (seen.add(id) && !id.getStatus().isDeleted()) {
					ids.add(id);
				}
			}
		}
		for (ObjectId id : managed()) {
			// New objects are not stored yet, so the scan cannot find them.
			if (id.getStatus().isNew() && !id.getStatus().isDeleted() && !seen.contains(id)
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
		ObjectId id = keyIndex.get(type, key);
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
		assertOpen("find an object");
		if (key == null && isJdo()) {
			throw Messages.NULL_IDENTITY.create();
		}
		LoadRequest req = new LoadRequest();
		EntityType type = cls == null && key instanceof com.fenvedex.OID
				? (EntityType) store.getTypeById(((com.fenvedex.OID) key).getTypeId())
				: entityTypeOf(cls != null ? cls : idClassOwner(key.getClass()));
		req.typeId = type.getId();
		// JDO: a string is the string form of a datastore or single-field identity
		req.keyValue = getKeyFor(type, key instanceof String && isJdo() ? keyOfText(type, (String) key, (String) key) : key);
		req.allowSubtypes = true;
		req.loadIfAbsent = true;
		req.options = findOptions;
		// Only JDO looks in the index first.
		ObjectId id = isJdo() ? keyIndex.get(type, req.keyValue) : null;
		if (id != null && id.getStatus().isDeleted()) {
			return id.object; // JDO: an instance deleted in the transaction is still the one of its id
		}
		// JDO validation: a nontransactional object is checked against the store
		if (id != null && (validate && id.getStatus().isPersistent() && !id.getStatus().isTransactional() && !loadQueue.queue.contains(id) || needsCheck(id))
				&& !revalidate(id, null)) {
			throw Messages.ENTITY_NOT_FOUND.create(type.getName() + "#" + req.keyValue);
		}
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
		ObjectId id = keyIndex.get((EntityType) t, ref.getKey());
		if (id == null) {
			id = loadRecord((EntityType) t, ref.getKey(), false, retrieveMode, storeMode);
			if (id == null) {
				return null;
			}
		} else if (needsCheck(id)) {
			revalidate(id, null);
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
		assertReadable("iterate an extent");
		ArrayListSet<ObjectId> ids = scanExtent(type, subtypes);
		drainLoads();
		java.util.ArrayList<Object> objects = new java.util.ArrayList<>(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			if (!ids.get(i).getStatus().isDeleted()) {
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
		// A write flushed in this transaction is the state to go back to, rather than the stored
		// record.
		byte[] bytes = fu != null && fu.getOperation() == 3 ? fu.getBytes() : null;
		long stored = bytes != null ? id.storedVersion : -1;
		if (bytes == null) {
			// Taken before the read, as in loadRecord.
			long readAt = lastSnapshot();
			TypeRecord[] found = findRecord(id, -1);
			if (found.length == 0) {
				throw Messages.ENTITY_NOT_FOUND.create(id.type.getName() + "#" + id.key);
			}
			bytes = found[0].getBytes();
			EntityCache cache = factory != null ? factory.sharedCache : null;
			if (cache != null && cache.isEnabled() && sm != CacheStoreMode.BYPASS) {
				cacheRecord(cache, id.type, id.key, bytes, readAt);
			}
		}
		id.bytes = bytes;
		id.setStatus(statusTable.hollow);
		loadQueue.add(id);
		drainLoads();
		if (stored >= 0) {
			// a flushed state is not in the store yet: the version it is based on stays
			id.storedVersion = stored;
		}
	}

	/**
	 * Returns the entry of an object that this context manages and that is not deleted, or null.
	 */
	public ObjectId getEntity(Object entity) {
		ObjectId id = entity == null ? null : entries.get(entity);
		if (id == null && entity != null && !isJdo()) {
			entityTypeOf(entity.getClass()); // JPA: an object that is not an entity is an illegal argument
		}
		return id != null && !id.getStatus().isDeleted() ? id : null;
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

	/**
	 * Locks a managed object for the transaction: a pessimistic mode takes the store's object
	 * lock now (waiting up to the timeout of the call, else of the manager); every lock mode has
	 * the object's version checked at commit, and modes 2 and 6 increment it.
	 */
	protected void lockEntity(ObjectId entity, int lockMode, int timeout) {
		lockEntity(entity, lockMode, timeout, false);
	}

	/**
	 * Locks as above; once a pessimistic lock is obtained, a versioned entity whose stored version
	 * a commit changed since it was read fails (VERSION_CONFLICT), unless it was just loaded to be
	 * locked (fresh), which its find reads again.
	 */
	void lockEntity(ObjectId entity, int lockMode, int timeout, boolean fresh) {
		if (!active) {
			throw Messages.NO_TRANSACTION.create("lock an entity object");
		}
		if (lockMode == 0) {
			return;
		}
		// Modes 4 and above take the store lock now; lower modes are only checked at commit.
		if (lockMode >= 4) {
			try {
				// taken on the latest state, whatever the snapshot of the transaction: a version
				// changed since the object was read fails at commit
				storage.checkWrite(lockOwner, Long.MAX_VALUE, entity.getTypeId(), entity.obtainPrimaryKey(), lockMode,
						timeout >= 0 ? timeout : lockTimeout);
			} catch (UserException e) {
				throw e.withObject(entity.object);
			}
			// A fresh object was just read, and an unversioned one has no version to compare.
			long current = fresh || !entity.type.getFieldSet().isVersioned() ? entity.storedVersion : storedVersionOf(entity);
			// Only stored objects, whose storedVersion is above 0, are compared.
			if (current != entity.storedVersion && entity.storedVersion > 0) {
				throw Messages.VERSION_CONFLICT.create(entity, entity.storedVersion, current).withObject(entity.object);
			}
		}
		// The higher mode is kept: with 2 held and 5 asked, this gives 5, which the next line
		// turns into 6.
		int mode = Math.max(entity.lockMode, lockMode);
		// a pessimistic write lock keeps a force increment asked for before or with it
		entity.lockMode = mode == 5 && (entity.lockMode == 2 || lockMode == 2) ? 6 : mode;
	}

	/**
	 * Returns the version of an object in the last commit of the store, 0 when it is not stored.
	 */
	/**
	 * Returns the stored record of an object at a snapshot (-1 for the last commit), if any.
	 */
	TypeRecord[] findRecord(ObjectId id, long snapshotId) {
		EntryCollector sink = new EntryCollector(snapshotId);
		storage.find(id.type.getIdentity(false), id.key, sink);
		return sink.getResults();
	}

	long storedVersionOf(ObjectId id) {
		TypeRecord[] found = findRecord(id, -1);
		// Also 0 when the last commit deleted the record.
		return found.length == 0 ? 0 : versionOf(found[0].getBytes());
	}

	/** Returns the version in the header of record bytes. */
	long versionOf(byte[] bytes) {
		TypeReader r = new TypeReader(store);
		r.setBytes(bytes);
		return r.readCompactLong(r.readByte());
	}

	/**
	 * Tells whether a JDO object reached now is to be checked against the store: a hollow
	 * (evicted) one, or in a transaction a nontransactional one.
	 */
	boolean needsCheck(ObjectId id) {
		// An object already queued will be read anyway.
		return isJdo() && (id.getStatus().isHollow() || active && id.getStatus() == statusTable.nontransactional) && !loadQueue.queue.contains(id);
	}

	/**
	 * Checks a JDO object against its stored record (the bytes given, else those of the
	 * transaction's snapshot or the last commit): a hollow object, or an unchanged one whose
	 * record another commit changed, is queued to be read again; an unchanged object reached in a
	 * transaction becomes persistent-clean. Returns false when the record is gone.
	 */
	boolean revalidate(ObjectId id, byte[] bytes) {
		if (bytes == null) {
			TypeRecord[] found = findRecord(id, readSnapshot());
			if (found.length == 0) {
				return false;
			}
			bytes = found[0].getBytes();
		}
		boolean hollow = id.getStatus().isHollow();
		if (!hollow && PersistenceHelper.changed(id)) {
			return true; // written: the commit verifies its version
		}
		// A hollow object, or one whose stored version changed, is read again from these bytes.
		if (hollow || versionOf(bytes) != id.storedVersion) {
			id.bytes = bytes;
			id.setStatus(statusTable.hollow);
			loadQueue.add(id);
		} else if (active) {
			id.setStatus(statusTable.clean);
		}
		return true;
	}

	/**
	 * Before a commit: locks the stored objects that the commit writes and that are versioned (all
	 * of them in JDO, whose transactions are optimistic), and those locked in the transaction, and
	 * checks that the store still holds the versions that they were read with
	 * (OptimisticLockException otherwise).
	 */
	void checkVersions() {
		java.util.ArrayList<ObjectId> ids = new java.util.ArrayList<>();
		for (ObjectId id : managed()) {
			// Only stored objects are checked: those locked in the transaction, and those written
			// when the context is JDO or the type is versioned.
			if (id.storedVersion > 0 && (id.lockMode != 0
					|| flushed.containsKey(id) && (isJdo() || id.type.getFieldSet().isVersioned()))) {
				ids.add(id);
			}
		}
		// one order for all commits, so that two commits never wait for each other
		ids.sort((a, b) -> a.getTypeId() != b.getTypeId() ? Integer.compare(a.getTypeId(), b.getTypeId()) : a.key.compareTo(b.key));
		// JDO reports every failed object, each in a nested exception
		java.util.ArrayList<Throwable> conflicts = new java.util.ArrayList<>();
		for (ObjectId id : ids) {
			try {
				storage.checkWrite(lockOwner, Long.MAX_VALUE, id.getTypeId(), id.key,
						flushed.containsKey(id) ? 5 : Math.max(id.lockMode, 4), lockTimeout);
			} catch (UserException e) {
				// the commit fails as a whole: a pessimistic lock failure, not a lock timeout
				throw Messages.LOCKED.create(e, id.type.getName(), id.key).withObject(id.object);
			}
			long current = storedVersionOf(id);
			if (current != id.storedVersion) {
				UserException conflict = Messages.VERSION_CONFLICT.create(id, id.storedVersion, current).withObject(id.object);
				// JPA stops at the first conflict; JDO gathers them all.
				if (!isJdo()) {
					throw conflict;
				}
				conflicts.add(conflict);
			}
		}
		if (!conflicts.isEmpty()) {
			StringBuilder text = new StringBuilder();
			for (Throwable t : conflicts) {
				// The messages are joined with "; ".
				text.append(text.length() > 0 ? "; " : "").append(t.getMessage());
			}
			throw Messages.VERSION_CONFLICTS.create(text, conflicts.toArray(new Throwable[conflicts.size()]));
		}
	}

	public FetchPlanImpl newFetchPlan(Object owner) {
		if (currentFetchPlan == null) {
			// Made on first use.
			currentFetchPlan = new FetchPlanImpl(this, fetchGroups);
		}
		return currentFetchPlan.forOwner(owner, this, fetchGroups);
	}

	/** The statuses that queued loads give their objects once read (JDO). */
	final ArrayListSet<Object[]> loadStates = new ArrayListSet<>(4);
	/** The deletes (5) and the cleared objects (7) that wait for the end of a batch. */
	final ArrayListSet<ObjectId> batchDeletes = new ArrayListSet<>(4), batchCleared = new ArrayListSet<>(4);
	int batchDepth;

	/**
	 * Makes an object hollow and queues the reading of its stored state: its write flushed in
	 * the transaction, else the record of the transaction's snapshot (or of the last commit).
	 */
	void reload(ObjectId id, boolean latest) {
		FieldUpdate fu = flushed.get(id);
		byte[] bytes = fu != null && fu.getOperation() == 3 ? fu.getBytes() : null;
		if (bytes == null) {
			// latest reads the last commit instead of the transaction's snapshot.
			TypeRecord[] found = findRecord(id, latest ? -1 : readSnapshot());
			if (found.length == 0) {
				throw Messages.ENTITY_NOT_FOUND.create(id.type.getName() + "#" + id.key).withObject(id.object);
			}
			bytes = found[0].getBytes();
		}
		id.bytes = bytes;
		id.setStatus(statusTable.hollow);
		// An object is never queued twice.
		if (!loadQueue.queue.contains(id)) {
			loadQueue.add(id);
		}
	}

	/** Queues a load (JDO retrieve and refresh): the object is read again when it runs. */
	protected void queueLoad(LoadRequest request) {
		ObjectId id = request.entity;
		// New and deleted objects have no stored state to read.
		if (id.getStatus().isNew() || id.getStatus().isDeleted()) {
			return;
		}
		reload(id, request.retrieveMode == CacheRetrieveMode.BYPASS);
		if (request.statusAfterLoad != null) {
			loadStates.add(new Object[] { id, request.statusAfterLoad });
		}
	}

	/** Runs the queued loads and gives the loaded objects the statuses their requests ask for. */
	protected void runQueuedLoads() {
		try {
			drainLoads();
			for (int i = 0; i < loadStates.size(); i++) {
				ObjectId id = (ObjectId) loadStates.get(i)[0];
				// An object whose status changed after the read keeps that status.
				if (id.getStatus() == statusTable.clean || id.getStatus() == statusTable.nontransactional) {
					id.setStatus((LoadStatus) loadStates.get(i)[1]);
				}
			}
		} finally {
			// Cleared even when the drain fails, so old requests do not apply to a later run.
			loadStates.clear();
		}
	}

	/** Refreshes an object (JDO): its fields are read again from the last commit. */
	protected void refreshObject(Object entity) {
		assertOpen("refresh an object");
		ObjectId id = getEntity(entity);
		if (id == null) {
			throw newExceptionStateMismatch("refresh an object", entity);
		}
		// A new object has nothing stored to read.
		if (!id.getStatus().isNew()) {
			refreshOne(id, storeMode);
		}
	}

	/**
	 * Returns the object of a string id, "type#key" (the form of ObjectId.toString), where the
	 * type is a class or entity name and the key the object id or the single key field's value.
	 */
	protected Object getObjectByStringId(String id) {
		// lastIndexOf splits at the last '#': "Item#42" gives type "Item" and key "42". An empty
		// type part fails.
		int ix = id.lastIndexOf('#');
		OType t = ix > 0 ? store.getTypeByName(id.substring(0, ix)) : null;
		if (!(t instanceof EntityType) || !t.isEntity()) {
			throw Messages.INVALID_ARGUMENT.create(id, "an object id");
		}
		EntityType type = (EntityType) t;
		// With validate set, a nontransactional JDO object is checked against the store.
		return loadReference(type.getSysType(), keyOfText(type, id.substring(ix + 1), id), true);
	}

	/**
	 * Returns the class whose instances an id class identifies: an entity class known to the
	 * store that declares it, else the class that encloses it.
	 */
	Class idClassOwner(Class idClass) {
		OType t = store.resolveType(idClass, false);
		// Otherwise, a nested id class belongs to the class that encloses it.
		Class owner = t instanceof EntityType && ((EntityType) t).getFieldSet().getIdClass() == idClass ? t.getSysType()
				: idClass.getEnclosingClass();
		if (owner == null) {
			throw Messages.INVALID_ARGUMENT.create(idClass.getName(), "an object id");
		}
		return owner;
	}

	/**
	 * Returns the key of a type written as text: the object id, an id class instance made by its
	 * String constructor, or the single key field's value.
	 */
	Object keyOfText(EntityType type, String text, String id) {
		FieldMapping[] keys = type.getFieldSet().getKey().getMappings();
		Object key = text;
		if (type.getFieldSet().getIdClass() != null) {
			try {
				return type.getFieldSet().getIdClass().getConstructor(String.class).newInstance(text);
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw Messages.INVALID_ARGUMENT.create(id, "an object id");
			}
		} else if (keys.length == 0) {
			// Without key fields, the text is the object id, a long.
			key = Long.valueOf(text);
		} else if (keys.length == 1 && keys[0].getJavaClass() != null && keys[0].getJavaClass() != String.class) {
			Class c = keys[0].getJavaClass();
			// "class:value" text applies to a key field whose class lies outside java.lang.
			if (text.indexOf(':') > 0 && !c.isPrimitive() && !c.getName().startsWith("java.lang.")) {
				return new javax.jdo.identity.ObjectIdentity(type.getSysType(), text).getKeyAsObject(); // "class:value"
			}
			// For example, "12" is read as a Long and "1.5" as a Double, then adjusted to the key
			// field's class; a char key takes the first character.
			key = c == char.class || c == Character.class ? (Object) text.charAt(0)
					: SystemType.adjust(text.indexOf('.') >= 0 ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text), c);
			// FAILED when the value does not fit the key class.
			if (key == SystemType.FAILED) {
				throw Messages.INVALID_ARGUMENT.create(id, "an object id");
			}
		}
		return key;
	}

	/** Opens a batch of operations, whose deletes and post-clear callbacks wait for applyBatch. */
	protected void beginBatch() {
		batchDepth++;
	}

	/** Closes a batch of operations, dropping what applyBatch did not apply. */
	protected void endBatch() {
		// Batches nest; only the outermost end clears.
		if (--batchDepth == 0) {
			batchDeletes.clear();
			batchCleared.clear();
		}
	}

	/** Applies the batched changes of a kind: 5 deletes, 7 state changes (post-clear callbacks). */
	protected void applyBatch(int kind) {
		ArrayListSet<ObjectId> batch = kind == 5 ? batchDeletes : batchCleared;
		try {
			for (int i = 0; i < batch.size(); i++) {
				ObjectId id = batch.get(i);
				if (kind == 5) {
					deleteOne(id);
				} else {
					postClear(id.object);
				}
			}
		} finally {
			// Cleared even when a delete or a callback fails.
			batch.clear();
		}
	}

	/**
	 * Starts the delete of a managed object: returns true when it cascades to the objects it
	 * references (then RemoveOperation deletes it), else batches it for applyBatch(5).
	 */
	protected boolean startDelete(Object entity, ObjectId id) {
		assertJdoTransaction("delete an object");
		if (id == null) {
			throw newExceptionStateMismatch("delete an object", entity);
		}
		if (id.type.getFieldSet().matchesMode(4)) {
			return true;
		}
		batchDeletes.add(id);
		return false;
	}

	/** Reports the clearing of an object's fields: its post-clear callbacks now or at applyBatch(7). */
	void cleared(ObjectId id) {
		// Inside a batch, the callback waits for applyBatch(7).
		if (batchDepth > 0) {
			batchCleared.add(id);
		} else {
			postClear(id.object);
		}
	}

	/** Registers a new entry for an object. */
	protected void addEntry(Object entity, ObjectId id) {
		entries.put(entity, id);
	}

	/** Queues the load of an object by the fetch plan: a hollow object is read again. */
	protected void queueLoadIfHollow(Object entity) {
		ObjectId id = getEntity(entity);
		if (id != null && id.getStatus().isHollow() && !loadQueue.queue.contains(id)) {
			reload(id, false);
		}
	}

	/** The pre-commit callbacks: the user synchronization of the transaction. */
	protected void preCommit(CommitEvent commit) {
		if (userSynchronization != null) {
			userSynchronization.beforeCompletion();
		}
	}

	/** Checks that the transaction is not completing. */
	protected void assertNotInPreCommit() {
		if (inPreCommit) {
			throw Messages.TRANSACTION_COMPLETING.create();
		}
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
	public void preAttach(Object entity) {
	}

	/** Post-attach. */
	public void postAttach(Object entity, Object detached) {
	}

	/** Pre-clear. */
	public void preClear(Object entity) {
	}

	/** Post-clear. */
	public void postClear(Object entity) {
	}

	/** Post-create. */
	public void postCreate(Object entity) {
	}

	/** Pre-detach. */
	public void preDetach(Object entity) {
	}

	/** Post-detach. */
	public void postDetach(Object entity, Object detached) {
	}

	/** Pre-store. */
	public void preStore(Object entity) {
	}

	/** Post-store. */
	public void postStore(Object entity) {
	}
}
