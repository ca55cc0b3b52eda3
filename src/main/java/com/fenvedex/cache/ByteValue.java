package com.fenvedex.cache;

/**
 * The <code>ByteValue</code> class represents an embedded number that 
 * is maintained for efficient memory and storage management in order to 
 * support small integer primitive values.
 */
public final class ByteValue extends IntegerValue {

	/**
	 * The zero base value (8-bit).
	 */
	public static final ByteValue zero = new ByteValue(0);

	/**
	 * The object value of the zero value.
	 */
	public static final Object nullValue = ByteValue.zero.toObject();

	/**
	 * Creates an 8-bit value object.
	 * 
	 * @param val the <code>byte</code> value
	 */
	public ByteValue(int val) {
		super(val);
	}

	/**
	 * Gets an 8-bit value object.
	 * 
	 * @param val the <code>byte</code> value
	 * @return the value object
	 */
	public static ByteValue valueOf(int val) {
		// Zero is shared; every other value gets a new instance.
		return val == 0 ? zero : new ByteValue(val);
	}

	/**
	 * @see com.fenvedex.cache.Value#getTypeOrder()
	 */
	@Override
	public final int getTypeOrder() {
		return -4;
	}

	/**
	 * Returns the byte object stored.
	 * 
	 * @return the <code>Byte</code> or <code>null</code>
	 * if the value exceeds 127
	 */
	@Override
	public Object toObject() {
		// Values above 127 do not fit a signed byte, so toObject returns null and toWidenedObject
		// returns an Integer, e.g. 200.
		return value > 0x7f ? null : toByteObject(value);
	}
	
	/**
	 * Converts a long to a byte.
	 * 
	 * @param val the long value
	 * @return the byte obeject
	 */
	public static Object toByteObject(long val) {
		// The cast keeps only the low 8 bits, e.g. 200 becomes -56.
		return (byte) val;
	}

	/**
	 * @see com.fenvedex.cache.Value#toWidenedObject()
	 */
	@Override
	public Object toWidenedObject() {
		return value > 0x7f ? (int) value : toObject();
	}

	/**
	 * @see com.fenvedex.cache.Value#writeTo(com.fenvedex.cache.ByteWriter)
	 */
	@Override
	public void writeTo(ByteWriter bw) {
		writeIntValue(intValue(), bw);
	}

	/**
	 * Writes an 32-bit integer value.
	 * 
	 * @param val the integer value
	 * @param bw a writer supplied by the caller
	 */
	public static void writeIntValue(int val, ByteWriter bw) {
		// Zero is written as tag 3 alone; any other value as tag 4 plus its low 8 bits, e.g. 300
		// writes 4 then 44.
		if (val == 0) {
			bw.writeByte(3);
		} else {
			bw.writeByte(4);
			bw.writeByte(val);
		}
	}
}
