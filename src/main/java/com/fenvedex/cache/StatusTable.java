package com.fenvedex.cache;

/**
 * The states of the managed objects of a context, each holding the objects in it.
 */
public final class StatusTable {

	/** Persistent nontransactional, loaded. */
	public LoadStatus nontransactional = new LoadStatus("persistent-nontransactional", LoadStatus.PERSISTENT);
	/** Hollow. */
	public LoadStatus hollow = new LoadStatus("hollow", LoadStatus.PERSISTENT | LoadStatus.HOLLOW);
	/** Persistent nontransactional, not loaded. */
	public LoadStatus nontransactionalHollow = new LoadStatus("persistent-nontransactional-hollow", LoadStatus.PERSISTENT | LoadStatus.HOLLOW);
	/** Persistent clean. */
	public LoadStatus clean = new LoadStatus("persistent-clean", LoadStatus.PERSISTENT | LoadStatus.TRANSACTIONAL);
	/** Transient clean, enhanced. */
	public LoadStatus transientCleanEnhanced = new LoadStatus("transient-clean", LoadStatus.TRANSACTIONAL);
	/** Transient clean. */
	public LoadStatus transientClean = new LoadStatus("transient-clean", LoadStatus.TRANSACTIONAL);
	/** Persistent new. */
	public final LoadStatus newObject = new LoadStatus("persistent-new",
			LoadStatus.PERSISTENT | LoadStatus.NEW | LoadStatus.DIRTY | LoadStatus.TRANSACTIONAL);
	/** Persistent dirty. */
	public final LoadStatus dirty = new LoadStatus("persistent-dirty",
			LoadStatus.PERSISTENT | LoadStatus.DIRTY | LoadStatus.TRANSACTIONAL);
	/** Persistent deleted. */
	public final LoadStatus deleted = new LoadStatus("persistent-deleted",
			LoadStatus.PERSISTENT | LoadStatus.DELETED | LoadStatus.DIRTY | LoadStatus.TRANSACTIONAL);
	/** Persistent new, deleted. */
	public final LoadStatus newDeleted = new LoadStatus("persistent-new-deleted",
			LoadStatus.PERSISTENT | LoadStatus.NEW | LoadStatus.DELETED | LoadStatus.DIRTY | LoadStatus.TRANSACTIONAL);
	/** Detached. */
	public final LoadStatus detached = new LoadStatus("detached", LoadStatus.DETACHED);

	/**
	 * Returns all the managed objects.
	 */
	public Object[] managedObjects() {
		ArrayListSet<Object> all = new ArrayListSet<>(16);
		// Detached is not in this list, so detached objects are never returned. The two
		// transient-clean states have the same name and flags and are separate instances.
		for (LoadStatus st : new LoadStatus[] { nontransactional, hollow, nontransactionalHollow, clean, transientCleanEnhanced, transientClean, newObject, dirty, deleted, newDeleted }) {
			for (ObjectId id : st.members) {
				all.add(id.getObject());
			}
		}
		return all.toArray();
	}

	/**
	 * Refreshes all the transactional objects.
	 */
	public void refreshTransactional() {
		// Only the persistent-clean and persistent-dirty states are reloaded; new and deleted
		// objects are left as they are.
		for (LoadStatus st : new LoadStatus[] { clean, dirty }) {
			// Iterates over a copy, so any change reload makes to the member set cannot disturb
			// the loop.
			for (ObjectId id : st.members.toArray(new ObjectId[st.members.size()])) {
				id.manager.reload(id, true);
			}
		}
	}
}
