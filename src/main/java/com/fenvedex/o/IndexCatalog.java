package com.fenvedex.o;

import java.util.Arrays;
import java.util.Comparator;

import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.ObjectHashTable;
import com.fenvedex.cache.TypeInfo;

/**
 * The index catalog of a snapshot: its B-tree descriptors by index id, and the data trees of
 * B-tree selections resolved over them.
 */
public final class IndexCatalog {

    final ObjectHashTable indexMap = new ObjectHashTable(16, 0.5f);
    final FastHashMap treeIdCache = new FastHashMap(16, 0.5f);

    public ObjectHashTable getIndexMap() {
        return indexMap;
    }

    public FastHashMap getTreeIdCache() {
        return treeIdCache;
    }

    /** Returns the descriptors ordered by index id. */
    public TypeInfo[] getIndexes() {
        // The descriptors are sorted by index id into a new array on each call.
        Object[] values = indexMap.values();
        TypeInfo[] r = new TypeInfo[values.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (TypeInfo) values[i];
        }
        Arrays.sort(r, Comparator.comparingInt(TypeInfo::getIndexId));
        return r;
    }

    /** Returns a copy with the same descriptors and an empty selection cache. */
    IndexCatalog copy() {
        IndexCatalog c = new IndexCatalog();
        for (Object o : indexMap.values()) {
            // The descriptors are shared with the copy, not copied; treeIdCache starts empty.
            c.indexMap.put(((TypeInfo) o).getIndexId(), o);
        }
        return c;
    }
}
