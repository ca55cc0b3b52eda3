package com.fenvedex.cache;

/**
 * The named fetch groups of a factory or a manager, chained to the set of the factory.
 */
public final class FetchGroupSet {

	public final FetchGroupSet parent;
	final ObjectStore store;

	public FetchGroupSet(FetchGroupSet parent, ObjectStore store) {
		this.parent = parent;
		this.store = store;
	}

	/**
	 * Returns the time of the last change of a group of this set.
	 */
	public long getChangeTime() {
		throw new UnsupportedOperationException("unfilled");
	}

	/**
	 * Returns the group of a class and name, creating it when needed.
	 */
	public FetchGroupRef getGroupRef(Class cls, String name) {
		throw new UnsupportedOperationException("unfilled");
	}
}
