package com.fenvedex.cache;

/**
 * A 64-bit signed value, also the key of objects with generated ids.
 */
public final class SimpleKey extends IntegerValue {

	public SimpleKey(long value) {
		super(value);
	}

	@Override
	public int getTypeOrder() {
		// -13 is the id of Long in SystemType.registerAll.
		return -13;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(value, bw);
	}

	@Override
	public Object toObject() {
		return value;
	}

	public static void write(long v, ByteWriter bw) {
		// The tag byte 9 comes before the compactly written long.
		bw.writeByte(9);
		bw.writeCompactLong(v);
	}
}
