package com.fenvedex.cache;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;

/**
 * Describes one load or find of an object.
 */
public final class LoadRequest {

	public int typeId;
	public Value keyValue;
	public boolean allowSubtypes;
	public boolean loadIfAbsent;
	public CacheRetrieveMode retrieveMode;
	public CacheStoreMode storeMode;
	/**
	 * -1 until a lock timeout is set.
	 */
	public int lockTimeout = -1;
	public int lockMode;
	public int options;
	/** The fetch plan of the load. */
	public FetchPlanImpl fetchPlan;
	/** The status the object takes after the load, or null. */
	public LoadStatus statusAfterLoad;
	final ObjectId entity;

	public LoadRequest() {
		// Without an object, typeId and keyValue describe what to find.
		entity = null;
	}

	public LoadRequest(ObjectId entity) {
		this.entity = entity;
		// The type is taken from the object.
		this.typeId = entity.getTypeId();
	}
}
