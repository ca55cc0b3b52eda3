package com.fenvedex.cache;

/**
 * The entry of one managed object in its context: its type, key, instance, status and lock, the
 * record bytes last loaded or written (for the dirty check) and its stored version.
 */
public class ObjectId extends ObjectTracker {

	private static final long serialVersionUID = 1L;

	final DatabaseContext manager;
	final EntityType type;
	Object object;
	Value key;
	LoadStatus status;
	int lockMode;
	/** The record bytes of the object's state as last loaded or written, or null. */
	byte[] bytes;
	/**
	 * The fields of a new object as made persistent, which a rollback restores (RestoreValues):
	 * each value and a copy of its content.
	 */
	Object[] before;
	/** The version of the state in bytes. */
	long version;
	/** The version in the store at the start of the transaction, 0 when not stored. */
	long storedVersion;
	/** The objects its orphan-removal members held at the last load or write, or null. */
	Object[] owned;

	public ObjectId(DatabaseContext manager, EntityType type) {
		this.manager = manager;
		this.type = type;
	}

	public DatabaseContext getManager() {
		return manager;
	}

	@Override
	public EntityType getType() {
		return type;
	}

	@Override
	public int getTypeId() {
		return type.getId();
	}

	@Override
	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	@Override
	public Value getPrimaryKey() {
		return key;
	}

	/**
	 * Returns the key, assigning it first when it is not known yet: a generated object id for a
	 * type without key fields, otherwise the key fields (generated ones get their values).
	 */
	public Value obtainPrimaryKey() {
		if (key == null) {
			KeyMapper km = type.getFieldSet();
			// Types keyed by object id draw the key from the type's identity sequence, once, while
			// the key is still null.
			if (km.getKey().usesOid()) {
				km.generateKeys(object);
				key = new SimpleKey(km.getIdentitySeq().nextValue());
			} else {
				// Generated key fields get their values before the key is read from the fields.
				km.generateKeys(object);
				key = km.keyOf(object);
				// A null key here means the key fields are still unset after generation.
				if (key == null) {
					throw Messages.NULL_KEY.create(type.getName());
				}
			}
		}
		return key;
	}

	public LoadStatus getStatus() {
		// An entry that never had a status reads as TRANSIENT.
		return status != null ? status : LoadStatus.TRANSIENT;
	}

	/**
	 * Sets the status.
	 */
	public void setStatus(LoadStatus status) {
		// Each status keeps a set of its entries. The entry leaves the old set before joining the
		// new one, and with a null status it is in none.
		if (this.status != null) {
			this.status.members.remove(this);
		}
		this.status = status;
		if (status != null) {
			status.members.add(this);
		}
	}

	public int getLockMode() {
		return lockMode;
	}

	public boolean isDirty() {
		return getStatus().isDirty();
	}

	/**
	 * Returns an exception for an operation that the state of this object does not allow.
	 */
	public RuntimeException newExceptionStateMismatch(String operation) {
		return manager.newExceptionStateMismatch(operation, object);
	}

	/**
	 * Drops the loaded state: the next use reads the object again (the fields of an object that
	 * is not enhanced keep their values meanwhile); the post-clear callbacks follow.
	 */
	public void dropLoadedState() {
		bytes = null;
		manager.cleared(this);
	}

	/**
	 * Registers the object's current field values (or the record bytes given) as its loaded
	 * state; with dirty set none is kept, so the object counts as changed.
	 */
	public void saveLoadedState(Object snapshot, boolean dirty) {
		// Dirty wins, and no bytes are kept. Otherwise a byte[] snapshot is kept as given, and any
		// other snapshot is ignored in favour of serializing the current state at the current
		// version.
		bytes = dirty ? null : snapshot instanceof byte[] ? (byte[]) snapshot : manager.serialize(this, version, false);
	}

	/**
	 * Tells whether the object's fields are loaded.
	 */
	public boolean isLoaded() {
		return !getStatus().isHollow();
	}

	/**
	 * Removes the object from its context.
	 */
	public void removeFromContext(boolean keepState) {
		// Without keepState, the entry is unregistered with a null status.
		manager.unregister(this, keepState ? status : null);
	}

	/**
	 * Completes a lookup: loads the object when its fields are not read yet.
	 */
	public void ensureLoaded() {
		// Loading is triggered only when the status needs a fetch.
		if (getStatus().needsFetch()) {
			manager.drainLoads();
		}
	}

	/**
	 * Returns the reference value that identifies the object in queries.
	 */
	@Override
	public Object newEntityRef() {
		// Calling this assigns the key when there is none yet.
		return new ObjectRef(type.getId(), obtainPrimaryKey());
	}

	@Override
	public Object getQueryRunner() {
		return new QueryExecutor(manager);
	}

	@Override
	public String toString() {
		// Before a key is assigned, the key part reads "null".
		return type.getName() + "#" + key;
	}
}
