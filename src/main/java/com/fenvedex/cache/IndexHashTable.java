package com.fenvedex.cache;

import java.util.LinkedHashMap;

/**
 * A hash set of index definitions.
 */
public final class IndexHashTable {

	/**
	 * Each definition maps to itself, so equal definitions are stored once and insertion order is
	 * kept for toArray.
	 */
	final LinkedHashMap<IndexDef, IndexDef> map;

	public IndexHashTable(int capacity, float loadFactor) {
		map = new LinkedHashMap<>(capacity, loadFactor);
	}

	public void add(IndexDef def) {
		// Adding an equal definition again keeps the first stored key and its position; toArray
		// returns keys.
		map.put(def, def);
	}

	/**
	 * Removes the equal definition and returns the stored one, or null.
	 */
	public Object remove(IndexDef def) {
		return map.remove(def);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public int size() {
		return map.size();
	}

	public void toArray(IndexDef[] array) {
		map.keySet().toArray(array);
	}
}
