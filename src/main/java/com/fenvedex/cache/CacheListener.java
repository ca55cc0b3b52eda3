package com.fenvedex.cache;

/**
 * A callback run for each row or change.
 */
public interface CacheListener {

	/**
	 * Called once for each row or change, with that row or change passed as a plain object.
	 */
	void notifyChange(Object value);
}
