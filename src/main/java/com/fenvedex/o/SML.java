package com.fenvedex.o;

/**
 * A bound of a key range: a key and whether the key itself is excluded.
 */
public final class SML {

    final VOW bound;
    final boolean exclusive;

    public SML(VOW bound, boolean exclusive) {
        this.bound = bound;
        this.exclusive = exclusive;
    }
}
