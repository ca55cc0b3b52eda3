package com.fenvedex.o;

import com.fenvedex.cache.ObjectStore;

/**
 * The change and status listener of a store.
 */
public interface StoreListener {

    Object readStatus(QRQ request, ObjectStore schema);

    /** Drops what the listener derived from the schema. */
    void reset();

    /** Reports a commit that changed objects of a type. */
    void typeChanged(long snapshotId, int typeId);

    void closeListener();
}
