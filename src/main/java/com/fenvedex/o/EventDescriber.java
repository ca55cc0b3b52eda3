/*
 * Adds each part of an event record to an explain node under a fixed label.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ExplainNode;
import com.fenvedex.cache.Value;

/**
 * Renders event records: time, kind and detail.
 */
public final class EventDescriber {

    static final String[] LABELS = { "Time", "Event", "Detail" };

    public static void describe(ExplainNode node, CompoundValue event) {
        Value[] parts = event.getParts();
        for (int i = 0; i < parts.length; i++) {
            // Parts beyond the third are labelled "Value": a four-part event gets Time, Event,
            // Detail, Value.
            node.add(i < LABELS.length ? LABELS[i] : "Value", parts[i].toObject());
        }
    }
}
