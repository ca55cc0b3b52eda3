package com.fenvedex.spi;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.FieldMapping;

/**
 * Reads values of the object model from bytes, the inverse of {@link OWriter}.
 */
public abstract class OReader extends ByteReader {

	/**
	 * Reads one value written by {@link OWriter#writeElement}.
	 */
	public abstract Object readElement();

	public abstract void setUntrackable();

	/**
	 * Registers an embedded object that is being read, so that back references find it.
	 */
	public abstract void addEmbeddedToStack(Object embedded);

	public abstract Tracker getOwnerTracker();

	public abstract FieldMapping getOwnerMember();

	public abstract boolean isDependentMember();

	/**
	 * Records that a stored value could not be converted to its field type.
	 */
	public abstract void addFailurePoint();
}
