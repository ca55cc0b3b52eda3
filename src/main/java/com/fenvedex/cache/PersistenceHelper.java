package com.fenvedex.cache;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.StateInterrogation;

/**
 * Answers the state of any object: the load status for JPA, and the JDO state interrogation
 * that JDOHelper asks for objects that are not enhanced.
 */
public final class PersistenceHelper implements StateInterrogation {

	/**
	 * The state interrogation registered with JDOImplHelper.
	 */
	public static final PersistenceHelper INSTANCE = new PersistenceHelper();

	/**
	 * Returns the load status of an object, never null.
	 */
	public static LoadStatus getStatus(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		// An object this implementation does not manage, detached ones included, reports
		// TRANSIENT.
		return id != null ? id.getStatus() : LoadStatus.TRANSIENT;
	}

	/**
	 * Tells whether a managed persistent object's fields differ from their state last loaded or
	 * written (objects are not enhanced, so changes are found by comparing record bytes).
	 */
	static boolean changed(ObjectId id) {
		LoadStatus st = id.getStatus();
		// a transient transactional object is dirty only by a change in a transaction
		if (st.isDirty() || st.isHollow() || !st.isPersistent() && !(st.isTransactional() && id.manager.active)) {
			// Dirty and hollow objects are answered from the status alone; a hollow object has no
			// loaded fields to compare.
			return st.isDirty();
		}
		try {
			return id.manager.differs(id);
		} catch (RuntimeException e) {
			return true;
		}
	}

	@Override
	public Boolean isPersistent(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		// Null means the object is not of this implementation; a detached object is known but not
		// persistent.
		return id != null ? id.getStatus().isPersistent() : DetachOperation.stateOf(o) != null ? Boolean.FALSE : null;
	}

	@Override
	public Boolean isTransactional(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		// a nontransactional object written in a transaction is persistent-dirty (objects are not enhanced)
		return id != null ? id.getStatus().isTransactional() || id.getStatus().isPersistent() && id.manager.active && changed(id)
				: DetachOperation.stateOf(o) != null ? Boolean.FALSE : null;
	}

	@Override
	public Boolean isDirty(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		DetachOperation.Detached d = id == null ? DetachOperation.stateOf(o) : null;
		return id != null ? changed(id) : d != null ? d.isDirty(o) : null;
	}

	@Override
	public Boolean isNew(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		return id != null ? id.getStatus().isNew() : DetachOperation.stateOf(o) != null ? Boolean.FALSE : null;
	}

	@Override
	public Boolean isDeleted(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		return id != null ? id.getStatus().isDeleted() : DetachOperation.stateOf(o) != null ? Boolean.FALSE : null;
	}

	@Override
	public Boolean isDetached(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		return id != null ? Boolean.FALSE : DetachOperation.stateOf(o) != null ? Boolean.TRUE : null;
	}

	@Override
	public PersistenceManager getPersistenceManager(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		// Only a manager that is a JDO PersistenceManager is returned; any other manager gives
		// null.
		return id != null && id.manager instanceof PersistenceManager ? (PersistenceManager) id.manager : null;
	}

	/**
	 * Returns the JDO identity of a persistent or detached object: an OID, a single-field
	 * identity or an instance of the id class.
	 */
	@Override
	public Object getObjectId(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		if (id != null) {
			// A managed object that is not persistent has no identity.
			return id.getStatus().isPersistent() ? id.type.createIdentity(id.obtainPrimaryKey(), id.manager) : null;
		}
		DetachOperation.Detached d = DetachOperation.stateOf(o);
		return d != null ? d.type.createIdentity(d.key, null) : null;
	}

	@Override
	public Object getTransactionalObjectId(Object o) {
		return getObjectId(o);
	}

	/**
	 * Returns the version of a persistent or detached object: the stored version, 0 for a new one.
	 */
	@Override
	public Object getVersion(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		DetachOperation.Detached d = id == null ? DetachOperation.stateOf(o) : null;
		return id != null ? (Object) id.storedVersion : d != null ? (Object) d.version : null;
	}

	/**
	 * Marks an object as changed, so that it is written by the next flush (a detached one is
	 * dirty); false for an object of another implementation.
	 */
	@Override
	public boolean makeDirty(Object o, String fieldName) {
		ObjectId id = EntityLookup.getEntity(o);
		if (id != null) {
			// Only a loaded persistent object that is neither new nor deleted becomes dirty; any
			// other managed object still returns true.
			if (id.getStatus().isPersistent() && !id.getStatus().isNew() && !id.getStatus().isDeleted() && !id.getStatus().isHollow()) {
				// JDO dirty events come when makeDirty first makes the object dirty (not again at flush)
				boolean events = id.manager.isJdo() && id.manager.active && id.bytes != null;
				if (events) {
					id.manager.preUpdate(o, id.type);
				}
				// Clearing the last-known bytes marks the object as changed, and a second call
				// sees null bytes and fires no events.
				id.bytes = null;
				id.setStatus(id.manager.statusTable.dirty);
				if (events) {
					id.manager.postUpdate(o, id.type);
				}
			}
			return true;
		}
		DetachOperation.Detached d = DetachOperation.stateOf(o);
		if (d != null) {
			d.dirty = true;
		}
		// False tells the caller the object is not of this implementation.
		return d != null;
	}
}
