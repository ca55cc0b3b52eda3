/*
 * Compares boxed numbers of mixed classes by value: two integral ones as longs, integral or
 * floating ones as doubles, and anything else, such as BigInteger or BigDecimal, as BigDecimal.
 */
package com.fenvedex.cache;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Numeric comparison of numbers of any class.
 */
final class NumberValues {

	static boolean isIntegral(Number n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	static int compare(Number a, Number b) {
		if (isIntegral(a) && isIntegral(b)) {
			return Long.compare(a.longValue(), b.longValue());
		}
		if ((a instanceof Double || a instanceof Float || isIntegral(a))
				&& (b instanceof Double || b instanceof Float || isIntegral(b))) {
			return Double.compare(a.doubleValue(), b.doubleValue());
		}
		return toDecimal(a).compareTo(toDecimal(b));
	}

	static BigDecimal toDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		} else if (n instanceof BigInteger) {
			return new BigDecimal((BigInteger) n);
		} else if (isIntegral(n)) {
			return BigDecimal.valueOf(n.longValue());
		}
		return BigDecimal.valueOf(n.doubleValue());
	}

	/**
	 * A hash code that is equal for numerically equal numbers.
	 */
	static int hash(Number n) {
		double d = n.doubleValue();
		// Whole-valued doubles hash as a long, so 3, 3L and 3.0 all give Long.hashCode(3), while
		// 2.5 uses Double.hashCode.
		return d == (long) d ? Long.hashCode((long) d) : Double.hashCode(d);
	}
}
