package com.fenvedex.o;

/**
 * A path whose size a store can estimate.
 */
public final class WSL {

    final String path;

    public WSL(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
