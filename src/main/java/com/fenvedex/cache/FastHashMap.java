package com.fenvedex.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A hash map of objects that can also write itself to bytes.
 */
public class FastHashMap extends HashMap<Object, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * An empty map for callers that only read.
	 */
	public static final FastHashMap EMPTY = new FastHashMap(1, 1f);

	public FastHashMap(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

	/**
	 * Copies the values into the given array.
	 */
	public Object[] toArray(Object[] array) {
		return values().toArray(array);
	}

	/**
	 * Writes the entries as strings: their count, then each key and value.
	 */
	public void writeTo(ByteWriter w) {
		w.writeInt(size());
		for (Map.Entry<Object, Object> e : entrySet()) {
			// Keys and values are cast to String, so a map holding anything else fails here with
			// ClassCastException.
			w.writeString((String) e.getKey());
			w.writeString((String) e.getValue());
		}
	}

	/**
	 * Reads a map written by writeTo; a count of 0 gives null.
	 */
	public static FastHashMap read(ByteReader r) {
		int n = r.readInt();
		// An empty map round-trips as null, not as an empty map.
		if (n == 0) {
			return null;
		}
		// Capacity n * 2 at load factor 0.75 keeps the n entries below the resize threshold. For
		// example, 10 entries get capacity 20, rounded to 32, with a threshold of 24.
		FastHashMap map = new FastHashMap(n * 2, 0.75f);
		while (n-- > 0) {
			map.put(r.readString(), r.readString());
		}
		return map;
	}
}
