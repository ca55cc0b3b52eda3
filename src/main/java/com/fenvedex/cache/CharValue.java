/*
 * Wraps one char as a value with type order -6, converting back to a Character.
 */
package com.fenvedex.cache;

/**
 * A character value.
 */
public final class CharValue extends Value {

	final char value;

	public CharValue(char value) {
		this.value = value;
	}

	@Override
	public int getTypeOrder() {
		return -6;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(value, bw);
	}

	@Override
	public Object toObject() {
		return value;
	}

	/**
	 * Writes tag byte 6, then the char as a short.
	 */
	public static void write(char c, ByteWriter bw) {
		bw.writeByte(6);
		bw.writeShort(c);
	}
}
