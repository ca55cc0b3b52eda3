package com.fenvedex.o;

/**
 * A message of an operation that a store does not support.
 */
public final class UnsupportedMessage {

    final String text;

    public UnsupportedMessage(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
