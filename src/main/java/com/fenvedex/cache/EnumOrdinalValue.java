/*
 * Holds an enum constant as its type id and ordinal. It writes itself as a tag byte followed by
 * the compact type id and ordinal, and gives back the boxed ordinal as its object.
 */
package com.fenvedex.cache;

/**
 * An enum constant stored by its ordinal.
 */
public final class EnumOrdinalValue extends Value {

	final int typeId;
	final int ordinal;

	public EnumOrdinalValue(int typeId, int ordinal) {
		this.typeId = typeId;
		this.ordinal = ordinal;
	}

	public int getTypeId() {
		return typeId;
	}

	@Override
	public int getTypeOrder() {
		return -31;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(typeId, ordinal, bw);
	}

	@Override
	public Object toObject() {
		return ordinal;
	}

	public static void write(int typeId, int ordinal, ByteWriter bw) {
		bw.writeByte(20);
		bw.writeCompactInt(typeId);
		bw.writeCompactInt(ordinal);
	}
}
