package com.fenvedex.o;

import com.fenvedex.cache.Value;

/**
 * A range of keys.
 */
public interface KeyRange {

    /** Tells whether a key is below the lower bound of the range. */
    boolean isBelow(Value key);

    /** Tells whether a key is above the upper bound of the range. */
    boolean isAbove(Value key);

    /** Returns the lower bound key or null when open. */
    Value getLower();

    /** Returns the upper bound key or null when open. */
    Value getUpper();

    /** Returns the range scanned after this one, or null. */
    KeyRange getNext();
}
