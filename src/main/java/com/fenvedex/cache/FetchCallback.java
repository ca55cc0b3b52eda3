/*
 * Receives fetch requests for plain values, typed or whole instances and relations, each with a
 * depth and fetch context; FetchChains.fetchAll passes currentObject() as a relation's owner.
 */
package com.fenvedex.cache;

import com.fenvedex.spi.OType;

public interface FetchCallback {
    void fetchValue(Object value, int depth, FetchContext factory);
    void fetchTyped(InstanceProxy owner, OType type, int depth, FetchContext typeFactory,
			FetchContext factory);
    void fetchInstance(InstanceProxy owner, int depth, FetchContext factory, FetchContext iterFactory);
    void fetchRelation(Object owner, Object target, FieldMapping relation, int depth,
                       FetchContext factory);
    Object currentObject();
}
