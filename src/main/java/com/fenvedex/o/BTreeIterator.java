package com.fenvedex.o;

/**
 * An iterator over B-tree entries that reports each entry to its result.
 */
public interface BTreeIterator {

    /** Reports the next entry; false at the end. */
    boolean next();

    void close();
}
