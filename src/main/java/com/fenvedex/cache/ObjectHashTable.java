/*
 * Maps int keys to objects through a HashMap with boxed Integer keys. put and remove return the
 * previous value or null, and values returns a new array.
 */
package com.fenvedex.cache;

import java.util.HashMap;

/**
 * A map from int keys to objects.
 */
public class ObjectHashTable {

	final HashMap<Integer, Object> map;

	public ObjectHashTable(int capacity, float loadFactor) {
		map = new HashMap<>(capacity, loadFactor);
	}

	public Object put(int key, Object value) {
		return map.put(key, value);
	}

	public Object get(int key) {
		return map.get(key);
	}

	public Object remove(int key) {
		return map.remove(key);
	}

	public Object[] values() {
		return map.values().toArray();
	}

	public void clear() {
		map.clear();
	}
}
