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
	public static final PersistenceHelper a = new PersistenceHelper();

	/**
	 * Returns the load status of an object, never null.
	 */
	public static LoadStatus getStatus(Object o) {
		ObjectId id = EntityLookup.getEntity(o);
		return id != null ? id.getStatus() : LoadStatus.TRANSIENT;
	}

	@Override
	public Boolean isPersistent(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Boolean isTransactional(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Boolean isDirty(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Boolean isNew(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Boolean isDeleted(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Boolean isDetached(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public PersistenceManager getPersistenceManager(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Object getObjectId(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Object getTransactionalObjectId(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Object getVersion(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public boolean makeDirty(Object o, String fieldName) {
		throw new UnsupportedOperationException("unfilled");
	}
}
