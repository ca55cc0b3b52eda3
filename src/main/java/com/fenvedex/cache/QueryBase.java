package com.fenvedex.cache;

import java.util.Map;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;

/**
 * The state of a query shared by the JPA and JDO query classes: its definition, persistence
 * context and executor, parameters, paging and range, hints, and its compiled plan (kept until
 * the definition changes).
 */
public class QueryBase {

	protected QueryDefinition definition;
	protected DatabaseContext database;
	protected DatabaseContext manager;
	protected QueryExecutor executor;
	protected FastHashMap parameterValues;
	protected Class resultType;
	protected boolean commitFlush;
	protected long firstResultValue;
	protected long maxResultsValue = Integer.MAX_VALUE;
	protected Object explanation;
	protected FetchPlanImpl fetchPlan;
	protected boolean ignoreCache;
	protected Object[] candidates;
	/**
	 * -1 and Long.MAX_VALUE mark an unset JDO range; buildPlan turns a negative first into 0.
	 */
	protected long rangeFirst = -1;
	protected long rangeLast = Long.MAX_VALUE;
	protected boolean compiled;
	/** The compiled plan, dropped when the definition changes. */
	transient QueryPlan compiledPlan;
	/** The plan's explanation is kept in explanation (the query explanation hint). */
	boolean explain;
	/** The cache modes of the query's reads (JPA hints), null for the manager's. */
	CacheRetrieveMode retrieveMode;
	CacheStoreMode storeMode;

	protected QueryBase() {
		definition = new QueryDefinition();
	}

	protected QueryBase(QueryDefinition definition) {
		this.definition = definition;
	}

	protected QueryBase(String text, DatabaseContext context, Class resultType) {
		this();
		definition.text = text;
		this.resultType = resultType;
		bind(context);
		// Object, Object[] and Tuple accept any select, so only other result classes are checked
		// at creation.
		if (resultType != null && resultType != Object.class && resultType != Object[].class
				&& resultType != javax.persistence.Tuple.class)
			checkResultType();
	}

	/** JPA: a typed query whose results cannot be of its result class is refused (IllegalArgumentException). */
	void checkResultType() {
		QueryPlan plan;
		try {
			plan = compiledPlan();
		} catch (UserException e) {
			return; // reported when the query runs
		}
		// found is null unless there is exactly one select item, and an item of unknown type
		// counts as matching; boxing makes int and Integer match.
		Class expected = QueryUnit.box(resultType), found = plan.select == null || plan.select.length != 1 ? null
				: plan.select[0].type == null ? expected : QueryUnit.box(plan.select[0].type);
		// Assignability in either direction passes, for example a Number result class with an
		// Integer select, or the reverse; only SELECT queries are checked.
		if (plan.kind == QueryPlan.SELECT && (found == null || !expected.isAssignableFrom(found) && !found.isAssignableFrom(expected)))
			throw database.onObjectDBError(Messages.QUERY_INVALID.create("its results are not of the result class " + resultType.getName(), definition.text));
	}

	/** Returns the definition (EntityManagerFactory.addNamedQuery keeps its text and settings). */
	public QueryDefinition getDefinition() {
		return definition;
	}

	/** Binds the query to a persistence context, taking its flush mode (JPA) or IgnoreCache (JDO). */
	protected void bind(DatabaseContext context) {
		database = manager = context;
		executor = new QueryExecutor(context);
		commitFlush = ignoreCache = context.flushOnCommit;
	}

	/** Applies a JPA hint or JDO extension; unknown names are ignored, as JPA says. */
	public void applyHint(String name, Object value) {
		switch (name) {
		case "javax.persistence.query.timeout":
			definition.timeout = toInt(name, value);
			break;
		case "javax.persistence.lock.timeout":
			definition.lockTimeout = toInt(name, value);
			break;
		case "objectdb.query-language": {
			// Matched in any case; the stored number is 2 for JPQL, 1 for JDOQL and 3 for the
			// third language.
			String language = value.toString().toUpperCase();
			if (!language.equals("JPQL") && !language.equals("JDOQL") && !language.equals("ODBQL"))
				throw Messages.INVALID_ARGUMENT.create(value, name);
			definition.language = language.equals("JPQL") ? 2 : language.equals("JDOQL") ? 1 : 3;
			// The same text compiles differently in another language, so the plan is dropped.
			invalidate();
			break;
		}
		case "objectdb.result-fetch":
			definition.lazyFetch = "lazy".equalsIgnoreCase(value.toString());
			break;
		case "objectdb.query.explanation":
			explain = Boolean.parseBoolean(value.toString());
			break;
		case "javax.persistence.cache.retrieveMode":
			// An enum value or its name is accepted; an unknown name throws
			// IllegalArgumentException from valueOf.
			retrieveMode = value instanceof CacheRetrieveMode ? (CacheRetrieveMode) value : CacheRetrieveMode.valueOf(value.toString());
			break;
		case "javax.persistence.cache.storeMode":
			storeMode = value instanceof CacheStoreMode ? (CacheStoreMode) value : CacheStoreMode.valueOf(value.toString());
			break;
		case "javax.persistence.lock.mode":
			definition.lockMode = LockModeMapper.fromJpa(value instanceof javax.persistence.LockModeType
					? (javax.persistence.LockModeType) value : javax.persistence.LockModeType.valueOf(value.toString()));
			break;
		default:
		}
	}

	static int toInt(String name, Object value) {
		try {
			// A Number is truncated by intValue, so 2.9 gives 2; a string is trimmed before
			// parsing.
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			throw Messages.INVALID_ARGUMENT.create(value, name);
		}
	}

	public void applyHints(FastHashMap hints) {
		for (Map.Entry<Object, Object> e : hints.entrySet())
			applyHint((String) e.getKey(), e.getValue());
	}

	/** Binds a literal of a criteria query (named $$cmlpN). */
	public void setLiteralParameter(String name, Object value) {
		if (parameterValues == null)
			parameterValues = new FastHashMap(7, 1F);
		parameterValues.put(name, value);
	}

	/** Drops the compiled plan; the next run compiles the definition again. */
	protected void compileDefinition() {
		compiledPlan = null;
		definition.dirty = false;
	}

	/**
	 * Returns the result that is known without a run, or this query: an empty JDO range has no
	 * results (null for a unique query).
	 */
	protected Object cachedResult() {
		// Applies only to JDO queries without a range expression; a unique query then gives null
		// and any other an empty list.
		if (rangeLast <= 0 && definition.jdoData != null && definition.jdoData.range == null) {
			if (definition.jdoData.unique)
				return null;
			ResultList empty = new ResultList(new java.util.ArrayList<Object>());
			empty.errors = new JdoExceptionBuilder(database.getConfig());
			return empty;
		}
		return this;
	}

	/**
	 * Returns the plan of the query (compiled when needed) set for a list or a single (JDO: unique)
	 * result, with the JPA paging or the JDO range.
	 */
	protected QueryPlan buildPlan(Boolean single) {
		QueryPlan plan = compiledPlan();
		// The compiled plan is one shared object, so single, first and max are set on it at every
		// build.
		plan.single = single;
		boolean jdo = definition.jdoData != null;
		// JDO uses the range, with an unset first of -1 becoming 0; JPA uses the first and max
		// result values.
		plan.first = jdo ? Math.max(rangeFirst, 0) : firstResultValue;
		plan.max = jdo ? rangeLast : maxResultsValue;
		return plan;
	}

	QueryPlan compiledPlan() {
		// A dirty definition also forces a compile, so changes to it are picked up even without
		// invalidate.
		if (compiledPlan == null || definition.dirty) {
			QueryCompiler compiler = new QueryCompiler(definition, parameterValues, database.getConfig(), database.getSchema());
			compiler.compile();
			compiledPlan = compiler.getPlan();
			definition.dirty = false;
			compiled = true;
		}
		if (compiledPlan.candidateStep != null)
			compiledPlan.candidateStep.candidates = candidates;
		// The explanation is cleared whenever the hint is off.
		explanation = explain ? compiledPlan.explain() : null;
		return compiledPlan;
	}

	/** Makes the changes of an UPDATE or DELETE query in the persistence context. */
	protected void applyUpdate(UpdateResult result) {
		result.apply(database);
	}

	/** Drops the compiled state after a change of the definition. */
	protected void invalidate() {
		compiledPlan = null;
		compiled = false;
	}

	/** Starts a run: a changed range or definition takes effect. */
	protected void resetState(boolean execute) {
		// A changed range drops the plan too, and the flag is then cleared so that only the next
		// run recompiles.
		if (definition.dirty || definition.rangeChanged)
			invalidate();
		definition.rangeChanged = false;
		if (execute)
			explanation = null;
	}

	protected void putExtension(String key, Object value) {
		applyHint(key, value);
	}

	protected void putExtensions(Map extensions) {
		if (extensions != null)
			for (Object e : extensions.entrySet())
				putExtension(String.valueOf(((Map.Entry) e).getKey()), ((Map.Entry) e).getValue());
	}

	protected void setDefinition(QueryDefinition definition) {
		this.definition = definition;
		invalidate();
	}
}
