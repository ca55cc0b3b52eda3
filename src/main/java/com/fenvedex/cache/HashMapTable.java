package com.fenvedex.cache;

import java.util.LinkedHashMap;

/**
 * A hash map whose entries keep their insertion order and expose their key and value.
 */
public final class HashMapTable {

	/**
	 * One entry of the table.
	 */
	public static final class Entry {
		public final Object key;
		public Object value;

		Entry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}
	}

	final LinkedHashMap<Object, Entry> map;

	public HashMapTable(int capacity, float loadFactor) {
		map = new LinkedHashMap<>(capacity, loadFactor);
	}

	public HashMapTable(HashMapTable other) {
		// The capacity of twice the other's size plus one avoids resizing during the copy. Adding
		// entries in the other's order keeps that order.
		map = new LinkedHashMap<>(other.map.size() * 2 + 1);
		for (Entry e : other.map.values()) {
			// New Entry objects are made, so the two tables share values but not entries.
			put(e.key, e.value);
		}
	}

	public Object put(Object key, Object value) {
		Entry e = map.get(key);
		// Updating an existing key keeps its place in the order.
		if (e != null) {
			Object old = e.value;
			e.value = value;
			return old;
		}
		map.put(key, new Entry(key, value));
		return null;
	}

	public Object get(Object key) {
		Entry e = map.get(key);
		return e != null ? e.value : null;
	}

	/**
	 * Removes an entry and returns its value, or null if the key is absent.
	 */
	public Object extract(Object key) {
		Entry e = map.remove(key);
		return e != null ? e.value : null;
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * The array needs at least size() slots. Values are copied in insertion order.
	 */
	public void copyValuesTo(Object[] array) {
		int i = 0;
		for (Entry e : map.values()) {
			array[i++] = e.value;
		}
	}
}
