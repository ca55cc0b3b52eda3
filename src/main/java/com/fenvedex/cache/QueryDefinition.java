package com.fenvedex.cache;

/**
 * The definition of one query: its text (or JDOQL single string and parts) and its settings.
 */
public final class QueryDefinition {
	public int lockMode;
	/** The definition changed since its plan was built. */
	public boolean dirty;
	/** The query timeout in milliseconds (0 for none). */
	public int timeout;
	public int lockTimeout;
	public boolean lazyFetch;
	/** 1 JDOQL, 2 JPQL, other ODBQL. */
	public int language = 2;
	/** 0 before compile, 1 a compiled SELECT, 3 an UPDATE or DELETE. */
	public int state;
	public String text;
	public int kind;
	public String singleString;
	public boolean candidatesSet;
	public boolean rangeChanged;
	/** 1 execute, 2 delete. */
	public int operation;
	public QueryData jdoData;

	/** Tells whether the text is a JPQL UPDATE statement. */
	public Object getJpqlUpdate() {
		return startsWith("UPDATE");
	}

	/** Tells whether the text is a JPQL DELETE statement. */
	public Object getJpqlDelete() {
		return startsWith("DELETE");
	}

	Boolean startsWith(String keyword) {
		// A null text counts as empty, so both keyword checks answer false.
		String t = text != null ? text.trim() : "";
		// Case-insensitive, and the keyword must end the text or be followed by whitespace:
		// "delete from X" matches DELETE, "DELETED" does not.
		return t.regionMatches(true, 0, keyword, 0, keyword.length())
				&& (t.length() == keyword.length() || Character.isWhitespace(t.charAt(keyword.length())));
	}

	/**
	 * Only these fields are stored. After read, dirty, state, rangeChanged and operation keep
	 * their defaults.
	 */
	public void write(ByteWriter writer) {
		writer.writeInt(lockMode);
		writer.writeInt(timeout);
		writer.writeInt(lockTimeout);
		// Bits: 1 lazyFetch, 2 candidatesSet, 4 JDO parts follow; read decodes the same bits.
		writer.writeInt((lazyFetch ? 1 : 0) | (candidatesSet ? 2 : 0) | (jdoData != null ? 4 : 0));
		writer.writeInt(language);
		writer.writeInt(kind);
		writer.writeString(text);
		writer.writeString(singleString);
		if (jdoData != null) {
			QueryData d = jdoData;
			// Bits: 1 unmodifiable, 2 includeSubtypes, 4 unique; then the ten strings in
			// QueryData's order.
			writer.writeInt((d.unmodifiable ? 1 : 0) | (d.includeSubtypes ? 2 : 0) | (d.unique ? 4 : 0));
			for (String s : new String[] { d.candidateType, d.result, d.resultClass, d.filter, d.variables, d.parameters,
					d.imports, d.grouping, d.ordering, d.range })
				writer.writeString(s);
		}
	}

	public static QueryDefinition read(ByteReader reader) {
		QueryDefinition def = new QueryDefinition();
		// Must read in exactly the order write wrote.
		def.lockMode = reader.readInt();
		def.timeout = reader.readInt();
		def.lockTimeout = reader.readInt();
		int flags = reader.readInt();
		def.lazyFetch = (flags & 1) != 0;
		def.candidatesSet = (flags & 2) != 0;
		def.language = reader.readInt();
		def.kind = reader.readInt();
		def.text = reader.readString();
		def.singleString = reader.readString();
		if ((flags & 4) != 0) {
			QueryData d = def.jdoData = new QueryData();
			int f = reader.readInt();
			d.unmodifiable = (f & 1) != 0;
			d.includeSubtypes = (f & 2) != 0;
			d.unique = (f & 4) != 0;
			d.candidateType = reader.readString();
			d.result = reader.readString();
			d.resultClass = reader.readString();
			d.filter = reader.readString();
			d.variables = reader.readString();
			d.parameters = reader.readString();
			d.imports = reader.readString();
			d.grouping = reader.readString();
			d.ordering = reader.readString();
			d.range = reader.readString();
		}
		return def;
	}
}
