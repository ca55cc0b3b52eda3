/*
 * Keeps elements in an Object array that doubles when full, with size counting the used slots.
 * Lookups scan linearly: indexOf matches by identity, while addIfAbsent and remove(Object) use
 * ObjectHelper.equal.
 */
package com.fenvedex.cache;

import java.util.Arrays;

/**
 * A growable array of objects. Elements keep their insertion order, and add appends duplicates;
 * indexOf compares by identity.
 */
public class ArrayListSet<E> {

	Object[] items;
	int size;

	public ArrayListSet(int capacity) {
		// At least one slot, because add grows by doubling and twice zero would stay zero.
		items = new Object[Math.max(capacity, 1)];
	}

	public ArrayListSet(Object[] items) {
		// Keeps at least one slot for the same reason; size is the given length.
		this.items = Arrays.copyOf(items, Math.max(items.length, 1));
		this.size = items.length;
	}

	public boolean add(Object item) {
		if (size == items.length) {
			// Capacity goes 1, 2, 4, 8 and so on.
			items = Arrays.copyOf(items, size * 2);
		}
		items[size++] = item;
		return true;
	}

	public void addAll(Object[] array) {
		for (Object item : array) {
			add(item);
		}
	}

	public boolean addIfAbsent(Object item) {
		for (int i = 0; i < size; i++) {
			if (ObjectHelper.equal(items[i], item)) {
				return false;
			}
		}
		return add(item);
	}

	@SuppressWarnings("unchecked")
	public E get(int ix) {
		return (E) items[ix];
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int indexOf(Object item) {
		for (int i = 0; i < size; i++) {
			if (items[i] == item) {
				return i;
			}
		}
		return -1;
	}

	public Object removeLast() {
		// On an empty list --size gives -1 and the access throws ArrayIndexOutOfBoundsException.
		Object item = items[--size];
		items[size] = null;
		return item;
	}

	public Object remove(int ix) {
		Object item = items[ix];
		// With size 4, remove(1) copies 4-1-1 = 2 elements down one place, and size becomes 3.
		System.arraycopy(items, ix + 1, items, ix, --size - ix);
		items[size] = null;
		return item;
	}

	public boolean remove(Object item) {
		for (int i = 0; i < size; i++) {
			if (ObjectHelper.equal(items[i], item)) {
				remove(i);
				return true;
			}
		}
		return false;
	}

	public void clear() {
		// Only used slots are nulled, which drops references and keeps the capacity.
		Arrays.fill(items, 0, size, null);
		size = 0;
	}

	public Object[] toArray() {
		return Arrays.copyOf(items, size);
	}

	public <T> T[] toArray(T[] array) {
		// The target must hold at least size elements; its slots past size are left as they were.
		System.arraycopy(items, 0, array, 0, size);
		return array;
	}

	public void copyTo(Object[] array) {
		System.arraycopy(items, 0, array, 0, size);
	}

	public String[] toStringArray() {
		return toArray(new String[size]);
	}

	/**
	 * Returns the elements separated by ", ".
	 */
	public String join() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append(i > 0 ? ", " : "").append(items[i]);
		}
		return sb.toString();
	}

	public String toListString() {
		return join();
	}

	@Override
	public String toString() {
		// Two elements a and b give "[a, b]".
		return '[' + join() + ']';
	}
}
