/*
 * Combines several values into one key that compares element by element, hashes and prints like
 * its array, and converts to an Object array.
 */
package com.fenvedex.cache;

import java.util.Arrays;

/**
 * A key made of several values.
 */
public final class CompositeKeyValue extends Value {

	final Value[] values;

	public CompositeKeyValue(Value[] values) {
		this.values = values;
	}

	public Value[] getValues() {
		return values;
	}

	@Override
	public int getTypeOrder() {
		return 2;
	}

	@Override
	protected int compareSame(Value other) {
		Value[] o = ((CompositeKeyValue) other).values;
		// Compares up to the shorter length; when that prefix is equal the shorter key orders
		// first, e.g. [1] before [1,2].
		for (int i = 0; i < values.length && i < o.length; i++) {
			int d = values[i].compareTo(o[i]);
			if (d != 0) {
				return d;
			}
		}
		return Integer.compare(values.length, o.length);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public void writeTo(ByteWriter bw) {
		// Tag byte 22 and the element count precede each element's own encoding.
		bw.writeByte(22);
		bw.writePackedInt(values.length);
		for (Value v : values) {
			v.writeTo(bw);
		}
	}

	@Override
	public Object toObject() {
		Object[] a = new Object[values.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = values[i].toObject();
		}
		return a;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
