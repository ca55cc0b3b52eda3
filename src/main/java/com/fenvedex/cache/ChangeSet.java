package com.fenvedex.cache;

/**
 * The changes of a transaction, a group per type.
 */
public final class ChangeSet {

	final ChangeGroup[] groups;

	public ChangeSet(ChangeGroup[] groups) {
		// Kept as given; getGroups returns this same array.
		this.groups = groups;
	}

	public ChangeGroup[] getGroups() {
		return groups;
	}
}
