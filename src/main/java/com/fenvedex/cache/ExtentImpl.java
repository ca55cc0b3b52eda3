package com.fenvedex.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;

/**
 * The stored instances of a class, with or without its subclasses (JDO), as the manager sees them:
 * with its own new and deleted objects.
 */
public final class ExtentImpl implements Extent {

	final DatabaseContext context;
	final Class cls;
	final boolean subclasses;
	/** The iterators not closed yet. */
	final ArrayList<ExtentIterator> open = new ArrayList<>(2);
	FetchPlanImpl fetchPlan;

	public ExtentImpl(DatabaseContext context, Class cls, boolean subclasses) {
		this.context = context;
		this.cls = cls;
		this.subclasses = subclasses;
	}

	@Override
	public Iterator iterator() {
		try {
			// Iteration is started under the context's lock.
			synchronized (context) {
				ExtentIterator it = new ExtentIterator(context.iterateExtent(context.entityTypeOf(cls), subclasses));
				open.add(it);
				return it;
			}
		} catch (RuntimeException e) {
			// The context turns engine exceptions into the API's exceptions.
			throw context.onObjectDBError(e);
		}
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
		for (ExtentIterator it : open) {
			// Dropping base ends the iterator: hasNext then returns false and next throws
			// NoSuchElementException.
			it.base = null;
		}
		open.clear();
	}

	@Override
	public void close(Iterator it) {
		// ExtentIterator keeps the identity equals, so only an iterator this extent opened is
		// found and closed. Any other iterator is ignored.
		if (open.remove(it)) {
			((ExtentIterator) it).base = null;
		}
	}

	@Override
	public FetchPlan getFetchPlan() {
		// The plan is made on the first request and kept for the life of the extent.
		if (fetchPlan == null) {
			fetchPlan = context.newFetchPlan(this);
		}
		return fetchPlan;
	}

	/** An extent iterator: once closed it has no more elements. */
	static final class ExtentIterator implements Iterator {
		/**
		 * This is null once closed. remove is not overridden, so it throws
		 * UnsupportedOperationException.
		 */
		Iterator base;

		ExtentIterator(Iterator base) {
			this.base = base;
		}

		@Override
		public boolean hasNext() {
			return base != null && base.hasNext();
		}

		@Override
		public Object next() {
			if (base == null) {
				throw new NoSuchElementException();
			}
			return base.next();
		}
	}
}
