package com.fenvedex.o;

/**
 * A named entry of a result: the key as a name and the decoded record.
 */
public final class NamedEntry {

    final String name;
    final Object value;

    /**
     * Both fields are final, so the entry never changes once built.
     */
    public NamedEntry(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
