/*
 * Represents null as a single shared Value with type order 0: any two compare equal, it counts as
 * empty, and it writes as one zero byte.
 */
package com.fenvedex.cache;

/**
 * The null value.
 */
public final class NullValue extends Value {

	public static final NullValue NULL = new NullValue();

	@Override
	public int getTypeOrder() {
		return 0;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(bw);
	}

	@Override
	public Object toObject() {
		return null;
	}

	@Override
	protected int compareSame(Value other) {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	public static void write(ByteWriter bw) {
		bw.writeByte(0);
	}
}
