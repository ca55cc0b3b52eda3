package com.fenvedex.cache;

import java.util.Iterator;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;

/**
 * The stored instances of a class, with or without its subclasses (JDO).
 */
public final class EXT implements Extent {

	final DatabaseContext context;
	final Class cls;
	final boolean subclasses;

	public EXT(DatabaseContext context, Class cls, boolean subclasses) {
		this.context = context;
		this.cls = cls;
		this.subclasses = subclasses;
	}

	@Override
	public Iterator iterator() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public boolean hasSubclasses() {
		return subclasses;
	}

	@Override
	public Class getCandidateClass() {
		return cls;
	}

	@Override
	public PersistenceManager getPersistenceManager() {
		return (PersistenceManager) context;
	}

	@Override
	public void closeAll() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public void close(Iterator it) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchPlan getFetchPlan() {
		throw new UnsupportedOperationException("unfilled");
	}
}
