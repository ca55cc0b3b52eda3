/*
 * Holds two licence flags, activation and OEM, which are set once when code in this package
 * creates it.
 */
package com.fenvedex.o;

/**
 * The licence state of a database.
 */
public final class License {

    final boolean activation;
    final boolean oem;

    License(boolean activation, boolean oem) {
        this.activation = activation;
        this.oem = oem;
    }

    public boolean getActivation() {
        return activation;
    }

    public boolean getOem() {
        return oem;
    }
}
