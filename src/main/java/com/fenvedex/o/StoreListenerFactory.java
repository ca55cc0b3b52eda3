package com.fenvedex.o;

import com.fenvedex.cache.ObjectStore;

/**
 * Creates the change listener of a store.
 */
public interface StoreListenerFactory {

    StoreListener createListener(MST store, ObjectStore schema);
}
