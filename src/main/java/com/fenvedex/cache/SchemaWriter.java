/*
 * A ByteWriter for schema records, sized by the given capacity.
 */
package com.fenvedex.cache;

/**
 * Writes schema records.
 */
public class SchemaWriter extends ByteWriter {

	public SchemaWriter(int capacity) {
		super(capacity);
	}
}
