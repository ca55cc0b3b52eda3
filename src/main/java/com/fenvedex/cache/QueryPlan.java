package com.fenvedex.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.persistence.Parameter;
import javax.persistence.Tuple;
import javax.persistence.TupleElement;

/**
 * The executable plan of a compiled query (or subquery): the plan steps that make its rows, the
 * expressions of its results and order, its parameters, and for UPDATE and DELETE the changes.
 */
public final class QueryPlan {

	/**
	 * The values of kind.
	 */
	static final int SELECT = 0, UPDATE = 1, DELETE = 2;

	int kind;
	String text;
	PlanNode root;
	/** The step that binds the candidates (the first variable of the FROM clause). */
	BindPlan candidateStep;
	QueryContext context;
	/** A subquery that uses what its enclosing query binds. */
	boolean correlated;
	Register[] registers;
	QueryUnit[] select;
	String[] aliases;
	boolean distinct;
	boolean unique;
	/**
	 * Empty arrays mean no ORDER BY; descending runs parallel to order.
	 */
	QueryUnit[] order = new QueryUnit[0];
	boolean[] descending = new boolean[0];
	/** The parameters by name (a position's name is its number). */
	LinkedHashMap<String, QueryUnit> parameters;
	/** UPDATE: the object of each assignment, the member assigned and the new value. */
	QueryUnit[] setOwners;
	String[] setNames;
	QueryUnit[] setValues;
	/** JDOQL: the class of the results, and the range given in the query text. */
	Class resultClass;
	QueryUnit rangeFrom, rangeTo;
	/** JPA tuples: the criteria selections that name the results (by their $$cmlpN alias). */
	Object[] selectKeys;
	// Settings of the next run
	long first;
	long max = Long.MAX_VALUE;
	boolean single;

	/** Runs a subquery: the values of its (first) result expression, or only the first one. */
	List<Object> values(boolean firstOnly) {
		// An uncorrelated subquery's values are cached in context.extents under this plan; a
		// correlated one runs each time.
		List<Object> values = correlated ? null : context.extents.get(this);
		if (values != null)
			return values; // a subquery that uses nothing of its enclosing query runs once per run
		values = new ArrayList<Object>();
		QueryIterator it = root.createIterator(false);
		it.open();
		try {
			while (it.advance()) {
				values.add(select[0].eval());
				// Only a correlated run stops early; an uncorrelated list is cached and reused, so
				// it must hold every value.
				if (firstOnly && correlated)
					break;
			}
		} finally {
			// Closed even when evaluation throws.
			it.close();
		}
		if (!correlated)
			context.extents.put(this, values);
		return values;
	}

	/** Returns the explanation of the plan's steps. */
	String explain() {
		Explanation root = new Explanation();
		this.root.explain(root);
		return root.toString();
	}

	@Override
	public String toString() {
		return String.valueOf(root);
	}

	/** A result element or a parameter of a query: a name or position and a Java type. */
	static final class Element<T> implements TupleElement<T>, Parameter<T> {
		final String name;
		final Integer position;
		final Class<T> javaType;
		/** The criteria selection this element stands for, if any. */
		Object key;

		Element(String name, Integer position, Class<T> javaType) {
			this.name = name;
			this.position = position;
			this.javaType = javaType;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return name;
		}

		public Integer getPosition() {
			return position;
		}

		public Class<T> getJavaType() {
			return javaType;
		}

		public Class<T> getParameterType() {
			return javaType;
		}

		@Override
		public boolean equals(Object o) {
			// Equality uses name and position only, not the Java type.
			return o instanceof Element && java.util.Objects.equals(name, ((Element) o).name)
					&& java.util.Objects.equals(position, ((Element) o).position);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(name, position);
		}

		@Override
		public String toString() {
			return name != null ? name : "?" + position;
		}
	}

	/** A result row as a JPA Tuple. */
	static final class Row implements Tuple {
		final Element<?>[] elements;
		final Object[] values;

		Row(Element<?>[] elements, Object[] values) {
			this.elements = elements;
			this.values = values;
		}

		public <X> X get(TupleElement<X> element) {
			for (int i = 0; i < elements.length; i++)
				if (elements[i] == element || elements[i].equals(element) || elements[i].key == element)
					return (X) values[i];
			throw new IllegalArgumentException("Unknown tuple element " + element);
		}

		public <X> X get(String alias, Class<X> type) {
			return check(get(alias), type);
		}

		public Object get(String alias) {
			for (int i = 0; i < elements.length; i++)
				if (alias != null && alias.equals(elements[i].name))
					return values[i];
			throw new IllegalArgumentException("Unknown tuple alias " + alias);
		}

		public <X> X get(int i, Class<X> type) {
			return check(get(i), type);
		}

		public Object get(int i) {
			if (i < 0 || i >= values.length)
				throw new IllegalArgumentException("Tuple index " + i + " is out of range");
			return values[i];
		}

		static <X> X check(Object v, Class<X> type) {
			// The type is boxed so that a primitive class such as int.class accepts an Integer;
			// null passes any type.
			if (v != null && !QueryUnit.box(type).isInstance(v))
				throw new IllegalArgumentException(v.getClass().getName() + " is not " + type.getName());
			return (X) v;
		}

		public Object[] toArray() {
			// A copy, so a caller cannot change the row's values.
			return values.clone();
		}

		public List<TupleElement<?>> getElements() {
			return java.util.Arrays.<TupleElement<?>>asList(elements);
		}

		@Override
		public String toString() {
			return java.util.Arrays.toString(values);
		}
	}
}
