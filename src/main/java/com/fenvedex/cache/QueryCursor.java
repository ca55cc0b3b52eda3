package com.fenvedex.cache;

/**
 * The references of the objects a delete query matched.
 */
public final class QueryCursor {

	ChangeGroup changes;

	QueryCursor(ChangeGroup changes) {
		this.changes = changes;
	}

	/**
	 * True only for exactly one match; getSingle reads index 0 without a size check.
	 */
	public boolean isSingle() {
		return changes.size() == 1;
	}

	public Value getSingle() {
		return changes.get(0);
	}

	public ChangeGroup getChanges() {
		return changes;
	}

	public void close() {
		changes.release();
	}
}
