package com.fenvedex.cache;

/**
 * One stored record reported by a lookup: the index id of its B-tree, its key and its bytes.
 */
public final class TypeRecord {

	final int indexId;
	final Value key;
	final byte[] bytes;

	public TypeRecord(Value key, byte[] bytes) {
		// The index id defaults to 0.
		this(0, key, bytes);
	}

	public TypeRecord(int indexId, Value key, byte[] bytes) {
		this.indexId = indexId;
		this.key = key;
		this.bytes = bytes;
	}

	/**
	 * Returns the key of a record keyed by an integer, such as a type record.
	 */
	public IntegerValue getKey() {
		// A key of any other kind throws ClassCastException; getKeyValue takes any kind.
		return (IntegerValue) key;
	}

	/** Returns the key of any kind. */
	public Value getKeyValue() {
		return key;
	}

	/** Returns the index id (the type id for a type's B-tree) that the record was found in. */
	public int getIndexId() {
		return indexId;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
