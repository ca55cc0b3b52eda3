package com.fenvedex.o;

/**
 * A bound of a key range: a key and whether the key itself is excluded.
 */
public final class RangeBound {

    final BoundKey bound;
    final boolean exclusive;

    /**
     * When exclusive is true, the bound key itself is outside the range.
     */
    public RangeBound(BoundKey bound, boolean exclusive) {
        this.bound = bound;
        this.exclusive = exclusive;
    }
}
