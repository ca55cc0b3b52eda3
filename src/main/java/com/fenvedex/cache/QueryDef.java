package com.fenvedex.cache;

import java.util.Objects;

/**
 * A named query kept in the schema: its name, text and hints.
 */
public final class QueryDef extends SerializableDef {

	final String name;
	final String text;
	final FastHashMap hints;

	public QueryDef(String name, String text, FastHashMap hints) {
		this.name = name;
		this.text = text;
		this.hints = hints;
	}

	public String getName() {
		return name;
	}

	public String getQueryText() {
		return text;
	}

	public FastHashMap getHints() {
		return hints;
	}

	/** Returns the class that declares the query (JDO: its queries are scoped to it), or null. */
	public String getClassName() {
		return getHint("class");
	}

	/**
	 * Returns the value of a hint, or null.
	 */
	public String getHint(String hint) {
		return hints != null ? (String) hints.get(hint) : null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof QueryDef))
			return false;
		QueryDef other = (QueryDef) o;
		// A null hint table counts as empty, so null and empty hints compare equal.
		FastHashMap h1 = hints != null ? hints : FastHashMap.EMPTY, h2 = other.hints != null ? other.hints : FastHashMap.EMPTY;
		return name.equals(other.name) && text.equals(other.text) && h1.equals(h2);
	}

	@Override
	public int hashCode() {
		// Hints stay out of the hash; equal objects still hash alike because equality needs the
		// same name and text.
		return Objects.hash(name, text);
	}

	@Override
	public void write(ByteWriter writer, boolean withSlot) {
		// Layout: name, text, then the hint table (empty when null); readAll reads each entry in
		// this order.
		writer.writeString(name);
		writer.writeString(text);
		(hints != null ? hints : FastHashMap.EMPTY).writeTo(writer);
	}

	public static QueryDef[] readAll(ByteReader reader) {
		// A signed count comes first, then the entries as write lays them out.
		QueryDef[] defs = new QueryDef[reader.readSignedInt()];
		for (int i = 0; i < defs.length; i++)
			defs[i] = new QueryDef(reader.readString(), reader.readString(), FastHashMap.read(reader));
		return defs;
	}

	@Override
	public ExplainNode export() {
		ExplainNode node = new ExplainNode("Query", name);
		node.add("text", text);
		// No hints entry when the table is null or empty.
		if (hints != null && !hints.isEmpty())
			node.add("hints", hints.toString());
		return node;
	}

	@Override
	public String toString() {
		return name + ": " + text;
	}
}
