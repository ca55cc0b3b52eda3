package com.fenvedex.cache;

import javax.persistence.CacheStoreMode;

/**
 * Reloads the state of managed entities from the store, with a lock.
 */
public final class RefreshOperation extends CascadingVisitor {

	final DatabaseContext context;
	final int lockMode;
	final int timeout;
	final CacheStoreMode storeMode;

	public RefreshOperation(DatabaseContext context, int lockMode, int timeout, CacheStoreMode storeMode) {
		super(context.getObjectStore(), 8, false, false);
		this.context = context;
		this.lockMode = lockMode;
		this.timeout = timeout;
		this.storeMode = storeMode;
	}

	/**
	 * Refreshes a managed entity and, by cascade, the entities it references; its lock is taken
	 * first when a lock mode is given.
	 */
	public void execute(Object entity) {
		EntityType type = context.entityTypeOf(entity.getClass());
		ObjectId id = context.findEntity(entity);
		// An entity this context does not manage cannot be refreshed.
		if (id == null) {
			throw context.newExceptionStateMismatch("refresh an object", entity);
		}
		// The lock is taken before any entity is visited or reloaded. A mode of 0 takes no lock.
		if (lockMode != 0) {
			context.lockEntity(id, lockMode, timeout);
		}
		visitObjectWith(entity, type);
	}

	@Override
	protected boolean shouldCascade(Object value, EntityType type) {
		// An unmanaged referenced entity is neither reloaded nor followed further.
		ObjectId id = context.findEntity(value);
		if (id == null) {
			return false;
		}
		context.refreshOne(id, storeMode);
		return true;
	}
}
