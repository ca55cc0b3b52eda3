package com.fenvedex.cache;

import java.util.Iterator;

/**
 * Walks the entries of a {@link HashMapTable}.
 */
public final class HashTableIterator {

	final Iterator<HashMapTable.Entry> it;

	public HashTableIterator(HashMapTable table) {
		it = table.map.values().iterator();
	}

	/**
	 * Returns the next entry, or null at the end.
	 */
	public Object next() {
		// Entries are never null, so null marks only the end. Changing the table while walking
		// makes the next call throw ConcurrentModificationException.
		return it.hasNext() ? it.next() : null;
	}
}
