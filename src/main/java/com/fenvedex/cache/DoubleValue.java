/*
 * Holds a double as a cache value, which is written as tag byte 11 followed by its IEEE bits as a
 * long.
 */
package com.fenvedex.cache;

/**
 * A 64-bit floating point value.
 */
public final class DoubleValue extends Value {

	final double value;

	public DoubleValue(double value) {
		this.value = value;
	}

	@Override
	public int getTypeOrder() {
		return -17;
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

	public static void write(double v, ByteWriter bw) {
		bw.writeByte(11);
		// doubleToLongBits maps every NaN to one bit pattern, so all NaNs are written with the
		// same bytes.
		bw.writeLong(Double.doubleToLongBits(v));
	}
}
