package com.fenvedex.cache;

import java.util.AbstractList;
import java.util.List;

/**
 * The result list of a query, which the caller may change (not a JDO result); closing it (JDO's
 * Query.close) releases the results, after which it cannot be read.
 */
public final class ResultList extends AbstractList<Object> {

	/**
	 * Null after close, so every read through results() then fails.
	 */
	List<Object> results;
	/** Maps the error of a closed JDO result onto the JDO exceptions. */
	JdoExceptionBuilder errors;

	ResultList(List<Object> results) {
		this.results = results;
	}

	List<Object> results() {
		if (results == null) {
			UserException e = Messages.QUERY_STATE.create("The query result is closed");
			// A set errors field marks a JDO result: the closed-result error is wrapped, and every
			// change fails.
			throw errors != null ? errors.wrap(e) : e;
		}
		return results;
	}

	List<Object> writable() {
		if (errors != null) // JDO query results are unmodifiable
			throw new UnsupportedOperationException("A JDO query result cannot be changed");
		return results();
	}

	@Override
	public Object get(int index) {
		return results().get(index);
	}

	@Override
	public int size() {
		return results().size();
	}

	@Override
	public Object set(int index, Object element) {
		return writable().set(index, element);
	}

	@Override
	public void add(int index, Object element) {
		writable().add(index, element);
	}

	@Override
	public Object remove(int index) {
		return writable().remove(index);
	}

	public void close() {
		results = null;
	}
}
