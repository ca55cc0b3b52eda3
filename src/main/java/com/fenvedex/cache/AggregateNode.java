package com.fenvedex.cache;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;

/**
 * An aggregate (COUNT, SUM, AVG, MIN, MAX, optionally DISTINCT) accumulated in slots of a group;
 * as an expression it answers the value finish computed for the current group.
 */
public final class AggregateNode extends QueryUnit {

	final String function;
	final boolean distinct;
	int base;
	Object result;

	AggregateNode(String function, boolean distinct, QueryUnit argument) {
		super(AGG, function, argument);
		this.function = function;
		this.distinct = distinct;
	}

	/** The argument, evaluated once per row by its listener. */
	public QueryUnit getNode() {
		return args[0];
	}

	public int allocateSlots(int start) {
		base = start;
		// Slots are base for the value, base + 1 for the count and base + 2 for the distinct set.
		// For example, start 4 with DISTINCT uses 4, 5 and 6 and returns 7.
		return start + (distinct ? 3 : 2); // value, count (and the set of distinct values)
	}

	public void accumulate(Object[] slots) {
		Object v = args[0].cached;
		// Nulls are skipped, so COUNT counts only the non-null values.
		if (v == null)
			return;
		if (distinct) {
			if (slots[base + 2] == null)
				slots[base + 2] = new HashSet<Object>();
			// Numbers are compared as stripped decimals, so 2 and 2.0 count as one distinct value.
			if (!((HashSet<Object>) slots[base + 2]).add(v instanceof Number ? NumberValues.toDecimal((Number) v).stripTrailingZeros() : v))
				return;
		}
		slots[base + 1] = slots[base + 1] == null ? 1L : (Long) slots[base + 1] + 1;
		Object acc = slots[base];
		switch (function) {
		case "SUM":
		case "AVG": {
			Object w = sumType((Number) v);
			slots[base] = acc == null ? w : arithmetic('+', acc, w);
			break;
		}
		case "MIN":
		case "MAX": {
			Integer c = acc == null ? null : compare(v, acc);
			// When compare answers null, the values are not comparable and the current value is
			// kept.
			if (acc == null || c != null && (function.equals("MIN") ? c < 0 : c > 0))
				slots[base] = v;
			break;
		}
		default:
		}
	}

	public void finish(Object[] slots) {
		Long count = (Long) slots[base + 1];
		Object acc = slots[base];
		switch (function) {
		case "COUNT":
			// COUNT over no rows is 0, not null.
			result = count == null ? 0L : count;
			break;
		case "AVG":
			// With no rows AVG is null; a sum of 7 over 2 rows gives 3.5.
			result = count == null ? null : ((Number) acc).doubleValue() / count;
			break;
		case "SUM":
			result = acc;
			break;
		default:
			result = acc;
		}
	}

	/** SUM answers Long for integral values, Double for floating ones (JPA's rules). */
	static Object sumType(Number n) {
		switch (rank(n)) {
		case 0:
		case 1:
			return n.longValue();
		case 3:
		case 4:
			return n.doubleValue();
		default:
			return n instanceof BigInteger || n instanceof BigDecimal ? n : n.doubleValue();
		}
	}

	@Override
	Object eval() {
		return result;
	}

	@Override
	public void close() {
		// Clears the result so that the next run does not see the previous group's value.
		result = null;
		super.close();
	}
}
