package com.fenvedex.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plan step that binds a variable, for each row of its input (or once without input), to each
 * instance of an extent (the stored instances of an entity class, or the candidates of a JDO
 * query) or to each value of a path (the elements of a collection, the values of a map, or a
 * single value). A JOIN's ON condition (and TREAT's type) selects the values it binds; a LEFT join
 * binds null once when the path has no such value.
 */
final class BindPlan extends PlanNode {

	final PlanNode input;
	final Register variable;
	final Class extentClass;
	final QueryUnit path;
	final boolean left;
	/** The candidate instances of a JDO query, replacing the stored extent. */
	Object[] candidates;
	/** The extent includes the instances of subclasses. */
	boolean subtypes = true;
	/** The condition a bound path value must meet (JOIN ... ON, JOIN TREAT), or null. */
	QueryUnit on;

	BindPlan(PlanNode input, Register variable, Class extentClass, QueryUnit path, boolean left) {
		this.input = input;
		this.variable = variable;
		this.extentClass = extentClass;
		this.path = path;
		this.left = left;
		// Cost is the input's cost times 1000 for an extent or times 10 for a path; an extent
		// under an extent costs 1000000.
		this.cost = (input != null ? input.cost : 1) * (extentClass != null ? 1000 : 10);
	}

	@Override
	public void prepare(VariableResolver resolver, MemberBits useContainerInverse) {
		super.prepare(resolver, useContainerInverse);
		if (input != null)
			input.prepare(resolver, useContainerInverse);
	}

	/** Reads the extent of the entity class at the context's snapshot. */
	List<Object> readExtent() {
		// Candidates are cached per plan node and extents per class, so two binds of one class
		// share one list.
		Object key = candidates != null ? this : extentClass;
		List<Object> list = context.extents.get(key);
		// The list is cached in the context, so reopening the iterator does not read the extent
		// again.
		if (list != null)
			return list;
		context.extents.put(key, list = new ArrayList<Object>());
		if (candidates != null) {
			for (Object c : candidates)
				if (subtypes ? extentClass.isInstance(c) : c != null && c.getClass() == extentClass)
					list.add(c);
			return list;
		}
		DatabaseContext database = context.database;
		EntityType type = (EntityType) database.getSchema().getType(extentClass);
		for (Iterator<?> it = database.iterateExtent(type, subtypes); it.hasNext();)
			list.add(it.next());
		return list;
	}

	@Override
	public QueryIterator createIterator(final boolean forUpdate) {
		return new QueryIterator() {
			QueryIterator rows;
			List<Object> extent;
			Iterator<?> values;
			Iterator<?> keys;
			int index;
			boolean done, bindNull;

			public void open() {
				if (input != null) {
					rows = input.createIterator(forUpdate);
					rows.open();
				}
				done = false;
				values = null;
			}

			public boolean advance() {
				for (;;) {
					if (values != null && values.hasNext()) {
						// Map keys advance together with their values, and index counts each
						// value's position.
						variable.bind(values.next(), keys != null ? keys.next() : null, index++);
						// The condition is checked after binding because it reads the bound
						// variable. A rejected value leaves bindNull as it was.
						if (on != null && !on.isTrue())
							continue;
						// A value passed, so no LEFT null row is produced for this input row.
						bindNull = false;
						return true;
					}
					if (bindNull) {
						bindNull = false;
						variable.bind(null, null, null);
						return true;
					}
					// Without input, done lets the values be bound once; the next pass ends.
					if (rows != null ? !rows.advance() : done)
						return false;
					done = true;
					// The timeout is checked once per input row.
					context.checkTimeout();
					keys = null;
					index = 0;
					if (extentClass != null) {
						// The extent is read once per iterator and reused for every input row.
						if (extent == null)
							extent = readExtent();
						values = extent.iterator();
					} else {
						Object v = path.eval();
						if (v instanceof Map) {
							keys = ((Map<?, ?>) v).keySet().iterator();
							values = ((Map<?, ?>) v).values().iterator();
						} else
							values = v == null ? Collections.emptyIterator() : QueryUnit.iterate(v).iterator();
						bindNull = left;
					}
				}
			}

			public void close() {
				if (rows != null)
					rows.close();
				if (on != null)
					on.close();
				values = null;
				// After a reopen the extent is fetched again through readExtent.
				extent = null;
			}
		};
	}

	@Override
	public Explanation explain(Explanation parent) {
		Explanation in = input != null ? input.explain(parent) : null;
		String what = extentClass != null ? (candidates != null ? "the candidates of type " : "all the instances of ")
				+ extentClass.getName() : (left ? "the values (or null) of " : "the values of ") + path + (on != null ? " where " + on : "");
		return describeStep(parent, in, "Bind " + variable + " to " + what,
				in != null ? new String[] { "for each result of step " + in.getStep() } : new String[0]);
	}

	@Override
	public LogNode toLogNode(boolean showOptimizations) {
		LogNode log = new LogNode(extentClass != null ? "extentPlan" : "joinPlan");
		log.add("variable", variable).add(extentClass != null ? "type" : "path", extentClass != null ? extentClass.getName() : path);
		log.add("cost", cost);
		if (showOptimizations && input != null)
			log.add(input.toLogNode(true));
		return log;
	}

	@Override
	public String toString() {
		return "bind(" + (input != null ? input + "," : "") + variable + ")";
	}
}
