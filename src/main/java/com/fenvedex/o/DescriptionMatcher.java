package com.fenvedex.o;

import java.util.Map;

import com.fenvedex.cache.FastHashMap;

/**
 * Matches described objects against filters.
 */
public final class DescriptionMatcher {

    /** Tells whether every entry of the filter equals the same entry of the object's description. */
    public static boolean matches(Object o, FastHashMap filter) {
        // A null or empty filter matches anything, even an object that cannot describe itself.
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        if (!(o instanceof Describable)) {
            return false;
        }
        FastHashMap d = new FastHashMap(8, 0.5f);
        ((Describable) o).describe(d);
        for (Map.Entry<Object, Object> e : filter.entrySet()) {
            Object v = d.get(e.getKey());
            // Values compare as strings, so 5 matches "5"; a key missing from the description
            // never matches.
            if (v == null || !String.valueOf(v).equals(String.valueOf(e.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
