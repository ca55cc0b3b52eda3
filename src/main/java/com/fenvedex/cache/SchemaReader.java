package com.fenvedex.cache;

/**
 * Reads schema records, the mirror of {@link SchemaWriter}.
 */
public class SchemaReader extends ByteReader {

	public SchemaReader() {
	}
}
