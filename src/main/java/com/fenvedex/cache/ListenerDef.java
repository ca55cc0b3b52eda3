/*
 * A listener class name kept in the schema. It is written as a zero byte followed by the name, and
 * two definitions are equal when their class names are equal.
 */
package com.fenvedex.cache;

/**
 * A lifecycle listener class kept in the schema.
 */
public final class ListenerDef extends SerializableDef {

	final String className;

	public ListenerDef(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public void write(ByteWriter writer, boolean withSlot) {
		// The withSlot flag does not change the output; the leading byte is always 0.
		writer.writeByte(0);
		writer.writeString(className);
	}

	public static ListenerDef[] readAll(ByteReader reader) {
		// The count is read first; a negative count makes the array creation throw.
		ListenerDef[] defs = new ListenerDef[reader.readSignedInt()];
		for (int i = 0; i < defs.length; i++) {
			// Skips the leading byte that write puts before each name.
			reader.skip(1);
			defs[i] = new ListenerDef(reader.readString());
		}
		return defs;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ListenerDef && className.equals(((ListenerDef) o).className);
	}

	@Override
	public int hashCode() {
		return className.hashCode();
	}

	@Override
	public ExplainNode export() {
		return new ExplainNode("Listener", className);
	}
}
