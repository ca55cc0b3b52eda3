package com.fenvedex.cache;

/**
 * A selection of B-trees by index id: a type's stored objects, with or without its subtypes,
 * or a system tree, chained to further selections. System trees have ids of 0 and below.
 */
public final class IdentityCache {

	/** The index table. */
	public static final IdentityCache INDEXES = new IdentityCache(0, false, null);
	/** The schema records. */
	public static final IdentityCache DATA = new IdentityCache(-1, false, null);
	/** The objects by object id. */
	public static final IdentityCache OBJECTS = new IdentityCache(-2, false, null);
	/** The named locks and names. */
	public static final IdentityCache NAMES = new IdentityCache(-3, false, null);
	/** The event log. */
	public static final IdentityCache EVENTS = new IdentityCache(-4, false, null);

	final int typeId;
	final boolean includeSubtypes;
	final IdentityCache next;

	public IdentityCache(int typeId, boolean includeSubtypes, IdentityCache next) {
		this.typeId = typeId;
		this.includeSubtypes = includeSubtypes;
		this.next = next;
	}

	/**
	 * The type id is also the index id.
	 */
	public int getIndexId() {
		return typeId;
	}

	public boolean includesSubtypes() {
		return includeSubtypes;
	}

	public IdentityCache getNext() {
		return next;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IdentityCache)) {
			return false;
		}
		IdentityCache c = (IdentityCache) o;
		// Chains are equal only when every link matches, compared recursively.
		return c.typeId == typeId && c.includeSubtypes == includeSubtypes && ObjectHelper.equal(c.next, next);
	}

	@Override
	public int hashCode() {
		// Covers the whole chain, like equals. For example, id 5 with subtypes and no next gives
		// 11.
		return typeId * 2 + (includeSubtypes ? 1 : 0) + (next != null ? 31 * next.hashCode() : 0);
	}
}
