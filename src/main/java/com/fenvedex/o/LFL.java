package com.fenvedex.o;

/**
 * A message of an operation that a store does not support.
 */
public final class LFL {

    final String text;

    public LFL(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
