package com.fenvedex.cache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.EntityManager;
import javax.persistence.Tuple;

/**
 * Runs query plans in a persistence context: binds the parameters, iterates the plan's rows at the
 * context's snapshot (after a flush of the context's changes unless the flush mode is COMMIT),
 * evaluates the results, applies DISTINCT, ORDER BY and paging, shapes the rows (values, arrays,
 * tuples, constructed objects) and locks the entities found as the lock mode says. Mode 3 answers
 * results, mode 1 the changes of an UPDATE or DELETE.
 */
public final class QueryExecutor {

	final DatabaseContext database;

	public QueryExecutor(DatabaseContext database) {
		this.database = database;
	}

	/**
	 * Runs a query without a flush when noFlush is set. A JPA query gives its result class and a
	 * table of named parameter values; mode 3 gives a list or (for a single result plan) one value,
	 * mode 1 runs an UPDATE or DELETE. A JDO query gives its fetch plan and null, positional values
	 * or a table of named values; mode 3 gives the results (one value or null for a unique query),
	 * mode 1 a cursor of the matches to delete.
	 */
	public Object execute(QueryBase query, QueryPlan plan, Object parameters, boolean noFlush, Object resultType, int mode) {
		// Only a Class result type marks a JPA call; anything else, null included, runs as JDO.
		if (!(resultType instanceof Class)) {
			return executeJdo(query, plan, parameters, noFlush, mode);
		}
		QueryDefinition def = query.definition;
		if (mode == 1) {
			if (plan.kind == QueryPlan.SELECT)
				throw Messages.QUERY_STATE.create("executeUpdate is for UPDATE and DELETE queries, not for: " + plan.text);
			if (!database.isActive())
				throw Messages.QUERY_TX_REQUIRED.create();
		} else if (plan.kind != QueryPlan.SELECT)
			throw Messages.QUERY_STATE.create("an UPDATE or DELETE query runs by executeUpdate: " + plan.text);
		// The flush happens only in an active transaction, so the query sees pending changes.
		if (!noFlush && database.isActive())
			database.flush();
		FastHashMap named = (FastHashMap) parameters;
		bind(plan, named);
		// A "$$" alias stands for a tuple key held in the named parameters under that alias.
		if (resultType == Tuple.class) {
			plan.selectKeys = new Object[plan.select.length];
			for (int i = 0; i < plan.select.length; i++)
				if (plan.aliases[i] != null && plan.aliases[i].startsWith("$$"))
					plan.selectKeys[i] = named.get(plan.aliases[i]);
		}
		// The deadline starts here, so binding and flushing do not count toward the timeout.
		plan.context.begin(database, def.timeout, def.lazyFetch);
		if (mode == 1) {
			// The counter is decremented even when change throws.
			database.bulkRunning++;
			try {
				return change(plan);
			} finally {
				database.bulkRunning--;
			}
		}
		CacheRetrieveMode rm = database.retrieveMode;
		CacheStoreMode sm = database.storeMode;
		List<Object> rows;
		try { // the query's cache modes take the place of the manager's for its reads
			database.retrieveMode = query.retrieveMode != null ? query.retrieveMode : rm;
			database.storeMode = query.storeMode != null ? query.storeMode : sm;
			rows = select(plan, (Class) resultType);
		} finally {
			// The manager's cache modes come back even when select throws.
			database.retrieveMode = rm;
			database.storeMode = sm;
		}
		lock(rows, def.lockMode, def.lockTimeout);
		if (plan.single)
			return single(plan, rows);
		return new ResultList(rows);
	}

	/** Runs a JDO query (see execute). */
	Object executeJdo(QueryBase query, QueryPlan plan, Object parameters, boolean ignoreCache, int mode) {
		database.assertReadable("run a query");
		FastHashMap named = new FastHashMap(8, 0.75f);
		if (parameters instanceof Object[]) {
			Object[] values = (Object[]) parameters;
			// More values than parameters fails. With fewer, the rest come from parameterValues,
			// or bind reports them unbound.
			if (values.length > plan.parameters.size())
				throw Messages.INVALID_ARGUMENT.create(values.length + " values", plan.parameters.size() + " parameters");
			int i = 0;
			// Positional values follow the iteration order of plan.parameters.
			for (String name : plan.parameters.keySet())
				if (i < values.length)
					named.put(name, values[i++]);
		} else if (parameters instanceof HashMapTable) {
			for (HashMapTable.Entry e : ((HashMapTable) parameters).map.values())
				named.put(String.valueOf(e.key), e.value);
		}
		// putIfAbsent lets values passed to this call win over values stored on the query.
		if (query.parameterValues != null)
			for (Map.Entry<Object, Object> e : query.parameterValues.entrySet())
				named.putIfAbsent(e.getKey(), e.getValue());
		if (!ignoreCache && database.isActive())
			database.flush();
		bind(plan, named);
		// Implicit parameters (":" or "?") skip the check. Any Number passes for a Number type, so
		// an Integer is accepted for a Long.
		for (QueryUnit p : plan.parameters.values()) // a declared parameter takes values of its type
			if (p.data != null && p.type != null && !p.text.startsWith(":") && !p.text.startsWith("?") && !p.type.isInstance(p.data)
					&& !(p.data instanceof Number && Number.class.isAssignableFrom(p.type)))
				throw Messages.INVALID_ARGUMENT.create(p.data, "parameter " + p.text + " of type " + p.type.getName());
		// The text's range applies only when the query sets none. Example: range 10 to 25 gives
		// first 10, max 15.
		if (plan.rangeFrom != null && query.rangeFirst < 0) { // the range of the query text
			long from = ((Number) plan.rangeFrom.eval()).longValue();
			plan.first = from;
			plan.max = ((Number) plan.rangeTo.eval()).longValue() - from;
		}
		QueryDefinition def = query.definition;
		plan.context.begin(database, def.timeout, def.lazyFetch);
		if (mode == 1) {
			if (plan.kind != QueryPlan.SELECT)
				throw Messages.QUERY_STATE.create("not a query of objects to delete: " + plan.text);
			List<Object> matches = select(plan, null);
			// Only references (type id, key) are kept. One unmanaged match fails the call before a
			// cursor exists.
			ChangeGroup changes = new ChangeGroup(0, matches.size());
			for (Object o : matches) {
				ObjectId id = database.findEntity(o);
				if (id == null)
					throw Messages.NOT_MANAGED.create("delete").withObject(o);
				changes.add(new ObjectRef(id.getTypeId(), id.getPrimaryKey()));
			}
			return new QueryCursor(changes);
		}
		List<Object> rows = select(plan, null);
		lock(rows, def.lockMode, def.lockTimeout);
		// Shaping comes after locking, so lock sees the plain values.
		if (plan.resultClass != null)
			for (int i = 0; i < rows.size(); i++)
				rows.set(i, shape(plan, rows.get(i)));
		// Unlike the JPA path, no rows gives null here rather than an error.
		if (plan.single || plan.unique) {
			if (rows.size() > 1)
				throw Messages.QUERY_NON_UNIQUE.create(plan.text);
			return rows.isEmpty() ? null : rows.get(0);
		}
		ResultList list = new ResultList(rows);
		list.errors = new JdoExceptionBuilder(database.getConfig());
		return list;
	}

	/**
	 * Runs a JPQL SELECT text with named parameters in the context, without a flush (for loads
	 * that need a query, such as the inverse side of a relationship).
	 */
	public List<Object> list(String jpql, FastHashMap parameters) {
		QueryDefinition def = new QueryDefinition();
		def.text = jpql;
		QueryCompiler compiler = new QueryCompiler(def, parameters, database.getConfig(), database.getSchema());
		compiler.compile();
		QueryPlan plan = compiler.getPlan();
		bind(plan, parameters);
		// Lazy, so no fetch state; timeout 0 means no deadline.
		plan.context.begin(database, 0, true);
		return select(plan, null);
	}

	/** Compiles a definition, reporting its errors now. */
	public void compileDefinition(QueryDefinition definition) {
		new QueryCompiler(definition, null, database.getConfig(), database.getSchema()).compile();
	}

	/** Sets the parameter values of a plan; every parameter must be bound. */
	static void bind(QueryPlan plan, FastHashMap values) {
		for (Map.Entry<String, QueryUnit> e : plan.parameters.entrySet()) {
			// A missing key fails, but a key mapped to null binds null.
			if (values == null || !values.containsKey(e.getKey()))
				throw Messages.PARAMETER_NOT_BOUND.create(e.getValue().text);
			e.getValue().data = values.get(e.getKey());
		}
	}

	/** Iterates the plan and returns its result rows, distinct, ordered and paged. */
	List<Object> select(QueryPlan plan, Class resultType) {
		QueryContext context = plan.context;
		int width = plan.order.length;
		List<Object[]> rows = new ArrayList<Object[]>();
		QueryIterator it = plan.root.createIterator(false);
		it.open();
		try {
			while (it.advance()) {
				context.checkTimeout();
				// row[0] holds the result and row[1..width] the ORDER BY keys. Both are evaluated
				// while the iterator is on the row.
				Object[] row = new Object[1 + width];
				row[0] = project(plan, resultType);
				for (int i = 0; i < width; i++)
					row[1 + i] = plan.order[i].eval();
				rows.add(row);
			}
		} finally {
			it.close();
		}
		// Fetches recorded during iteration load once, after the iterator is closed.
		if (context.fetchState != null)
			context.fetchState.load(database);
		if (plan.distinct) {
			HashSet<Object> seen = new HashSet<Object>();
			List<Object[]> distinct = new ArrayList<Object[]>(rows.size());
			// DISTINCT keeps the first row of each key, before sorting. Collections.sort is
			// stable, so ties keep iteration order.
			for (Object[] row : rows)
				if (seen.add(key(row[0])))
					distinct.add(row);
			rows = distinct;
		}
		if (width > 0) {
			final boolean[] descending = plan.descending;
			Collections.sort(rows, new Comparator<Object[]>() {
				public int compare(Object[] a, Object[] b) {
					for (int i = 0; i < descending.length; i++) {
						int c = compareKeys(a[1 + i], b[1 + i]);
						if (c != 0)
							return descending[i] ? -c : c;
					}
					return 0;
				}
			});
		}
		// A negative first counts as 0 and a negative max yields nothing. Example: first 2, max 3
		// over 10 rows gives rows 2, 3 and 4.
		long first = Math.max(plan.first, 0), max = plan.max < 0 ? 0 : plan.max;
		List<Object> results = new ArrayList<Object>();
		for (long i = first; i < rows.size() && results.size() < max; i++)
			results.add(rows.get((int) i)[0]);
		return results;
	}

	/** Orders nulls first; values that cannot be compared keep their order. */
	static int compareKeys(Object a, Object b) {
		// Nulls sort first ascending; a descending key reverses that, putting them last.
		if (a == null || b == null)
			return a == b ? 0 : a == null ? -1 : 1;
		Integer c = QueryUnit.compare(a, b);
		return c == null ? 0 : c;
	}

	static Object key(Object result) {
		// A list view lets arrays with equal contents hash alike.
		if (result instanceof Object[])
			return Arrays.asList((Object[]) result);
		if (result instanceof QueryPlan.Row)
			return Arrays.asList(((QueryPlan.Row) result).values);
		// Numbers compare as decimals without trailing zeros, so 1, 1L and 1.0 count as one
		// distinct value.
		return result instanceof Number ? NumberValues.toDecimal((Number) result).stripTrailingZeros() : result;
	}

	/** Evaluates the result of the current row: a value, an array of values or a tuple. */
	static Object project(QueryPlan plan, Class resultType) {
		QueryUnit[] select = plan.select;
		// A single select item gives the bare value unless Object[] or Tuple is asked for.
		if (select.length == 1 && resultType != Object[].class && resultType != Tuple.class)
			return select[0].eval();
		Object[] values = new Object[select.length];
		for (int i = 0; i < values.length; i++)
			values[i] = select[i].eval();
		if (resultType != Tuple.class)
			return values;
		QueryPlan.Element<?>[] elements = new QueryPlan.Element<?>[select.length];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = new QueryPlan.Element(QueryCompiler.alias(plan, i), null, QueryCompiler.javaType(select[i].type));
			// selectKeys is set by execute only for Tuple results.
			elements[i].key = plan.selectKeys != null ? plan.selectKeys[i] : null;
		}
		return new QueryPlan.Row(elements, values);
	}

	/**
	 * Makes a JDOQL result of the result class: the value itself (converted), an Object[], an
	 * object of a constructor that takes the values, or a new object (or map) whose fields,
	 * setters or put method take the values by their names (alias or field name).
	 */
	static Object shape(QueryPlan plan, Object row) {
		Class cls = plan.resultClass;
		Object[] values = plan.select.length == 1 ? new Object[] { row } : (Object[]) row;
		Object converted = values.length == 1 ? QueryUnit.convert(row, cls) : null;
		// A single value that converts to the class (boxed for primitives) is returned as is, and
		// null stays null.
		if (values.length == 1 && (row == null || QueryUnit.box(cls).isInstance(converted)))
			return converted;
		if (cls == Object[].class)
			return values;
		Object made = QueryUnit.construct(cls, values);
		if (made != null)
			return made;
		try {
			// A Map interface gets a HashMap; any other class needs a public no-argument
			// constructor.
			made = cls.isInterface() && Map.class.isAssignableFrom(cls) ? new java.util.HashMap<Object, Object>()
					: cls.getConstructor().newInstance();
			for (int i = 0; i < values.length; i++) {
				QueryUnit u = plan.select[i];
				// The name is the alias, else the field of a path step, else the unit's text.
				String name = plan.aliases[i] != null ? plan.aliases[i] : u.op == QueryUnit.GET ? (String) u.data : u.text;
				Field f = Map.class.isInstance(made) ? null : QueryUnit.findField(cls, name);
				if (f != null) {
					f.set(made, QueryUnit.convert(values[i], f.getType()));
					continue;
				}
				java.lang.reflect.Method put = null;
				// Setter names match case-insensitively. Otherwise a two-argument put takes the
				// name as key.
				for (java.lang.reflect.Method m : cls.getMethods())
					if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + name) || m.getParameterCount() == 2
							&& m.getName().equals("put") && put == null)
						put = m;
				if (put == null)
					throw Messages.QUERY_INVALID.create("no field, setter or put method for " + name + " in " + cls.getName(), plan.text);
				if (put.getParameterCount() == 1)
					put.invoke(made, QueryUnit.convert(values[i], put.getParameterTypes()[0]));
				else
					put.invoke(made, name, values[i]);
			}
			return made;
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw Messages.QUERY_INVALID.create("cannot make a result of " + cls.getName() + ": " + e, plan.text);
		}
	}

	static Object single(QueryPlan plan, List<Object> rows) {
		if (rows.isEmpty())
			throw Messages.QUERY_NO_RESULT.create(plan.text);
		if (rows.size() > 1)
			throw Messages.QUERY_NON_UNIQUE.create(plan.text);
		return rows.get(0);
	}

	/** Locks the managed entities among the results, as the query's lock mode says. */
	void lock(List<Object> rows, int lockMode, int lockTimeout) {
		// Mode 0 locks nothing, and only an EntityManager can lock.
		if (lockMode == 0 || !(database instanceof EntityManager))
			return;
		EntityManager em = (EntityManager) database;
		// The timeout goes as the standard JPA lock timeout hint; 0 or less sends no hint.
		Map<String, Object> properties = lockTimeout > 0
				? Collections.<String, Object>singletonMap("javax.persistence.lock.timeout", lockTimeout) : null;
		for (Object row : rows)
			for (Object value : row instanceof Object[] ? (Object[]) row : new Object[] { row })
				if (value != null && database.findEntity(value) != null)
					em.lock(value, LockModeMapper.toJpa(lockMode), properties);
	}

	/** Finds the objects an UPDATE or DELETE changes, with the new values of an UPDATE. */
	UpdateResult change(QueryPlan plan) {
		List<Object[]> changes = new ArrayList<Object[]>();
		// Register 0 holds the object being updated or deleted.
		Register target = plan.registers[0];
		QueryIterator it = plan.root.createIterator(true);
		it.open();
		try {
			while (it.advance()) {
				plan.context.checkTimeout();
				if (plan.kind == QueryPlan.DELETE) {
					// DELETE gives one entry per object. UPDATE gives one per SET item: target,
					// owner, field name, new value.
					changes.add(new Object[] { target.value });
					continue;
				}
				for (int i = 0; i < plan.setNames.length; i++)
					changes.add(new Object[] { target.value, plan.setOwners[i].eval(), plan.setNames[i], plan.setValues[i].eval() });
			}
		} finally {
			it.close();
		}
		return new UpdateResult(plan.kind == QueryPlan.DELETE, changes);
	}

	/** Sets a field of an object, converting a number to the field's type. */
	static void setMember(Object owner, String name, Object value) {
		Field f = QueryUnit.findField(owner.getClass(), name);
		try {
			f.set(owner, QueryUnit.convert(value, f.getType()));
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw Messages.QUERY_INVALID.create("cannot set " + name + " of " + owner.getClass().getName() + " to " + value, name);
		}
	}
}
