package com.fenvedex.o;

import com.fenvedex.cache.FastHashMap;

/**
 * A part of a store that describes itself as name/value pairs.
 */
public interface Describable {

    /**
     * Adds name/value pairs; DescriptionMatcher compares them by their string forms.
     */
    void describe(FastHashMap map);
}
