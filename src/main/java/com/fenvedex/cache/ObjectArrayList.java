/*
 * An ArrayListSet of plain objects; the third constructor builds from other.toArray().
 */
package com.fenvedex.cache;

/**
 * A plain resizable list of objects.
 */
public final class ObjectArrayList extends ArrayListSet<Object> {

	public ObjectArrayList(int capacity) {
		super(capacity);
	}

	public ObjectArrayList(Object[] items) {
		super(items);
	}

	public ObjectArrayList(ObjectArrayList other) {
		super(other.toArray());
	}
}
