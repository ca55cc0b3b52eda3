package com.fenvedex.cache;

import java.util.List;
import java.util.Set;

/**
 * The changes an UPDATE or DELETE query found: the objects to delete, or the assignments
 * (object, owner of the field, field, new value) to make. apply makes them in the context.
 */
public final class UpdateResult {

	final boolean delete;
	final List<Object[]> changes;
	final Stats stats = new Stats();

	UpdateResult(boolean delete, List<Object[]> changes) {
		this.delete = delete;
		this.changes = changes;
	}

	/** Deletes the objects or assigns the new values, without callbacks; counts the objects changed. */
	void apply(DatabaseContext database) {
		// This is an identity set, so an object hit by several assignments counts once and user
		// equals is never called.
		Set<Object> objects = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
		// The finally block restores bulkRunning even when a change throws.
		database.bulkRunning++;
		try {
			for (Object[] change : changes) {
				if (delete)
					database.deleteObject(change[0]);
				else if (change[1] != null)
					QueryExecutor.setMember(change[1], (String) change[2], change[3]);
				// An assignment with a null field owner is skipped, but its object is still
				// counted and marked.
				objects.add(change[0]);
				database.bulkChanged.put(change[0], change[0]);
			}
		} finally {
			database.bulkRunning--;
		}
		stats.count = objects.size();
	}

	public Stats getStats() {
		return stats;
	}

	/** The counts of an update. */
	public static final class Stats {
		int count;

		public int getCount() {
			return count;
		}
	}
}
