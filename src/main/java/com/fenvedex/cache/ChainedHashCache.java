package com.fenvedex.cache;

/**
 * A chained hash table with an LRU list and a byte budget.
 */
public abstract class ChainedHashCache {

	Linkable[] buckets;
	final float loadFactor;
	long capacity;
	int count;
	long usedBytes;
	/** The least recently used entry. */
	ChainedEntry eldest;
	/** The most recently used entry. */
	ChainedEntry newest;

	protected ChainedHashCache(int initialBuckets, float loadFactor, int unused, long capacity) {
		this.loadFactor = loadFactor;
		this.capacity = capacity;
		this.buckets = createBuckets(initialBuckets);
	}

	protected abstract Linkable[] createBuckets(int n);

	public synchronized void clear() {
		// Keeps the current bucket count; all entries and their byte total are dropped.
		buckets = createBuckets(buckets.length);
		count = 0;
		usedBytes = 0;
		eldest = newest = null;
	}

	/**
	 * Counts the entry about to be added, growing the table when it is too full.
	 */
	protected void prepareAdd() {
		// The count goes up first, so the entry being added is included. With 11 buckets and a
		// load factor of 0.75, the ninth entry grows the table to 23 buckets.
		if (++count > buckets.length * loadFactor) {
			Linkable[] old = buckets;
			buckets = createBuckets(old.length * 2 + 1);
			for (Linkable e : old) {
				while (e != null) {
					// Read before addToBucket, which overwrites the entry's next link.
					Linkable next = e.getNext();
					// Masking the sign bit keeps the index non-negative for negative hash codes;
					// evictEntry must use the same formula to find the entry.
					addToBucket((((ChainedEntry) e).hashCode() & 0x7FFFFFFF) % buckets.length, (ChainedEntry) e);
					e = next;
				}
			}
		}
	}

	protected void addToBucket(int ix, ChainedEntry e) {
		e.setNext(buckets[ix]);
		buckets[ix] = e;
	}

	/**
	 * Makes an entry the most recently used.
	 */
	protected void linkLru(ChainedEntry e) {
		e.lruPrev = newest;
		e.lruLink = e; // marks the entry as listed until a newer one follows
		if (newest != null) {
			newest.lruLink = e;
		} else {
			eldest = e;
		}
		newest = e;
	}

	protected void unlinkLru(ChainedEntry e) {
		// An entry linked to itself is the newest, so it has no newer neighbour.
		ChainedEntry next = e.lruLink == e ? null : e.lruLink;
		if (e.lruPrev != null) {
			// When e was the newest, its older neighbour becomes the newest and links to itself to
			// mark that.
			e.lruPrev.lruLink = next != null ? next : e.lruPrev;
		} else {
			eldest = next;
		}
		if (next != null) {
			next.lruPrev = e.lruPrev;
		} else {
			newest = e.lruPrev;
		}
		e.lruLink = e.lruPrev = null;
	}

	/**
	 * Removes an entry from its bucket and from the LRU list.
	 */
	protected void evictEntry(ChainedEntry e) {
		int ix = (e.hashCode() & 0x7FFFFFFF) % buckets.length;
		Linkable prev = null;
		for (Linkable cur = buckets[ix]; cur != null; prev = cur, cur = cur.getNext()) {
			if (cur == e) {
				if (prev == null) {
					buckets[ix] = e.getNext();
				} else {
					prev.setNext(e.getNext());
				}
				// The count changes only for an entry found in its bucket.
				count--;
				break;
			}
		}
		unlinkLru(e);
		usedBytes -= e.size();
	}
}
