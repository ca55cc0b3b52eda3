/*
 * Describes the built-in value types, each registered under a fixed negative id. writeStrictly
 * picks the OWriter call by the runtime class of a value. adjust turns a read value into the class
 * a caller asks for, returning the FAILED marker instead of throwing when no conversion applies.
 * registerAll creates every such type for a store.
 */
package com.fenvedex.cache;

import com.fenvedex.spi.OWriter;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

/**
 * A built-in value type (category 9) with a negative id: primitives, wrappers, String, big
 * numbers and dates. Values write themselves with their tag (see {@link Value}).
 */
public final class SystemType extends BaseType {

	/** Returned by adjust for a value that cannot be converted. */
	static final Object FAILED = new Object();

	/**
	 * Every instance is created with category 9, and the id goes straight into the inherited
	 * field.
	 */
	SystemType(ObjectStore store, Class sysType, int id) {
		super(store, sysType, 9);
		this.id = id;
	}

	@Override
	public boolean isInternal() {
		return true;
	}

	@Override
	public void writeStrictly(Object v, OWriter w) {
		if (v instanceof String) {
			w.writeStringValue((String) v);
		} else if (v instanceof Integer) {
			w.writeSInt32Value((Integer) v);
		} else if (v instanceof Long) {
			w.writeSInt64Value((Long) v);
		} else if (v instanceof Boolean) {
			w.writeBooleanValue((Boolean) v);
		} else if (v instanceof Double) {
			w.writeDoubleValue((Double) v);
		} else if (v instanceof Float) {
			w.writeFloatValue((Float) v);
		} else if (v instanceof Short) {
			w.writeSInt16Value((Short) v);
		} else if (v instanceof Byte) {
			w.writeSByteValue((Byte) v);
		} else if (v instanceof Character) {
			w.writeCharValue((Character) v);
		} else if (v instanceof BigInteger) {
			w.writeBigIntValue((BigInteger) v);
		} else if (v instanceof BigDecimal) {
			w.writeDecimalValue((BigDecimal) v);
		} else if (v instanceof java.sql.Date) {
			w.writeDate((Date) v, true, false);
		} else if (v instanceof java.sql.Time) {
			w.writeDate((Date) v, false, true);
		} else if (v instanceof Date) {
			w.writeDate((Date) v);
		} else if (v instanceof Calendar) {
			w.writeDate(((Calendar) v).getTime());
		} else {
			throw Messages.UNSUPPORTED_TYPE.create(v.getClass().getName());
		}
	}

	/**
	 * Converts a read value to a class: null gives the zero of a primitive, numbers convert
	 * between kinds, dates between date classes; FAILED when no conversion applies.
	 */
	static Object adjust(Object v, Class c) {
		// With no target, or Object as the target, any value fits and is returned unchanged.
		if (c == null || c == Object.class) {
			return v;
		}
		if (v == null) {
			// A one-element array of the primitive holds its default, so int gives 0 and boolean
			// gives false.
			return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0) : null;
		}
		// Boxed values never match a primitive class, so this check and all the branches below use
		// the wrapper.
		Class w = c.isPrimitive() ? wrapperOf(c) : c;
		if (w.isInstance(v)) {
			return v;
		}
		// A Character becomes its int code so the number branches can convert it; for example, 'A'
		// with a long target gives 65L.
		if (v instanceof Character && w != Character.class && w != String.class) {
			v = (int) (Character) v;
		}
		if (v instanceof Number) {
			Number n = (Number) v;
			// These use Java's narrowing conversions, so values can wrap or truncate: Long 300 to
			// Byte gives 44, and Double 2.9 to Integer gives 2.
			if (w == Integer.class) {
				return n.intValue();
			} else if (w == Long.class) {
				return n.longValue();
			} else if (w == Short.class) {
				return n.shortValue();
			} else if (w == Byte.class) {
				return n.byteValue();
			} else if (w == Double.class) {
				return n.doubleValue();
			} else if (w == Float.class) {
				return n.floatValue();
			} else if (w == Character.class) {
				return (char) n.intValue();
			} else if (w == BigInteger.class) {
				// Goes through the decimal form, whose toBigInteger drops any fraction.
				return NumberValues.toDecimal(n).toBigInteger();
			} else if (w == BigDecimal.class) {
				return NumberValues.toDecimal(n);
			}
		}
		// Boolean true becomes "true", and 7 becomes "7".
		if (w == String.class && (v instanceof Number || v instanceof Character || v instanceof Boolean)) {
			return v.toString();
		}
		// Copies into a new instance of the concrete class chosen for the target. Abstract or
		// interface results fall through to the date checks and then to FAILED.
		if (v instanceof java.util.Collection && java.util.Collection.class.isAssignableFrom(w)) {
			Class impl = ClassUtil.toImplClass(w);
			if (!TypeUtil.isAbstract(impl) && !impl.isInterface()) {
				java.util.Collection col = (java.util.Collection) TypeUtil.instantiateClass(impl);
				col.addAll((java.util.Collection) v);
				return col;
			}
		}
		// Each date target gets a new object at the same millisecond rather than the read one.
		if (v instanceof Date) {
			long t = ((Date) v).getTime();
			if (w == Date.class) {
				return new Date(t);
			} else if (w == java.sql.Date.class) {
				return new java.sql.Date(t);
			} else if (w == java.sql.Time.class) {
				return new java.sql.Time(t);
			} else if (w == java.sql.Timestamp.class) {
				return new java.sql.Timestamp(t);
			} else if (Calendar.class.isAssignableFrom(w)) {
				Calendar cal = Calendar.getInstance();
				cal.setTime((Date) v);
				return cal;
			}
		}
		return FAILED;
	}

	static Class wrapperOf(Class p) {
		return p == int.class ? Integer.class : p == long.class ? Long.class : p == boolean.class ? Boolean.class
				: p == double.class ? Double.class : p == float.class ? Float.class : p == short.class ? Short.class
				: p == byte.class ? Byte.class : p == char.class ? Character.class : Void.class;
	}

	/**
	 * Registers the built-in types of a store under their fixed ids.
	 */
	static void registerAll(ObjectStore store) {
		// Pairs of class and id, read two at a time below; the ids run from -2 to -25 in this
		// order.
		Object[] defs = { boolean.class, -2, Boolean.class, -3, byte.class, -4, Byte.class, -5, char.class, -6,
				Character.class, -7, short.class, -8, Short.class, -9, int.class, -10, Integer.class, -11, long.class,
				-12, Long.class, -13, float.class, -14, Float.class, -15, double.class, -16, Double.class, -17,
				BigInteger.class, -18, BigDecimal.class, -19, Date.class, -20, java.sql.Date.class, -21,
				java.sql.Time.class, -22, java.sql.Timestamp.class, -23, Calendar.class, -24, String.class, -25 };
		for (int i = 0; i < defs.length; i += 2) {
			store.addType(new SystemType(store, (Class) defs[i], (Integer) defs[i + 1]));
		}
		// Class objects are written as type ids (category 2, see ValueWriter)
		BaseType classType = new SystemType(store, Class.class, -42);
		// Changed before addType, so the type is registered already carrying category 2.
		classType.typeCode = 2;
		store.addType(classType);
	}
}
