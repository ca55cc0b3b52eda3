package com.fenvedex.cache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Finds the context entry of any object: the open contexts are asked in turn.
 */
public final class EntityLookup {

	/**
	 * Weak references, so contexts that are never unregistered can still be garbage collected.
	 */
	static final ArrayList<WeakReference<DatabaseContext>> contexts = new ArrayList<>();

	static synchronized void register(DatabaseContext context) {
		// References to collected contexts are purged on each register.
		contexts.removeIf(r -> r.get() == null);
		contexts.add(new WeakReference<>(context));
	}

	static synchronized void unregister(DatabaseContext context) {
		contexts.removeIf(r -> r.get() == null || r.get() == context);
	}

	/**
	 * Returns the entry of a managed object, or null for any other object.
	 */
	public static ObjectId getEntity(Object o) {
		if (o == null) {
			return null;
		}
		Object[] refs;
		synchronized (EntityLookup.class) {
			// The list is copied under the lock and searched outside it. The first context that
			// knows the object wins.
			refs = contexts.toArray();
		}
		for (Object r : refs) {
			DatabaseContext c = ((WeakReference<DatabaseContext>) r).get();
			ObjectId id = c != null ? c.entries.get(o) : null;
			if (id != null) {
				return id;
			}
		}
		return null;
	}
}
