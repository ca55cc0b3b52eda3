package com.fenvedex.cache;

/**
 * A batch of values for one B-tree: the keys of a lookup, or the record updates of one type.
 */
public final class ChangeGroup {

	final int typeId;
	final ArrayListSet<Value> items;
	/**
	 * Stays 0 until setMode is called.
	 */
	int mode;

	public ChangeGroup(int typeId, int capacity) {
		this.typeId = typeId;
		this.items = new ArrayListSet<>(capacity);
	}

	public int getTypeId() {
		return typeId;
	}

	public void add(Value v) {
		items.add(v);
	}

	public int size() {
		return items.size();
	}

	public Value get(int ix) {
		return items.get(ix);
	}

	/**
	 * Sets how the group is written; -1 writes the records as they are.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Drops the values of the group.
	 */
	public void release() {
		// Only the values go; the type id and mode stay, so the group can be filled again.
		items.clear();
	}
}
