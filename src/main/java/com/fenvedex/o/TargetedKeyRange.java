package com.fenvedex.o;

import com.fenvedex.cache.IdentityCache;

/**
 * A range of keys that may name its own B-tree selection.
 */
public interface TargetedKeyRange extends KeyRange {

    /** Returns the selection of the range, or null for the caller's. */
    IdentityCache getTarget();
}
