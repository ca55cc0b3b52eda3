package com.fenvedex.cache;

import java.util.PriorityQueue;

/**
 * A binary heap of comparable objects, smallest first.
 */
public final class PriorityHeap {

	final PriorityQueue<Object> queue;

	public PriorityHeap(int capacity) {
		// Elements must be Comparable to one another; any other element fails on add with
		// ClassCastException.
		queue = new PriorityQueue<>(capacity);
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public void add(Object o) {
		queue.add(o);
	}

	public Object poll() {
		// Returns null when the heap is empty.
		return queue.poll();
	}
}
