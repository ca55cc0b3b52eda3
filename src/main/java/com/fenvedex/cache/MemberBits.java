package com.fenvedex.cache;

import java.util.BitSet;

/**
 * A set of member indexes.
 */
public final class MemberBits {

	/**
	 * The set grows as needed, so any non-negative index can be set; an index never set reads
	 * false.
	 */
	final BitSet bits = new BitSet();

	public void set(int ix) {
		bits.set(ix);
	}

	public boolean get(int ix) {
		return bits.get(ix);
	}
}
