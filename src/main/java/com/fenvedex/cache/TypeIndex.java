package com.fenvedex.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The types of a store by type id. Lookups take no lock, so the storage may look types up while
 * it holds its own locks.
 */
public final class TypeIndex extends ObjectHashTable {

	/**
	 * All operations go to this map instead of the inherited table, which is what lets lookups run
	 * without a lock.
	 */
	final ConcurrentHashMap<Integer, Object> types = new ConcurrentHashMap<>();

	public TypeIndex() {
		super(1, 0.5f);
	}

	@Override
	public Object put(int key, Object value) {
		return types.put(key, value);
	}

	@Override
	public Object get(int key) {
		return types.get(key);
	}

	@Override
	public Object remove(int key) {
		return types.remove(key);
	}

	@Override
	public Object[] values() {
		// This is a copy, so later changes do not show in the returned array.
		return types.values().toArray();
	}

	@Override
	public void clear() {
		types.clear();
	}
}
