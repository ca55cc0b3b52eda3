/*
 * Holds a 16-bit signed integer as an IntegerValue, converts it back to a Java short, and
 * serializes it as tag byte 7 plus a short.
 */
package com.fenvedex.cache;

/**
 * A 16-bit signed value.
 */
public final class SInt16Value extends IntegerValue {

	public SInt16Value(short value) {
		super(value);
	}

	@Override
	public int getTypeOrder() {
		return -9;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write((short) value, bw);
	}

	@Override
	public Object toObject() {
		return (short) value;
	}

	public static void write(short v, ByteWriter bw) {
		bw.writeByte(7);
		bw.writeShort(v);
	}
}
