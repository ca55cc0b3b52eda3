package com.fenvedex.cache;

/**
 * A growable buffer that is reused for each schema record.
 */
public final class BytesWriter extends SchemaWriter {

	/**
	 * The capacity is handed to the base writer unchanged.
	 */
	public BytesWriter(int capacity) {
		super(capacity);
	}
}
