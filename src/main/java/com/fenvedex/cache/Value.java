package com.fenvedex.cache;

/**
 * A value in its stored form: a key in a B-tree, a field value or a query operand. Values of
 * different kinds are ordered by their type order, numbers by their numeric value.
 * <p>
 * Stored form: a tag byte, then the content. Tags: 0 null, 1 false, 2 true, 3 and 4 small int
 * (ByteValue), 5 byte, 6 char, 7 short, 8 int, 9 long, 10 float, 11 double, 12 big integer,
 * 13 decimal, 14 string, 15 date, 16 time, 17 timestamp, 18 date-time, 19 enum by name, 20 enum
 * by ordinal, 22 composite key, 100 object reference, 102 type id.
 */
public abstract class Value implements Comparable {

	/**
	 * Returns the type order: the id of the value's built-in type (negative), 0 for null, and
	 * positive orders for references and composite keys.
	 */
	public abstract int getTypeOrder();

	public abstract void writeTo(ByteWriter bw);

	/**
	 * Returns the value as a Java object; a value with no Java form returns itself.
	 */
	public Object toObject() {
		return this;
	}

	/**
	 * Compares with a value of the same kind.
	 */
	protected int compareSame(Value other) {
		// This is used only when type orders are equal, and both toObject results must be mutually
		// Comparable.
		return ((Comparable) toObject()).compareTo(other.toObject());
	}

	public int getByteSize() {
		// The size is measured by writing the stored form; 16 is only the starting capacity.
		ByteWriter w = new ByteWriter(16);
		writeTo(w);
		return w.getPosition();
	}

	public Object toWidenedObject() {
		return toObject();
	}

	public long getLong() {
		Object o = toObject();
		// A Character counts by its code, and any other non-Number throws ClassCastException.
		return o instanceof Character ? (Character) o : ((Number) o).longValue();
	}

	public int getInt() {
		// The narrowing cast keeps the low 32 bits, so a long of 4294967297 gives 1.
		return (int) getLong();
	}

	/**
	 * Tells whether the value is empty (a key that is not assigned yet).
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Returns the value as a number for numeric comparison, or null.
	 */
	Number toNumber() {
		return null;
	}

	@Override
	public int compareTo(Object o) {
		Value other = (Value) o;
		// Numbers of any kind compare numerically first, so an int 1 and a long 1 compare equal
		// despite different type orders.
		Number a = toNumber(), b = other.toNumber();
		if (a != null && b != null) {
			return NumberValues.compare(a, b);
		}
		int d = Integer.compare(getTypeOrder(), other.getTypeOrder());
		return d != 0 ? d : compareSame(other);
	}

	@Override
	public boolean equals(Object o) {
		// Equality follows compareTo. hashCode therefore hashes every number through
		// NumberValues.hash, so that numerically equal values hash alike.
		return o instanceof Value && compareTo(o) == 0;
	}

	@Override
	public int hashCode() {
		Number n = toNumber();
		if (n != null) {
			return NumberValues.hash(n);
		}
		Object o = toObject();
		return o != null ? o.hashCode() : 0;
	}

	public ExplainNode getExplainNode() {
		return new ExplainNode("Value", toString());
	}

	@Override
	public String toString() {
		return String.valueOf(toObject());
	}

	/**
	 * Reads a value in its stored form. Returns null for a tag that is not a plain value.
	 */
	public static Value read(ByteReader r) {
		int tag = r.readByte();
		switch (tag) {
		case 0:
			return NullValue.NULL;
		case 1:
		case 2:
			return BooleanValue.of(tag == 2);
		case 3:
			// Tag 3 has no content and stands for zero.
			return ByteValue.zero;
		case 4:
			return ByteValue.valueOf(r.readByte());
		case 5:
			return new SByteValue((byte) r.readByte());
		case 6:
			return new CharValue((char) r.readShort());
		case 7:
			return new SInt16Value((short) r.readShort());
		case 8:
			// int and long use the compact encoding, while float and double store their
			// fixed-width bit patterns.
			return new SInt32Value(r.readCompactInt());
		case 9:
			return new SimpleKey(r.readCompactLong());
		case 10:
			return new FloatValue(Float.intBitsToFloat(r.readInt()));
		case 11:
			return new DoubleValue(Double.longBitsToDouble(r.readLong()));
		case 12:
			// These are length-prefixed two's complement bytes, as BigInteger(byte[]) expects.
			return new BigIntValue(new java.math.BigInteger(r.readBytes(r.readPackedInt())));
		case 13:
			return DecimalValue.readDecimal(r);
		case 14:
			return new StringValue(r.readBytes(r.readPackedInt()));
		case 15:
		case 16:
		case 17:
		case 18:
			return DateValue.read(tag, r);
		case 19:
			return new EnumNameValue(r.readCompactInt(), r.readString());
		case 20:
			return new EnumOrdinalValue(r.readCompactInt(), r.readCompactInt());
		case 22:
			Value[] parts = new Value[r.readPackedInt()];
			for (int i = 0; i < parts.length; i++) {
				// Parts are read recursively, and a part with an unknown tag becomes a null entry.
				parts[i] = read(r);
			}
			return new CompositeKeyValue(parts);
		case 100:
			int typeId = r.readCompactInt();
			// The referenced object's key follows the type id as a nested value.
			return new ObjectRef(typeId, read(r));
		case 102:
			return TypeIdValue.valueOf(r.readCompactInt());
		default:
			// This returns null rather than throwing, so callers that handle their own tags can
			// try this as a fallback.
			return null;
		}
	}

	/**
	 * Returns the value of a Java object: null, a built-in value or a composite of values.
	 */
	public static Value of(Object o) {
		if (o == null) {
			return NullValue.NULL;
		} else if (o instanceof Value) {
			return (Value) o;
		} else if (o instanceof Boolean) {
			return BooleanValue.of((Boolean) o);
		} else if (o instanceof Byte) {
			return new SByteValue((Byte) o);
		} else if (o instanceof Character) {
			return new CharValue((Character) o);
		} else if (o instanceof Short) {
			return new SInt16Value((Short) o);
		} else if (o instanceof Integer) {
			return new SInt32Value((Integer) o);
		} else if (o instanceof Long) {
			return new SimpleKey((Long) o);
		} else if (o instanceof Float) {
			return new FloatValue((Float) o);
		} else if (o instanceof Double) {
			return new DoubleValue((Double) o);
		} else if (o instanceof java.math.BigInteger) {
			return new BigIntValue((java.math.BigInteger) o);
		} else if (o instanceof java.math.BigDecimal) {
			return DecimalValue.valueOf((java.math.BigDecimal) o);
		} else if (o instanceof String) {
			return StringValue.of((String) o);
		} else if (o instanceof java.util.Date) {
			return DateValue.of((java.util.Date) o);
		} else if (o instanceof java.util.Calendar) {
			// Only the Calendar's instant is kept, not its time zone.
			return DateValue.of(((java.util.Calendar) o).getTime());
		} else if (o instanceof Object[]) {
			// Nested Object arrays become nested composites, while primitive arrays are not
			// Object[] and reach the throw below.
			Object[] a = (Object[]) o;
			Value[] parts = new Value[a.length];
			for (int i = 0; i < a.length; i++) {
				parts[i] = of(a[i]);
			}
			return new CompositeKeyValue(parts);
		}
		throw Messages.UNSUPPORTED_TYPE.create(o.getClass().getName());
	}
}
