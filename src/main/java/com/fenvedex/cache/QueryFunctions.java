/*
 * Evaluates the named query functions for a QueryUnit whose data is the function name and whose
 * args are its operand units, and reports each name's fixed Java result type. call first handles
 * the functions that need their operands unevaluated, lazily evaluated or null-tolerant: the
 * CURRENT_* functions, the Register-based INDEX/KEY/ENTRY, COALESCE, NULLIF, TYPE, CONCAT, SIZE,
 * INSTANCEOF and .isEmpty. Every other name falls through to a second switch, which evaluates all
 * arguments first and answers null as soon as one is null, except for .equals. typeOf mirrors
 * call's names for typing, and isKnown checks a name against NAMES.
 */
package com.fenvedex.cache;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The functions of the query languages: JPQL functions (upper-case names) and the JDOQL methods
 * (names starting with '.', the target first among the arguments).
 */
final class QueryFunctions {

	/**
	 * Each name is padded by single spaces on both sides so isKnown matches whole names only:
	 * "TRIM" finds " TRIM ", while "RIM" or "trim" finds nothing.
	 */
	static final String NAMES = " ABS SQRT MOD SIZE LENGTH LOCATE LOWER UPPER CONCAT SUBSTRING TRIM INDEX KEY VALUE ENTRY"
			+ " COALESCE NULLIF CURRENT_DATE CURRENT_TIME CURRENT_TIMESTAMP TYPE .startsWith .endsWith .contains"
			+ " .containsKey .containsValue .isEmpty .size .get .toLowerCase .toUpperCase .indexOf .substring .length"
			+ " .matches .trim .equals .charAt JDOHelper.getObjectId ";

	static boolean isKnown(String name) {
		return NAMES.contains(" " + name + " ");
	}

	static Object call(QueryUnit u) {
		String name = (String) u.data;
		QueryUnit[] a = u.args;
		switch (name) {
		case "CURRENT_DATE":
			return java.sql.Date.valueOf(java.time.LocalDate.now());
		case "CURRENT_TIME":
			return java.sql.Time.valueOf(java.time.LocalTime.now());
		case "CURRENT_TIMESTAMP":
			return new java.sql.Timestamp(System.currentTimeMillis());
		case "INDEX":
			// INDEX, KEY and ENTRY read the bound Register directly instead of evaluating it, so
			// their argument must be a Register.
			return ((Register) a[0]).index;
		case "KEY":
			return ((Register) a[0]).key;
		case "VALUE":
			return a[0].eval();
		case "ENTRY": {
			Register r = (Register) a[0];
			return new AbstractMap.SimpleImmutableEntry<Object, Object>(r.key, r.value);
		}
		case "COALESCE":
			// Arguments are evaluated left to right, stopping at the first non-null value; if none
			// is non-null, or there are no arguments, the answer is null.
			for (QueryUnit arg : a) {
				Object v = arg.eval();
				if (v != null)
					return v;
			}
			return null;
		case "NULLIF": {
			Object x = a[0].eval();
			// NULLIF(x, y) answers null when QueryUnit.equal treats the two as equal, else x.
			return QueryUnit.equal(x, a[1].eval()) ? null : x;
		}
		case "TYPE": {
			Object v = a[0].eval();
			return v == null ? null : v.getClass();
		}
		case "CONCAT": {
			StringBuilder sb = new StringBuilder();
			for (QueryUnit arg : a) {
				Object v = arg.eval();
				// Any null part makes the whole concatenation null: CONCAT('a', null) is null, not
				// "anull".
				if (v == null)
					return null;
				sb.append(v);
			}
			return sb.toString();
		}
		case "SIZE": {
			Object c = a[0].eval();
			// A null collection counts as size 0 here, unlike the later functions, which turn a
			// null argument into null.
			return c == null ? 0 : QueryUnit.size(c);
		}
		case "INSTANCEOF":
			return ((Class) a[1].data).isInstance(a[0].eval());
		case ".isEmpty": {
			Object c = a[0].eval();
			// .isEmpty is true for null as well as for size 0.
			return c == null || QueryUnit.size(c) == 0;
		}
		// Names not handled above fall out of this switch into the eager evaluation below.
		default:
		}
		Object[] v = new Object[a.length];
		for (int i = 0; i < a.length; i++) {
			v[i] = a[i].eval();
			// Only .equals receives null operands, so it can compare with null; for any other
			// function a null argument makes the result null.
			if (v[i] == null && !name.equals(".equals"))
				return null;
		}
		switch (name) {
		case "ABS": {
			Number n = (Number) v[0];
			// The rank from QueryUnit.rank picks the arithmetic, so the result keeps the operand's
			// kind: 0 int, 1 long, 2 BigInteger, 3 float, 4 double, anything else BigDecimal.
			switch (QueryUnit.rank(n)) {
			case 0:
				return Math.abs(n.intValue());
			case 1:
				return Math.abs(n.longValue());
			case 2:
				return ((BigInteger) n).abs();
			case 3:
				return Math.abs(n.floatValue());
			case 4:
				return Math.abs(n.doubleValue());
			default:
				return ((BigDecimal) n).abs();
			}
		}
		case "SQRT":
			return Math.sqrt(((Number) v[0]).doubleValue());
		case "MOD":
			return QueryUnit.arithmetic('%', v[0], v[1]);
		case "LENGTH":
		case ".length":
			return v[0].toString().length();
		case "LOCATE": {
			// LOCATE is 1-based both ways: LOCATE('b', 'abcb', 3) searches from index 2, indexOf
			// finds 3, and the answer is 4; not found gives -1 + 1 = 0.
			int from = v.length > 2 ? ((Number) v[2]).intValue() - 1 : 0;
			return v[1].toString().indexOf(v[0].toString(), Math.max(from, 0)) + 1;
		}
		case "LOWER":
		case ".toLowerCase":
			return v[0].toString().toLowerCase();
		case "UPPER":
		case ".toUpperCase":
			return v[0].toString().toUpperCase();
		case "SUBSTRING": {
			String s = v[0].toString();
			// JPQL SUBSTRING is 1-based and clamped: SUBSTRING('hello', 2, 3) gives start 1 and
			// end min(4, 5) = 4, so "ell"; a start past the end gives "".
			int start = Math.max(((Number) v[1]).intValue() - 1, 0);
			int end = v.length > 2 ? Math.min(start + ((Number) v[2]).intValue(), s.length()) : s.length();
			return start >= end ? "" : s.substring(start, end);
		}
		case ".substring": {
			String s = v[0].toString();
			// The JDOQL method keeps String.substring's 0-based indexes without clamping, so
			// indexes out of range throw.
			return v.length > 2 ? s.substring(((Number) v[1]).intValue(), ((Number) v[2]).intValue())
					: s.substring(((Number) v[1]).intValue());
		}
		case "TRIM": {
			String spec = (String) v[0], s = v[1].toString();
			// The optional trim character is the first char of the third argument; without a third
			// argument, spaces are trimmed.
			char c = v.length > 2 ? v[2].toString().charAt(0) : ' ';
			int start = 0, end = s.length();
			// TRAILING skips this leading loop and LEADING skips the trailing one, so any other
			// spec trims both ends; e.g. LEADING with 'x' on "xxaxx" gives "axx".
			if (!"TRAILING".equals(spec))
				while (start < end && s.charAt(start) == c)
					start++;
			if (!"LEADING".equals(spec))
				while (end > start && s.charAt(end - 1) == c)
					end--;
			return s.substring(start, end);
		}
		case ".trim":
			return v[0].toString().trim();
		case ".startsWith":
			return v[0].toString().startsWith(v[1].toString());
		case ".endsWith":
			return v[0].toString().endsWith(v[1].toString());
		case ".indexOf":
			return v[0].toString().indexOf(v[1].toString(), v.length > 2 ? ((Number) v[2]).intValue() : 0);
		case ".matches":
			return v[0].toString().matches(v[1].toString());
		case ".charAt":
			return v[0].toString().charAt(((Number) v[1]).intValue());
		case ".equals":
			return QueryUnit.equal(v[0], v[1]);
		case ".contains":
			// On a String, .contains is a substring test; otherwise the value is iterated and each
			// element is compared with QueryUnit.equal.
			if (v[0] instanceof String)
				return ((String) v[0]).contains(v[1].toString());
			for (Object item : QueryUnit.iterate(v[0]))
				if (QueryUnit.equal(item, v[1]))
					return true;
			return false;
		case ".containsKey":
			// Keys are compared one by one with QueryUnit.equal, so matching follows the query's
			// equality rules, not the map's own lookup.
			for (Object key : ((Map) v[0]).keySet())
				if (QueryUnit.equal(key, v[1]))
					return true;
			return false;
		case ".containsValue":
			for (Object item : ((Map) v[0]).values())
				if (QueryUnit.equal(item, v[1]))
					return true;
			return false;
		case ".size":
			return QueryUnit.size(v[0]);
		case "JDOHelper.getObjectId":
			return javax.jdo.JDOHelper.getObjectId(v[0]);
		case ".get":
			// .get indexes a Map by key and a List by int position; anything else is cast to an
			// Object array and indexed.
			if (v[0] instanceof Map)
				return ((Map) v[0]).get(v[1]);
			if (v[0] instanceof List)
				return ((List) v[0]).get(((Number) v[1]).intValue());
			return ((Object[]) v[0])[((Number) v[1]).intValue()];
		default:
			throw Messages.QUERY_INVALID.create("unknown function " + name, u.text);
		}
	}

	/** The Java type a function answers, where it is fixed. */
	static Class typeOf(String name, Class argType) {
		switch (name) {
		case "ABS":
			return argType;
		case "SQRT":
			return Double.class;
		case "MOD":
		case "SIZE":
		case "LENGTH":
		case "LOCATE":
		case "INDEX":
		case ".size":
		case ".length":
		case ".indexOf":
			return Integer.class;
		case "LOWER":
		case "UPPER":
		case "CONCAT":
		case "SUBSTRING":
		case "TRIM":
		case ".toLowerCase":
		case ".toUpperCase":
		case ".substring":
		case ".trim":
			return String.class;
		case "CURRENT_DATE":
			return java.sql.Date.class;
		case "CURRENT_TIME":
			return java.sql.Time.class;
		case "CURRENT_TIMESTAMP":
			return java.sql.Timestamp.class;
		case "TYPE":
			return Class.class;
		case ".startsWith":
		case ".endsWith":
		case ".contains":
		case ".containsKey":
		case ".containsValue":
		case ".isEmpty":
		case ".matches":
		case ".equals":
			return Boolean.class;
		default:
			// COALESCE and NULLIF take the argument type, as ABS does; other names, such as VALUE,
			// KEY or .get, have no fixed type and give null.
			return name.equals("COALESCE") || name.equals("NULLIF") ? argType : null;
		}
	}

	static boolean isCollection(Class c) {
		// True for collections, maps and arrays; a null type is not a collection.
		return c != null && (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c) || c.isArray());
	}
}
