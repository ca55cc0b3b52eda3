/*
 * Wraps a BigInteger, written as tag byte 12, a packed byte count, then the two's-complement
 * bytes.
 */
package com.fenvedex.cache;

import java.math.BigInteger;

/**
 * An arbitrary-precision integer.
 */
public final class BigIntValue extends Value {

	final BigInteger value;

	public BigIntValue(BigInteger value) {
		this.value = value;
	}

	@Override
	public int getTypeOrder() {
		return -18;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(encode(value), bw);
	}

	@Override
	public Object toObject() {
		return value;
	}

	@Override
	Number toNumber() {
		return value;
	}

	public static byte[] encode(BigInteger v) {
		// Minimal big-endian two's complement, so 255 takes two bytes, 0x00 0xFF, keeping the sign
		// bit clear.
		return v.toByteArray();
	}

	public static void write(byte[] encoded, ByteWriter bw) {
		bw.writeByte(12);
		bw.writePackedInt(encoded.length);
		bw.writeBytes(encoded);
	}
}
