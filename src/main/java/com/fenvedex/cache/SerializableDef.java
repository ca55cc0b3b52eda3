package com.fenvedex.cache;

/**
 * A definition kept in the global metadata of the schema.
 */
public abstract class SerializableDef implements Exportable {

	public abstract void write(ByteWriter writer, boolean withSlot);

	/**
	 * Writes the count of the definitions, then each definition.
	 */
	public static void writeAll(SerializableDef[] defs, ByteWriter writer, boolean withSlot) {
		// The count comes first so a reader knows how many follow; an empty array writes only 0.
		writer.writeSignedInt(defs.length);
		for (SerializableDef def : defs) {
			def.write(writer, withSlot);
		}
	}
}
