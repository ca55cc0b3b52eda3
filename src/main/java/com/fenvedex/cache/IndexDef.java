/*
 * Describes an index by name, field names and uniqueness, together with a reference id, completion
 * and enabled state, and a position. Only name, fields, uniqueness, reference id and state go to
 * the schema. The reading constructor must consume these in exactly the order write produces them.
 */
package com.fenvedex.cache;

import java.util.Arrays;

/**
 * The declaration of one index. Two definitions are equal when they index the same fields in
 * the same way.
 */
public final class IndexDef {

	public static final IndexDef[] EMPTY = new IndexDef[0];

	final String name;
	final String[] fieldNames;
	final boolean unique;
	int refId;
	boolean complete;
	boolean enabled = true;
	int position;

	IndexDef(String name, String[] fieldNames, boolean unique) {
		this.name = name;
		this.fieldNames = fieldNames;
		this.unique = unique;
	}

	IndexDef(SchemaReader r) {
		// Reads name, field names and the unique byte in the same order write uses.
		this(r.readString(), toStrings(r.readArray()), r.readByte() != 0);
		refId = r.readInt();
		// Complete and enabled share one byte: bit 1 is complete and bit 2 is enabled, so 3 means
		// both and 0 means neither.
		int state = r.readByte();
		complete = (state & 1) != 0;
		enabled = (state & 2) != 0;
	}

	static String[] toStrings(Object[] a) {
		return Arrays.copyOf(a, a.length, String[].class);
	}

	void write(SchemaWriter w) {
		w.writeString(name);
		w.writeArray(fieldNames);
		w.writeByte(unique ? 1 : 0);
		w.writeInt(refId);
		w.writeByte((complete ? 1 : 0) | (enabled ? 2 : 0));
	}

	/**
	 * Tells whether the index is maintained: it indexes at least one field.
	 */
	public boolean isActive() {
		// An index with no field names counts as inactive.
		return fieldNames.length > 0;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public boolean isUnique() {
		return unique;
	}

	public int getRefId() {
		return refId;
	}

	public void setRefId(int refId) {
		this.refId = refId;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean equals(Object o) {
		// Name, reference id and state are ignored. Two indexes on the same fields with the same
		// uniqueness are equal even under different names.
		return o instanceof IndexDef && ((IndexDef) o).unique == unique && Arrays.equals(((IndexDef) o).fieldNames, fieldNames);
	}

	@Override
	public int hashCode() {
		// Kept in line with equals: only the field names and uniqueness feed the hash.
		return Arrays.hashCode(fieldNames) + (unique ? 1 : 0);
	}

	@Override
	public String toString() {
		return (unique ? "unique " : "") + Arrays.toString(fieldNames);
	}
}
