/*
 * Holds a boolean, written as a single byte: 2 for true, 1 for false.
 */
package com.fenvedex.cache;

/**
 * A boolean value.
 */
public final class BooleanValue extends Value {

	static final BooleanValue FALSE = new BooleanValue(false), TRUE = new BooleanValue(true);

	final boolean value;

	BooleanValue(boolean value) {
		this.value = value;
	}

	public static BooleanValue of(boolean b) {
		// Returns one of the two shared instances, so no new object is made.
		return b ? TRUE : FALSE;
	}

	@Override
	public int getTypeOrder() {
		return -3;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(value, bw);
	}

	@Override
	public Object toObject() {
		return value;
	}

	public static void write(boolean b, ByteWriter bw) {
		bw.writeByte(b ? 2 : 1);
	}
}
