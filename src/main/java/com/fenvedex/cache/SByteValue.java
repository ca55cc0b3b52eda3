/*
 * Holds an 8-bit signed integer as an IntegerValue, converts it back to a Java byte, and
 * serializes it as tag byte 5 plus the byte.
 */
package com.fenvedex.cache;

/**
 * An 8-bit signed value.
 */
public final class SByteValue extends IntegerValue {

	public SByteValue(byte value) {
		super(value);
	}

	@Override
	public int getTypeOrder() {
		return -5;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write((byte) value, bw);
	}

	@Override
	public Object toObject() {
		return (byte) value;
	}

	public static void write(byte b, ByteWriter bw) {
		bw.writeByte(5);
		bw.writeByte(b);
	}
}
