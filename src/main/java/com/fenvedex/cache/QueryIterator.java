package com.fenvedex.cache;

/**
 * Iterates the rows of a plan step: open, then advance until it answers false, then close.
 */
public interface QueryIterator {

	void open();

	/**
	 * Returns true while a row is current, and false once the rows are used up.
	 */
	boolean advance();

	void close();
}
