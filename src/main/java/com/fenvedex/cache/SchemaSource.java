package com.fenvedex.cache;

/**
 * The stored schema of a database, as read at the start of a schema session: the type records
 * and the header counters that hand out type ids, index ids and header slots.
 */
public final class SchemaSource {

	/** The header slots of the counters. */
	static final int NEXT_SLOT = 0, NEXT_TYPE_ID = 16, NEXT_REF_ID = 18;

	final TypeRecord[] records;
	int nextTypeId;
	int nextRefId;
	int nextSlot;
	final long token;

	public SchemaSource(TypeRecord[] records, int nextTypeId, int nextRefId, int nextSlot, long token) {
		this.records = records;
		this.nextTypeId = nextTypeId;
		this.nextRefId = nextRefId;
		this.nextSlot = nextSlot;
		this.token = token;
	}

	public TypeRecord[] getTypeRecords() {
		return records;
	}

	public int nextTypeId() {
		// Post-increment: returns the current id and advances, so each call in a session hands out
		// a new id.
		return nextTypeId++;
	}

	public int nextRefId() {
		return nextRefId++;
	}

	/**
	 * Returns the token of the schema session.
	 */
	public long getVersion() {
		return token;
	}

	/**
	 * Allocates consecutive header slots and returns the first.
	 */
	public int allocateSlots(int count) {
		// Example: with nextSlot at 20, allocateSlots(3) returns 20 and leaves nextSlot at 23.
		int slot = nextSlot;
		nextSlot += count;
		return slot;
	}

	/**
	 * Adds the new values of the counters to the (slot, value) pairs to write.
	 */
	public void addSlotValues(IntArrayList pairs) {
		// The list is flat, slot then value, so three counters add six ints.
		pairs.add(NEXT_SLOT);
		pairs.add(nextSlot);
		pairs.add(NEXT_TYPE_ID);
		pairs.add(nextTypeId);
		pairs.add(NEXT_REF_ID);
		pairs.add(nextRefId);
	}
}
