package com.fenvedex.cache;

/**
 * The context a query runs in: the persistence context, the fetch state and the deadline of the
 * current run.
 */
public final class QueryContext {

	DatabaseContext database;
	QueryState fetchState;
	long deadline;
	int timeout;
	String text;
	/**
	 * The extents read in the current run, by class (or by the step of a JDO candidate
	 * collection), and the results of the subqueries that use nothing of their enclosing query.
	 */
	final java.util.HashMap<Object, java.util.List<Object>> extents = new java.util.HashMap<Object, java.util.List<Object>>();

	/** Starts a run; a lazy run records nothing for fetching. */
	void begin(DatabaseContext database, int timeout, boolean lazyFetch) {
		this.database = database;
		this.timeout = timeout;
		// A timeout of 0 or less sets no deadline, and Long.MAX_VALUE keeps checkTimeout from
		// firing. Example: timeout 500 started at time t gives deadline t + 500.
		this.deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		this.fetchState = lazyFetch ? null : new QueryState();
		// Extents and subquery results from an earlier run must not carry into this one.
		extents.clear();
	}

	void checkTimeout() {
		// Strictly greater, so the deadline millisecond itself still passes.
		if (System.currentTimeMillis() > deadline)
			throw Messages.QUERY_TIMEOUT.create(timeout, text);
	}

	public QueryState getFetchState() {
		return fetchState;
	}
}
