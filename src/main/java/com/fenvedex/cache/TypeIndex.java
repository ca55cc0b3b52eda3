package com.fenvedex.cache;

/**
 * The types of a store by type id.
 */
public final class TypeIndex extends ObjectHashTable {

	public TypeIndex() {
		super(64, 0.5f);
	}
}
