package com.fenvedex.spi;

/**
 * Implemented by objects that hold their own change tracker.
 */
public interface Trackable {

	/**
	 * The tracker is held by the object itself, through this getter and setter pair.
	 */
	Tracker __odbGetTracker();

	void __odbSetTracker(Tracker tracker);
}
