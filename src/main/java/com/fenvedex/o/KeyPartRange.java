/*
 * One link in a chain of key ranges, each with an optional lower and upper bound and an identity
 * cache target. Bounds compare through BoundKey, which can narrow a composite key to the parts
 * [keyPart, keyPart + keyParts).
 */
package com.fenvedex.o;

import com.fenvedex.cache.IdentityCache;
import com.fenvedex.cache.Value;

/**
 * A key range: bounds compared over the key parts [keyPart, keyPart + keyParts) of composite keys
 * when the bound is not composite itself; a null bound leaves its end open.
 */
public final class KeyPartRange implements TargetedKeyRange {

    final int keyPart;
    final int keyParts;
    final RangeBound lower;
    final RangeBound upper;
    final IdentityCache target;
    /**
     * The range scanned after this one, or null at the end of the chain.
     */
    final KeyPartRange next;

    /**
     * Bounds given as plain values are inclusive.
     */
    public KeyPartRange(int keyPart, int keyParts, Value lo, Value hi, IdentityCache target, KeyPartRange next) {
        this(keyPart, keyParts, lo != null ? new RangeBound(new BoundKey(lo), false) : null,
                hi != null ? new RangeBound(new BoundKey(hi), false) : null, target, next);
    }

    public KeyPartRange(int keyPart, int keyParts, RangeBound lo, RangeBound hi, IdentityCache target, KeyPartRange next) {
        this.keyPart = keyPart;
        this.keyParts = keyParts;
        this.lower = lo;
        this.upper = hi;
        this.target = target;
        this.next = next;
    }

    @Override
    public boolean isBelow(Value key) {
        if (lower == null) {
            return false;
        }
        // d is key compared with the bound; with keyPart 1 and keyParts 1, key (a,b,c) is compared
        // by b alone.
        int d = lower.bound.compareKey(key, keyPart, keyParts);
        // For an exclusive lower bound 5, key 5 gives d == 0 and counts as below, as does key 4.
        return d < 0 || d == 0 && lower.exclusive;
    }

    @Override
    public boolean isAbove(Value key) {
        if (upper == null) {
            return false;
        }
        int d = upper.bound.compareKey(key, keyPart, keyParts);
        // For an inclusive upper bound 9, key 9 gives d == 0 and stays in range; key 10 is above.
        return d > 0 || d == 0 && upper.exclusive;
    }

    @Override
    public Value getLower() {
        return lower != null ? lower.bound.value : null;
    }

    @Override
    public Value getUpper() {
        return upper != null ? upper.bound.value : null;
    }

    @Override
    public KeyRange getNext() {
        return next;
    }

    @Override
    public IdentityCache getTarget() {
        return target;
    }
}
