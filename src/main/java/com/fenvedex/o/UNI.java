package com.fenvedex.o;

/**
 * The unit of a schema: what the schema catalog and the type repository are built for.
 */
public final class UNI {

    public static final UNI DEFAULT = new UNI("default");

    final String name;

    public UNI(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
