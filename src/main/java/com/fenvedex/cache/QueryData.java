package com.fenvedex.cache;

/**
 * The JDOQL parts of a query definition.
 */
public final class QueryData {
	public boolean unmodifiable, includeSubtypes, unique;
	/**
	 * QueryDefinition writes and reads these strings in this order, candidateType to range.
	 */
	public String candidateType, result, resultClass, filter, variables, parameters, imports, grouping, ordering, range;
}
