/*
 * Evaluates one node of a query expression tree against the values the variable registers
 * currently hold. Each unit carries an operator code, its argument units and operator data, and
 * eval recurses through the arguments. Null stands for unknown, so comparisons, logical operators,
 * LIKE, IN and arithmetic pass null upward instead of failing. Paths that must have a value throw
 * the shared NO_VALUE sentinel, and eval turns it into false on units marked noValueFalse. The
 * static helpers hold the value rules every operator shares: cross-type comparison and equality,
 * numeric promotion for arithmetic, and conversion for casts and constructor calls.
 */
package com.fenvedex.cache;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A compiled expression, evaluated on the current row (the values its registers hold). Values are
 * Java objects; a comparison or logical operation with an unknown (null) operand answers null,
 * as JPQL's three-valued logic says (JDOQL's == and != compare nulls as Java does).
 */
public class QueryUnit implements CacheListener {

	/**
	 * Operator codes for op. VAR units are Registers, which override eval, and QUANT is read only
	 * by compareOp as the right side of a comparison.
	 */
	static final int LIT = 0, PARAM = 1, VAR = 2, GET = 3, AND = 4, OR = 5, NOT = 6, CMP = 7, BETWEEN = 8, LIKE = 9,
			IN = 10, IS_NULL = 11, IS_EMPTY = 12, MEMBER = 13, EXISTS = 14, ARITH = 15, NEG = 16, FUNC = 17, CAST = 18,
			CASE = 19, SUBQ = 20, NEW = 21, AGG = 22, TUPLE = 23, QUANT = 24, TREAT = 25;
	/** Thrown by a path that has no value (JDOQL navigation through null, a failed TREAT). */
	static final RuntimeException NO_VALUE = new RuntimeException("no value", null, false, false) {
	};

	final int op;
	/**
	 * Operand units, in the order each operator reads them, e.g. value, low, high for BETWEEN.
	 */
	final QueryUnit[] args;
	/** The literal, parameter value, member or function name, operator, class or sub plan. */
	Object data;
	/** NOT for predicates, Java null semantics for comparisons, a subject for CASE. */
	boolean flag;
	/** The static Java type, where known. */
	Class type;
	/** A path without a value throws NO_VALUE; a predicate that meets NO_VALUE is false. */
	boolean noValueThrows, noValueFalse;
	/** The text of the expression in the query. */
	String text;
	/** The value computed by notifyChange for the current row. */
	Object cached;
	/**
	 * Single-entry cache for GET: the owner class seen last and its resolved field, so rows of one
	 * class look the field up only once.
	 */
	Class lastClass;
	Field lastField;
	/**
	 * Compiled LIKE pattern and the pattern-plus-escape key it was built from, reused while the
	 * key stays the same.
	 */
	Pattern pattern;
	String patternText;

	QueryUnit(int op, Object data, QueryUnit... args) {
		this.op = op;
		this.data = data;
		this.args = args;
	}

	/**
	 * Only Boolean.TRUE passes, so an unknown (null) result rejects the row just as false does.
	 */
	public boolean isTrue() {
		return Boolean.TRUE.equals(eval());
	}

	/** The listener that evaluates this unit once per row (for aggregates). */
	public CacheListener getListener() {
		return this;
	}

	/**
	 * The value passed in is ignored; the unit re-evaluates its own expression from the registers
	 * and keeps the result in cached.
	 */
	@Override
	public void notifyChange(Object value) {
		cached = eval();
	}

	/**
	 * Drops the cached row value through the whole subtree; the compiled pattern and the field
	 * cache are kept.
	 */
	public void close() {
		cached = null;
		for (QueryUnit arg : args)
			arg.close();
	}

	@Override
	public String toString() {
		return text != null ? text : String.valueOf(data);
	}

	/**
	 * NO_VALUE is one shared instance without a stack trace, so it is caught by identity, and any
	 * other runtime exception still propagates. Units without noValueFalse skip the try block and
	 * let NO_VALUE rise to an enclosing predicate.
	 */
	Object eval() {
		if (!noValueFalse)
			return evaluate();
		try {
			return evaluate();
		} catch (RuntimeException e) {
			if (e != NO_VALUE)
				throw e;
			return false;
		}
	}

	Object evaluate() {
		switch (op) {
		case LIT:
		case PARAM:
			return data;
		// A null owner gives a null result, unless the path must have a value; then navigation
		// through null aborts with NO_VALUE.
		case GET: {
			Object owner = args[0].eval();
			if (owner == null && noValueThrows)
				throw NO_VALUE;
			return getMember(owner, (String) data);
		}
		// Null passes unchanged; a value of another class becomes NO_VALUE or null, as
		// noValueThrows says.
		case TREAT: {
			Object v = args[0].eval();
			if (v == null || ((Class) data).isInstance(v))
				return v;
			if (noValueThrows)
				throw NO_VALUE;
			return null;
		}
		// Three-valued AND: a false on either side wins even when the other side is unknown;
		// otherwise an unknown side makes the result unknown. E.g. null AND false gives false,
		// null AND true gives null. The second operand is evaluated unless the first is false.
		case AND: {
			Object a = args[0].eval();
			if (Boolean.FALSE.equals(a))
				return false;
			Object b = args[1].eval();
			if (Boolean.FALSE.equals(b))
				return false;
			return a == null || b == null ? null : Boolean.TRUE;
		}
		// Mirror of AND: a true on either side wins, so null OR true gives true and null OR false
		// gives null.
		case OR: {
			Object a = args[0].eval();
			if (Boolean.TRUE.equals(a))
				return true;
			Object b = args[1].eval();
			if (Boolean.TRUE.equals(b))
				return true;
			return a == null || b == null ? null : Boolean.FALSE;
		}
		case NOT:
			return not(args[0].eval());
		case CMP:
			return compareOp((String) data, args[0].eval(), args[1], flag);
		// Both bounds are inclusive; a null or incomparable operand makes the result unknown, and
		// flag (NOT BETWEEN) negates only a known result.
		case BETWEEN: {
			Object v = args[0].eval(), lo = args[1].eval(), hi = args[2].eval();
			Integer c1 = compare(v, lo), c2 = compare(v, hi);
			Boolean r = c1 == null || c2 == null ? null : c1 >= 0 && c2 <= 0;
			return flag ? not(r) : r;
		}
		case LIKE:
			return like();
		case IN:
			return in();
		case IS_NULL:
			// Never unknown: flag turns IS NULL into IS NOT NULL.
			return (args[0].eval() == null) != flag;
		case IS_EMPTY: {
			// A null collection counts as empty; size measures a String by its length and counts a
			// non-container value as 1.
			Object c = args[0].eval();
			return (c == null || size(c) == 0) != flag;
		}
		case MEMBER: {
			// Scans every element without stopping early; with a null collection nothing is found,
			// so MEMBER OF gives false and NOT MEMBER OF true.
			Object e = args[0].eval(), c = args[1].eval();
			boolean found = false;
			for (Object item : iterate(c))
				found |= equal(e, item);
			return found != flag;
		}
		case EXISTS:
			// True when the sub plan yields any value, inverted by flag for NOT EXISTS.
			return !((QueryPlan) args[0].data).values(true).isEmpty() != flag;
		case ARITH:
			return arithmetic(((String) data).charAt(0), args[0].eval(), args[1].eval());
		// Negation is 0 minus the value, so the result keeps the value's numeric type: 2.5 gives
		// -2.5 as a double, 7L gives -7 as a long.
		case NEG: {
			Object v = args[0].eval();
			return v == null ? null : arithmetic('-', 0, v);
		}
		case FUNC:
			return QueryFunctions.call(this);
		// Only UserException from cast is caught here; other failures propagate.
		case CAST:
			try {
				return cast((Class) data, args[0].eval());
			} catch (UserException e) {
				if (flag) // a JDOQL cast that fails makes no value
					return null;
				throw e;
			}
		case CASE:
			return caseOf();
		// A scalar subquery gives its first value, or null when it yields none.
		case SUBQ: {
			List<Object> values = ((QueryPlan) data).values(true);
			return values.isEmpty() ? null : values.get(0);
		}
		case NEW:
			return construct();
		// A new array is built on each call, so each row gets its own; construct reads its
		// argument values as such an Object[].
		case TUPLE: {
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++)
				values[i] = args[i].eval();
			return values;
		}
		default:
			throw new IllegalStateException("Query unit " + op);
		}
	}

	/**
	 * Null stays unknown; a non-null operand must be a Boolean or the cast fails.
	 */
	static Boolean not(Object v) {
		return v == null ? null : !(Boolean) v;
	}

	Object like() {
		Object v = args[0].eval(), p = args[1].eval();
		if (v == null || p == null)
			return null;
		String ps = p.toString();
		Object escape = args.length > 2 ? args[2].eval() : null;
		// The cache key joins pattern text and escape with a NUL character, so changing either one
		// rebuilds the pattern.
		String key = ps + '\0' + escape;
		if (!key.equals(patternText)) {
			// Only the escape's first character counts; 0 means there is no escape.
			char esc = escape == null ? 0 : escape.toString().charAt(0);
			StringBuilder re = new StringBuilder();
			// Translates LIKE into a regex: % becomes .*, _ becomes . and every other or escaped
			// character is quoted as a literal. E.g. ab_% becomes quoted a, quoted b, then . and
			// .*; with escape ! the text !% is a literal %. An escape at the very end has nothing
			// to escape and falls to the ordinary rules.
			for (int i = 0; i < ps.length(); i++) {
				char c = ps.charAt(i);
				if (c == esc && esc != 0 && i + 1 < ps.length())
					re.append(Pattern.quote(String.valueOf(ps.charAt(++i))));
				else if (c == '%')
					re.append(".*");
				else if (c == '_')
					re.append('.');
				else
					re.append(Pattern.quote(String.valueOf(c)));
			}
			// DOTALL lets % and _ match line breaks too.
			pattern = Pattern.compile(re.toString(), Pattern.DOTALL);
			patternText = key;
		}
		// matches() needs the whole text to match, not a substring; a non-string value is matched
		// by its toString, and flag gives NOT LIKE.
		return pattern.matcher(v.toString()).matches() != flag;
	}

	/**
	 * A null left side is unknown. Each item is a subquery, a collection or Object[] value, or a
	 * single value, flattened into candidates.
	 */
	Object in() {
		Object v = args[0].eval();
		if (v == null)
			return null;
		boolean unknown = false;
		for (int i = 1; i < args.length; i++) {
			QueryUnit item = args[i];
			Object candidates = item.op == SUBQ ? ((QueryPlan) item.data).values(false) : item.eval();
			for (Object c : candidates instanceof Collection || candidates instanceof Object[] ? iterate(candidates)
					: Collections.singletonList(candidates)) {
				// A match returns at once; a null candidate only marks the result unknown in case
				// nothing matches. E.g. 3 IN (1, null) gives null, 3 IN (1, 3, null) gives true,
				// and 3 NOT IN (1, 2) gives true.
				if (c == null)
					unknown = true;
				else if (equal(v, c))
					return !flag;
			}
		}
		return unknown ? null : flag;
	}

	/**
	 * With flag set, args[0] is the subject of a simple CASE and is compared to each WHEN value by
	 * equal; otherwise each WHEN condition must be exactly TRUE. A WHEN unit with one argument is
	 * the ELSE branch, taken when reached; with no match and no ELSE the result is null.
	 */
	Object caseOf() {
		int i = 0;
		Object subject = null;
		if (flag)
			subject = args[i++].eval();
		for (; i < args.length; i++) {
			QueryUnit when = args[i];
			if (when.args.length == 1)
				return when.args[0].eval();
			Object c = when.args[0].eval();
			if (flag ? equal(subject, c) : Boolean.TRUE.equals(c))
				return when.args[1].eval();
		}
		return null;
	}

	/**
	 * construct answers null when no constructor fits, which becomes a query error naming the
	 * class.
	 */
	Object construct() {
		Object result = construct((Class) data, (Object[]) args[0].eval());
		if (result == null)
			throw Messages.QUERY_INVALID.create("no matching constructor of " + ((Class) data).getName(), text);
		return result;
	}

	/** Creates an object by a public constructor that takes the values, or answers null. */
	static Object construct(Class cls, Object[] values) {
		// Tries the public constructors in the order getConstructors lists them and calls the
		// first whose arity matches and whose every converted value fits the boxed parameter type;
		// null fits any non-primitive parameter. E.g. values (5L, "x") fit (int, String): 5L
		// converts to Integer 5, an instance of box(int).
		for (Constructor<?> c : cls.getConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			if (types.length != values.length)
				continue;
			Object[] converted = new Object[values.length];
			boolean match = true;
			// Stops at the first mismatch; converted is rebuilt for each candidate constructor.
			for (int i = 0; i < types.length && match; i++) {
				converted[i] = convert(values[i], types[i]);
				match = converted[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(converted[i]);
			}
			if (match) {
				try {
					return c.newInstance(converted);
				} catch (ReflectiveOperationException e) {
					// A chosen constructor that fails, including one that throws, is reported
					// rather than skipped for a later one.
					throw Messages.INSTANTIATION_FAILED.create(e, cls.getName());
				}
			}
		}
		return null;
	}

	// ---- member access ----

	Object getMember(Object owner, String name) {
		// Null owner gives null; GET has already thrown when the path must have a value.
		if (owner == null)
			return null;
		// A missing field is a query error; lastClass is set only after a successful lookup, so
		// the next row looks it up again.
		if (owner.getClass() != lastClass) {
			lastField = findField(owner.getClass(), name);
			if (lastField == null)
				throw Messages.QUERY_INVALID.create("field " + name + " is not found in " + owner.getClass().getName(), text);
			lastClass = owner.getClass();
		}
		try {
			return lastField.get(owner);
		} catch (IllegalAccessException e) {
			throw Messages.FATAL_ERROR.create(e, e);
		}
	}

	/**
	 * Walks from the class up through its superclasses, so a field in a subclass hides a
	 * same-named one above it; null when no class declares it. setAccessible lets private fields
	 * be read.
	 */
	static Field findField(Class cls, String name) {
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		return null;
	}

	// ---- value rules ----

	/** Iterates a collection, a map's values, an array or a single value. */
	static Iterable<Object> iterate(Object c) {
		// Null iterates as empty; a Map yields its values, not keys; arrays, primitive ones
		// included, are copied into a list by reflection; anything else is a one-element list.
		if (c == null)
			return Collections.emptyList();
		if (c instanceof Collection)
			return (Collection<Object>) c;
		if (c instanceof Map)
			return ((Map<Object, Object>) c).values();
		if (c.getClass().isArray()) {
			int n = Array.getLength(c);
			List<Object> list = new ArrayList<Object>(n);
			for (int i = 0; i < n; i++)
				list.add(Array.get(c, i));
			return list;
		}
		return Collections.singletonList(c);
	}

	/**
	 * Callers pass a non-null value; a Map counts entries, a String its characters, and any other
	 * non-array value counts as 1.
	 */
	static int size(Object c) {
		if (c instanceof Collection)
			return ((Collection) c).size();
		if (c instanceof Map)
			return ((Map) c).size();
		if (c instanceof String)
			return ((String) c).length();
		return c.getClass().isArray() ? Array.getLength(c) : 1;
	}

	/** Compares two values; null when either is null or they cannot be compared. */
	static Integer compare(Object a, Object b) {
		// Rules are tried in order and the first that applies decides; null means not comparable,
		// which callers treat as unknown.
		if (a == null || b == null)
			return null;
		if (a instanceof Number && b instanceof Number)
			return NumberValues.compare((Number) a, (Number) b);
		// A Character meeting a Number is compared by its code: 'A' and 65 compare as 65 to 65,
		// giving 0.
		if (a instanceof Character && b instanceof Number || a instanceof Number && b instanceof Character)
			return compare(a instanceof Character ? (Object) (int) (Character) a : a, b instanceof Character ? (Object) (int) (Character) b : b);
		// Mixed classes with a java.time side: LocalDate, LocalDateTime, LocalTime and Instant
		// become their java.sql counterparts and the comparison restarts; if neither side changed,
		// later rules apply.
		if ((a instanceof java.time.temporal.Temporal || b instanceof java.time.temporal.Temporal) && a.getClass() != b.getClass()) {
			Object x = legacy(a), y = legacy(b);
			if (x != a || y != b)
				return compare(x, y);
		}
		// Date and Calendar, in any mix, compare by epoch milliseconds.
		if (isTemporal(a) && isTemporal(b))
			return Long.compare(millis(a), millis(b));
		// A Character against a non-number compares as text, so 'a' and the String "a" give 0.
		if (a instanceof Character || b instanceof Character)
			return a.toString().compareTo(b.toString());
		// Enums compare with strings by constant name and with numbers by ordinal.
		if (a instanceof Enum && b instanceof String)
			return ((Enum) a).name().compareTo((String) b);
		if (a instanceof String && b instanceof Enum)
			return ((String) a).compareTo(((Enum) b).name());
		if (a instanceof Enum && b instanceof Number)
			return Integer.compare(((Enum) a).ordinal(), ((Number) b).intValue());
		// The Comparable case is tried in both directions so an instance of a subclass on either
		// side still compares; the second form negates to keep a on the left.
		if (a instanceof Comparable && a.getClass().isInstance(b))
			return ((Comparable) a).compareTo(b);
		if (b instanceof Comparable && b.getClass().isInstance(a))
			return -((Comparable) b).compareTo(a);
		return null;
	}

	/**
	 * Identity and equals first; failing those, values are equal when compare gives 0, so an enum
	 * equals its name string and a Character its one-letter String. Two Class objects never reach
	 * compare.
	 */
	static boolean equal(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a.equals(b))
			return true;
		if (a instanceof Class && b instanceof Class)
			return false;
		Integer c = compare(a, b);
		return c != null && c == 0;
	}

	/**
	 * Quantified form: data ALL, anything else ANY/SOME, over a subquery. A known result that
	 * differs from the quantifier decides at once: for ALL a false returns false, for ANY a true
	 * returns true. Otherwise any unknown gives null, else ALL gives true and ANY false, so over
	 * an empty subquery ALL is true and ANY false.
	 */
	static Object compareOp(String op, Object a, QueryUnit right, boolean javaNulls) {
		if (right.op == QUANT) {
			boolean all = "ALL".equals(right.data);
			boolean unknown = false;
			for (Object b : ((QueryPlan) right.args[0].data).values(false)) {
				// Each element comparison uses SQL null rules whatever javaNulls says.
				Object r = compareOp(op, a, b, false);
				if (r == null)
					unknown = true;
				else if ((Boolean) r != all)
					return !all;
			}
			return unknown ? null : all;
		}
		return compareOp(op, a, right.eval(), javaNulls);
	}

	/**
	 * Equality with a null side is unknown unless javaNulls (JDOQL) is set; then null = null is
	 * true and null <> 5 is true.
	 */
	static Object compareOp(String op, Object a, Object b, boolean javaNulls) {
		if (op.equals("=") || op.equals("<>")) {
			if ((a == null || b == null) && !javaNulls)
				return null;
			return equal(a, b) == op.equals("=");
		}
		// Ordering operators need a comparable pair; the default case stands for >=.
		Integer c = compare(a, b);
		if (c == null)
			return null;
		switch (op) {
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		case ">":
			return c > 0;
		default:
			return c >= 0;
		}
	}

	static boolean isTemporal(Object v) {
		return v instanceof Date || v instanceof Calendar;
	}

	/** A java.time date or time as the java.sql type of the same kind; other values as they are. */
	static Object legacy(Object v) {
		if (v instanceof java.time.LocalDate)
			return java.sql.Date.valueOf((java.time.LocalDate) v);
		if (v instanceof java.time.LocalDateTime)
			return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
		if (v instanceof java.time.LocalTime)
			return java.sql.Time.valueOf((java.time.LocalTime) v);
		return v instanceof java.time.Instant ? java.sql.Timestamp.from((java.time.Instant) v) : v;
	}

	/**
	 * Callers check isTemporal first; any other value fails the Calendar cast.
	 */
	static long millis(Object v) {
		return v instanceof Date ? ((Date) v).getTime() : ((Calendar) v).getTimeInMillis();
	}

	/** The numeric rank of a value: 0 int, 1 long, 2 BigInteger, 3 float, 4 double, 5 BigDecimal. */
	static int rank(Number n) {
		// Number types not listed, such as Short and Byte, rank 0 and are computed as int.
		return n instanceof BigDecimal ? 5 : n instanceof Double ? 4 : n instanceof Float ? 3 : n instanceof BigInteger ? 2
				: n instanceof Long ? 1 : 0;
	}

	/**
	 * Null in either operand gives null. + with a String on either side concatenates text: "a" + 1
	 * gives "a1". Characters count as their codes.
	 */
	static Object arithmetic(char op, Object a, Object b) {
		if (a == null || b == null)
			return null;
		if (op == '+' && (a instanceof String || b instanceof String))
			return a.toString() + b;
		if (a instanceof Character)
			a = (int) (Character) a;
		if (b instanceof Character)
			b = (int) (Character) b;
		// Both operands are computed in the higher rank of the two: int plus long in long, long
		// times float in float.
		Number x = (Number) a, y = (Number) b;
		try {
			switch (Math.max(rank(x), rank(y))) {
			// Any op character other than + - * / means remainder. int and long results wrap on
			// overflow, as Java arithmetic does.
			case 0: {
				int i = x.intValue(), j = y.intValue();
				return op == '+' ? i + j : op == '-' ? i - j : op == '*' ? i * j : op == '/' ? i / j : i % j;
			}
			case 1: {
				long i = x.longValue(), j = y.longValue();
				return op == '+' ? i + j : op == '-' ? i - j : op == '*' ? i * j : op == '/' ? i / j : i % j;
			}
			// Both operands rank 2 or lower here, so each toString is a plain integer that
			// BigInteger parses.
			case 2: {
				BigInteger i = new BigInteger(x.toString()), j = new BigInteger(y.toString());
				return op == '+' ? i.add(j) : op == '-' ? i.subtract(j) : op == '*' ? i.multiply(j) : op == '/' ? i.divide(j) : i.mod(j);
			}
			case 3: {
				float i = x.floatValue(), j = y.floatValue();
				return op == '+' ? i + j : op == '-' ? i - j : op == '*' ? i * j : op == '/' ? i / j : i % j;
			}
			// Float and double division by zero give infinity or NaN instead of throwing, so only
			// integer and decimal division reach the null below.
			case 4: {
				double i = x.doubleValue(), j = y.doubleValue();
				return op == '+' ? i + j : op == '-' ? i - j : op == '*' ? i * j : op == '/' ? i / j : i % j;
			}
			// Decimal division is rounded to DECIMAL64, 16 digits, so 1/3 gives 0.3333333333333333
			// instead of failing on a non-terminating quotient.
			default: {
				BigDecimal i = NumberValues.toDecimal(x), j = NumberValues.toDecimal(y);
				return op == '+' ? i.add(j) : op == '-' ? i.subtract(j) : op == '*' ? i.multiply(j)
						: op == '/' ? i.divide(j, java.math.MathContext.DECIMAL64) : i.remainder(j);
			}
			}
		} catch (ArithmeticException e) {
			return null; // division by zero has no value
		}
	}

	/**
	 * Maps a primitive class to its wrapper so isInstance checks work on boxed values; void maps
	 * to Void, other classes pass through.
	 */
	static Class box(Class c) {
		if (!c.isPrimitive())
			return c;
		return c == int.class ? Integer.class : c == long.class ? Long.class : c == double.class ? Double.class
				: c == boolean.class ? Boolean.class : c == float.class ? Float.class : c == short.class ? Short.class
						: c == byte.class ? Byte.class : c == char.class ? Character.class : Void.class;
	}

	/** Converts a value to a type where a lossless or numeric conversion exists; else returns it. */
	static Object convert(Object v, Class type) {
		// Same-type and null values return as they are. Numeric targets narrow or widen as the
		// Number methods do, so 3.9 to Integer gives 3 and 300 to Byte gives 44; BigInteger drops
		// any fraction. A value with no conversion comes back unchanged, so callers check the
		// type.
		type = box(type);
		if (v == null || type.isInstance(v))
			return v;
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == Integer.class)
				return n.intValue();
			if (type == Long.class)
				return n.longValue();
			if (type == Double.class)
				return n.doubleValue();
			if (type == Float.class)
				return n.floatValue();
			if (type == Short.class)
				return n.shortValue();
			if (type == Byte.class)
				return n.byteValue();
			if (type == BigDecimal.class)
				return NumberValues.toDecimal(n);
			if (type == BigInteger.class)
				return NumberValues.toDecimal(n).toBigInteger();
		}
		// Character and String convert both ways, String to Character only when it has exactly one
		// character.
		if (type == String.class && v instanceof Character)
			return v.toString();
		if (type == Character.class && v instanceof String && ((String) v).length() == 1)
			return ((String) v).charAt(0);
		return v;
	}

	/** Casts a value: numbers convert, any value casts to String and a numeric string to a number. */
	static Object cast(Class type, Object v) {
		// Any non-null value casts to String by toString. A String cast to a numeric type is
		// trimmed, parsed as BigDecimal and converted: " 42 " to Integer gives 42. A result still
		// not fitting the boxed target, such as an unparsable string, is a query error; null casts
		// to null.
		Object r = convert(v, type);
		if (r != null && type == String.class)
			r = r.toString();
		else if (r instanceof String && Number.class.isAssignableFrom(box(type))) {
			try {
				r = convert(new BigDecimal(((String) r).trim()), type);
			} catch (NumberFormatException e) {
				// reported below
			}
		}
		if (r != null && !box(type).isInstance(r))
			throw Messages.QUERY_INVALID.create("cannot cast " + r.getClass().getName() + " to " + type.getName(), "");
		return r;
	}
}
