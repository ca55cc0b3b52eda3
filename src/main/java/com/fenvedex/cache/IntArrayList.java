/*
 * A growable int list: values are appended at the end, read by position, and copied out trimmed to
 * the current size.
 */
package com.fenvedex.cache;

import java.util.Arrays;

/**
 * A growable array of ints.
 */
public final class IntArrayList {

	int[] items;
	int size;

	public IntArrayList(int capacity) {
		// The capacity is raised to at least 1, so a capacity of 0 or less still makes a usable
		// array.
		items = new int[Math.max(capacity, 1)];
	}

	public IntArrayList(int[] items) {
		// The list works on a clone, so later adds never write into the caller's array; null gives
		// an empty list.
		this.items = items != null ? items.clone() : new int[0];
		this.size = this.items.length;
	}

	public void add(int item) {
		if (size == items.length) {
			// Growth is size*2+1, which also works from an empty array: 0 becomes 1, and 4 becomes
			// 9.
			items = Arrays.copyOf(items, size * 2 + 1);
		}
		items[size++] = item;
	}

	public int get(int ix) {
		return items[ix];
	}

	public int size() {
		return size;
	}

	public int[] toArray() {
		return Arrays.copyOf(items, size);
	}

	@Override
	public String toString() {
		return Arrays.toString(toArray());
	}
}
