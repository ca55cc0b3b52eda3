package com.fenvedex.cache;

import com.fenvedex.spi.Tracker;

/**
 * The registry of the managed objects of one manager.
 */
public interface ObjectRegistry {

	ObjectStore getObjectStore();

	/**
	 * Returns the tracker of a managed object, or null.
	 */
	Tracker getTracker(Object o);
}
