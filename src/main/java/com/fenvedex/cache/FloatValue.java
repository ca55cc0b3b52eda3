/*
 * Wraps a float. It is written as a tag byte followed by the IEEE 754 bits from floatToIntBits,
 * and is returned boxed both as an object and as a number.
 */
package com.fenvedex.cache;

/**
 * A 32-bit floating point value.
 */
public final class FloatValue extends Value {

	final float value;

	public FloatValue(float value) {
		this.value = value;
	}

	@Override
	public int getTypeOrder() {
		return -15;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(value, bw);
	}

	@Override
	public Object toObject() {
		return value;
	}

	@Override
	Number toNumber() {
		return value;
	}

	public static void write(float v, ByteWriter bw) {
		bw.writeByte(10);
		bw.writeInt(Float.floatToIntBits(v));
	}
}
