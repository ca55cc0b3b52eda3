package com.fenvedex.o;

/**
 * A path whose size a store can estimate.
 */
public final class StoragePath {

    /**
     * Returned unchanged by toString.
     */
    final String path;

    public StoragePath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
