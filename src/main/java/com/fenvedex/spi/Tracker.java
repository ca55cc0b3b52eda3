package com.fenvedex.spi;

import com.fenvedex.cache.Value;

import java.util.Collection;
import java.util.Map;

/**
 * The per-instance state of a managed object.
 */
public abstract class Tracker {

	/**
	 * getType and getTypeId name the same type; getObject is the tracked instance.
	 */
	public abstract OType getType();

	public abstract int getTypeId();

	public abstract Object getObject();

	/**
	 * Returns the primary key, or null while it is not known.
	 */
	public abstract Value getPrimaryKey();

	/**
	 * Returns a reference value that identifies the tracked object in queries.
	 */
	public abstract Object newEntityRef();

	/**
	 * Returns the query executor of the owning context.
	 */
	public abstract Object getQueryRunner();

	/**
	 * Collections and maps are handed their element type and the stored data.
	 */
	public abstract void extractCollection(Collection value, OType type, Object data);

	public abstract void extractMap(Map map, OType type, Object data);
}
