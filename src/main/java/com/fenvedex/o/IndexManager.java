package com.fenvedex.o;

import java.util.TreeMap;

import com.fenvedex.cache.ExplainNode;

/**
 * The index manager of a store: counts the record writes and deletes that commits apply to each
 * index since the schema was last reset.
 */
public final class IndexManager {

    final MST store;
    /**
     * A TreeMap, so export lists indexes in ascending id order.
     */
    final TreeMap<Integer, long[]> counts = new TreeMap<>();

    public IndexManager(MST store) {
        this.store = store;
    }

    synchronized void count(int indexId, int writes, int deletes) {
        // Each index gets {writes, deletes}, starting at zero on its first count.
        long[] c = counts.computeIfAbsent(indexId, k -> new long[2]);
        c[0] += writes;
        c[1] += deletes;
    }

    /** Forgets the counts, as the schema they were taken for changed. */
    public synchronized void reset() {
        counts.clear();
    }

    synchronized ExplainNode export() {
        ExplainNode node = new ExplainNode("Writes", counts.size());
        // Each child reads like "3 written, 1 deleted" under the name the store gives the index.
        counts.forEach((id, c) -> node.add(new ExplainNode(store.getIndexName(id), c[0] + " written, " + c[1] + " deleted")));
        return node;
    }
}
