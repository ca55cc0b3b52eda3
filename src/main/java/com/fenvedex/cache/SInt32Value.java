/*
 * Holds a 32-bit signed integer as an IntegerValue, converts it back to a Java int, and serializes
 * it as tag byte 8 plus a compact int.
 */
package com.fenvedex.cache;

/**
 * A 32-bit signed value.
 */
public final class SInt32Value extends IntegerValue {

	public SInt32Value(int value) {
		super(value);
	}

	@Override
	public int getTypeOrder() {
		return -11;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write((int) value, bw);
	}

	@Override
	public Object toObject() {
		return (int) value;
	}

	public static void write(int v, ByteWriter bw) {
		bw.writeByte(8);
		bw.writeCompactInt(v);
	}
}
