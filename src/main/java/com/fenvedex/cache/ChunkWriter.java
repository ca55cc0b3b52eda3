package com.fenvedex.cache;

/**
 * Collects the record writes of a schema session into a change group of the schema tree.
 */
public final class ChunkWriter {

	final Configuration config;
	final String prefix;
	/**
	 * Every update of the session goes into this one group, keyed by the index id of
	 * IdentityCache.DATA.
	 */
	final ChangeGroup changes = new ChangeGroup(IdentityCache.DATA.getIndexId(), 8);

	public ChunkWriter(Configuration config, boolean compress, String prefix) {
		this.config = config;
		this.prefix = prefix;
	}

	public void add(FieldUpdate update, int sessionId, boolean log) {
		changes.add(update);
		Logger l = config.getLogger("schema");
		// Logs only when the caller asks and the schema logger accepts level 100.
		if (log && l.isLoggable(100)) {
			l.logText(prefix + sessionId + ": " + update.getOperation() + " " + update.getKey());
		}
	}

	public ChangeGroup getChanges() {
		return changes;
	}
}
