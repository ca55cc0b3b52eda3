package com.fenvedex.o;

/**
 * A reply to a status request.
 */
public final class QRS {

    final Object value;

    /**
     * Holds the given value as is, with no checks.
     */
    public QRS(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
