package com.fenvedex.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The named fetch groups of a factory or a manager, chained to the set of the factory. Every
 * change of a group or of the set moves the change time, so that fetch plans drop their caches.
 */
public final class FetchGroupSet {

	/**
	 * All sets share one clock, so change times from factory and manager sets compare with each
	 * other and with FetchPlanResult.time.
	 */
	static final AtomicLong clock = new AtomicLong();

	public final FetchGroupSet parent;
	final ObjectStore store;
	/** The groups by class name and group name. */
	final HashMap<String, FetchGroupRef> groups = new HashMap<>();
	volatile long changeTime;

	public FetchGroupSet(FetchGroupSet parent, ObjectStore store) {
		this.parent = parent;
		this.store = store;
	}

	static String keyOf(Class cls, String name) {
		// For example, a class p.A and the group "default" give the key "p.A#default".
		return cls.getName() + '#' + name;
	}

	void changed() {
		changeTime = clock.incrementAndGet();
	}

	/**
	 * Returns the time of the last change of a group of this set.
	 */
	public long getChangeTime() {
		return changeTime;
	}

	/**
	 * Returns the group of a class and name in this set or a set it is chained to, or null.
	 */
	synchronized FetchGroupRef lookup(Class cls, String name) {
		FetchGroupRef g = groups.get(keyOf(cls, name));
		// Falls back to the parent chain while this set's lock is held, so locks are always taken
		// child before parent.
		return g != null || parent == null ? g : parent.lookup(cls, name);
	}

	/**
	 * Returns the group of a class and name, creating it when needed: as a copy of the group of
	 * the factory's set, or with the members of the predefined group of that name ("default",
	 * "all" and the other categories) or of the class's @FetchGroup of that name, or as a copy of
	 * the group of the class's superclass; else empty.
	 */
	public synchronized FetchGroupRef getGroupRef(Class cls, String name) {
		FetchGroupRef g = groups.get(keyOf(cls, name));
		if (g != null) {
			return g;
		}
		g = newGroup(cls, name);
		// A group found in the parent chain is copied, so changes here leave the factory's group
		// untouched.
		FetchGroupRef base = parent != null ? parent.lookup(cls, name) : null;
		if (base == null) {
			boolean declared = false;
			if (FetchGroupRef.isCategory(name)) {
				g.expand(name);
			} else {
				declared = g.expandDeclared();
			}
			// Superclass groups are consulted only when the class declares nothing. For category
			// names they add to the members already expanded.
			for (Class c = cls.getSuperclass(); base == null && !declared && c != null; c = c.getSuperclass()) {
				base = lookup(c, name);
			}
		}
		if (base != null) {
			g.copy(base);
		}
		// A created group is cached without changed(), so getting a group does not invalidate
		// plans.
		groups.put(keyOf(cls, name), g);
		return g;
	}

	/**
	 * Returns a new group that belongs to no set until it is added.
	 */
	public FetchGroupRef newGroup(Class cls, String name) {
		return new FetchGroupRef(cls, name, this);
	}

	/**
	 * Makes a group active in this set; it becomes unmodifiable.
	 */
	public synchronized void add(FetchGroupRef group) {
		// Replaces any group of the same class and name.
		group.setUnmodifiable();
		groups.put(keyOf(group.type, group.name), group);
		changed();
	}

	public synchronized void remove(Class cls, String name) {
		groups.remove(keyOf(cls, name));
		changed();
	}

	public synchronized void clear() {
		groups.clear();
		changed();
	}

	public synchronized Set getGroups() {
		return new HashSet<>(groups.values());
	}
}
