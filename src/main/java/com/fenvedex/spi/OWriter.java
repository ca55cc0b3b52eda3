/*
 * Declares the abstract writer that turns object-model values into bytes on top of ByteWriter. It
 * has one method per primitive, big-number, string and date kind, plus element and map-key writers
 * that receive the value's OType along with it. setMemberFlags swaps in the hints of the member
 * about to be written and hands back the old ones, so a caller can put them back afterwards.
 */
package com.fenvedex.spi;

import com.fenvedex.cache.ByteWriter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Writes values of the object model to bytes.
 */
public abstract class OWriter extends ByteWriter {

	/**
	 * Sets the hints of the member being written and returns the previous hints.
	 */
	public abstract int setMemberFlags(int flags);

	public abstract void setUntrackable();

	public abstract boolean shouldValidate();

	public abstract void writeElement(OType type, Object value);

	public abstract void writeMapKeyElement(OType type, Object key);

	public abstract void writeBooleanValue(boolean val);

	public abstract void writeSByteValue(byte val);

	public abstract void writeCharValue(char val);

	public abstract void writeSInt16Value(short val);

	public abstract void writeSInt32Value(int val);

	public abstract void writeSInt64Value(long val);

	public abstract void writeFloatValue(float val);

	public abstract void writeDoubleValue(double val);

	public abstract void writeBigIntValue(BigInteger val);

	public abstract void writeDecimalValue(BigDecimal val);

	public abstract void writeStringValue(String val);

	public abstract void writeDate(Date val);

	public abstract void writeDate(Date val, boolean asDate, boolean asTime);
}
