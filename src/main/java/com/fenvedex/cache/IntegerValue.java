/*
 * A whole number held as a long, given out as a long, a Number, or a truncated int.
 */
package com.fenvedex.cache;

/**
 * A whole number value.
 */
public abstract class IntegerValue extends Value {

	protected final long value;

	protected IntegerValue(long value) {
		this.value = value;
	}

	public int intValue() {
		// The cast keeps only the low 32 bits, so 4294967297 gives 1.
		return (int) value;
	}

	@Override
	public long getLong() {
		return value;
	}

	@Override
	Number toNumber() {
		return value;
	}
}
