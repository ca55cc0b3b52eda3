package com.fenvedex.cache;

import java.util.IdentityHashMap;

/**
 * A set of objects compared by identity.
 */
public final class IdentityHashSet {

	final IdentityHashMap<Object, Boolean> map;

	public IdentityHashSet(int capacity, float loadFactor) {
		// The load factor is not used, because IdentityHashMap takes only an expected size.
		map = new IdentityHashMap<>(capacity);
	}

	/**
	 * Adds an object; returns true only when it was not in the set.
	 */
	public boolean add(Object o) {
		// Compares by ==, so equal but distinct objects are both kept.
		return map.put(o, Boolean.TRUE) == null;
	}

	public boolean contains(Object o) {
		return map.containsKey(o);
	}
}
