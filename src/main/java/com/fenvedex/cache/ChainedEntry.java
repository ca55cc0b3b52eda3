package com.fenvedex.cache;

/**
 * An entry of a {@link ChainedHashCache}: linked in its bucket and in the LRU list.
 */
public abstract class ChainedEntry implements Linkable {

	Linkable next;
	/** The newer neighbour in the LRU list; non-null while the entry is listed. */
	ChainedEntry lruLink;
	/**
	 * The older neighbour in the LRU list; null for the eldest entry and for an entry that is not
	 * listed.
	 */
	ChainedEntry lruPrev;

	@Override
	public Linkable getNext() {
		return next;
	}

	@Override
	public void setNext(Linkable next) {
		this.next = next;
	}

	@Override
	public boolean isValid() {
		// Every entry counts as valid unless a subclass says otherwise.
		return true;
	}

	public abstract boolean matchesObject(Object o);

	/**
	 * Returns the bytes that the entry takes.
	 */
	public abstract int size();
}
