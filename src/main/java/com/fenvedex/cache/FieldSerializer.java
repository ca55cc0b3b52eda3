package com.fenvedex.cache;

/**
 * Serializes a composite update into the bytes that the shared cache keeps for its entity.
 */
public final class FieldSerializer {

	/**
	 * Returns the bytes of the entity record, or null when the update does not hold them.
	 */
	public byte[] serialize(FieldUpdate update) {
		// Returns the update's own array, not a copy.
		return update.getBytes();
	}
}
