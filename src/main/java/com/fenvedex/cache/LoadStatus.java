package com.fenvedex.cache;

import java.util.LinkedHashSet;

/**
 * The life-cycle state of a managed object. Each context has its own states (see
 * {@link StatusTable}), each holding the entries of the objects in it.
 */
public class LoadStatus {

	/**
	 * Bit flags; a state may combine several, e.g. PERSISTENT and DIRTY give 9.
	 */
	static final int PERSISTENT = 1, NEW = 2, DELETED = 4, DIRTY = 8, DETACHED = 16, TRANSACTIONAL = 32, HOLLOW = 64;

	/** The state of objects that no context manages. */
	static final LoadStatus TRANSIENT = new LoadStatus("transient", 0);

	final String name;
	final int flags;
	final LinkedHashSet<ObjectId> members = new LinkedHashSet<>();

	LoadStatus(String name, int flags) {
		this.name = name;
		this.flags = flags;
	}

	boolean is(int flag) {
		return (flags & flag) != 0;
	}

	public boolean isHollow() {
		return is(HOLLOW);
	}

	public boolean isLoaded() {
		// A hollow persistent object counts as not loaded.
		return is(PERSISTENT) && !is(HOLLOW);
	}

	public boolean needsFetch() {
		return is(HOLLOW);
	}

	/** Persistent. */
	public boolean isPersistent() {
		return is(PERSISTENT);
	}

	/** New. */
	public boolean isNew() {
		return is(NEW);
	}

	/** Deleted. */
	public boolean isDeleted() {
		return is(DELETED);
	}

	/** Dirty. */
	public boolean isDirty() {
		return is(DIRTY);
	}

	/** Detached. */
	public boolean isDetached() {
		return is(DETACHED);
	}

	/** Transactional. */
	public boolean isTransactional() {
		return is(TRANSACTIONAL);
	}

	/** Needs a load. */
	public boolean needsLoad() {
		return is(HOLLOW);
	}

	/**
	 * Collects the objects of a class in this state.
	 */
	public void collectObjects(Class cls, boolean subclasses, ArrayListSet objects) {
		for (ObjectId id : members) {
			Object o = id.getObject();
			// Exact class match unless subclasses are wanted; objects no longer present are
			// skipped.
			if (o != null && (o.getClass() == cls || (subclasses && cls.isInstance(o)))) {
				objects.add(o);
			}
		}
	}

	/**
	 * Evicts the objects in this state: they become hollow, their fields cleared unless kept.
	 */
	public void evictAll(boolean keepFields) {
		// Iterates over a copy, since setStatus can move each object out of this set.
		for (ObjectId id : members.toArray(new ObjectId[members.size()])) {
			// The manager sees the object before its loaded state is dropped.
			id.manager.preClear(id.object);
			if (!keepFields) {
				id.dropLoadedState();
			}
			id.setStatus(id.manager.statusTable.hollow);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
