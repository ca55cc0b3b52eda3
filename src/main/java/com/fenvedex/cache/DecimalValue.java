/*
 * Wraps a BigDecimal as a cache value. writeTo writes tag byte 13, then the scale as a compact
 * int, then the length and bytes of the unscaled value. readDecimal reads the scale, length and
 * bytes back in that order and does not read the tag.
 */
package com.fenvedex.cache;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An arbitrary-precision decimal number.
 */
public final class DecimalValue extends Value {

	final BigDecimal value;

	DecimalValue(BigDecimal value) {
		this.value = value;
	}

	public static Value valueOf(BigDecimal v) {
		return new DecimalValue(v);
	}

	static Value readDecimal(ByteReader r) {
		int scale = r.readCompactInt();
		// For example, 12.50 comes back from scale 2 and the bytes of the unscaled value 1250.
		return new DecimalValue(new BigDecimal(new BigInteger(r.readBytes(r.readPackedInt())), scale));
	}

	@Override
	public int getTypeOrder() {
		return -19;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		bw.writeByte(13);
		bw.writeCompactInt(value.scale());
		// toByteArray gives the minimal big-endian two's-complement bytes, which new
		// BigInteger(byte[]) decodes back with the sign.
		byte[] b = value.unscaledValue().toByteArray();
		bw.writePackedInt(b.length);
		bw.writeBytes(b);
	}

	@Override
	public Object toObject() {
		return value;
	}

	@Override
	Number toNumber() {
		return value;
	}
}
