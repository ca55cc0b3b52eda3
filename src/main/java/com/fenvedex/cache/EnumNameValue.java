/*
 * Holds an enum constant as its type id and constant name. It writes itself as a tag byte, the
 * compact type id and the name, and gives back the name as its object.
 */
package com.fenvedex.cache;

/**
 * An enum constant stored by its name.
 */
public final class EnumNameValue extends Value {

	final int typeId;
	final String name;

	public EnumNameValue(int typeId, String name) {
		this.typeId = typeId;
		this.name = name;
	}

	public int getTypeId() {
		return typeId;
	}

	@Override
	public int getTypeOrder() {
		return -30;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(typeId, name, bw);
	}

	@Override
	public Object toObject() {
		return name;
	}

	/**
	 * Static, so a caller can write an enum constant without creating a value object.
	 */
	public static void write(int typeId, String name, ByteWriter bw) {
		bw.writeByte(19);
		bw.writeCompactInt(typeId);
		bw.writeString(name);
	}
}
