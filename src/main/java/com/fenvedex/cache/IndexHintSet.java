package com.fenvedex.cache;

/**
 * The equality hints a plan step could answer through an index (the type of
 * {@link GroupPlan#matchIndexHints}); plans over extents use no index, so no step offers any.
 */
public final class IndexHintSet {
}
