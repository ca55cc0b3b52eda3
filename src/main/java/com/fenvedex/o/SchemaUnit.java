package com.fenvedex.o;

/**
 * The unit of a schema: what the schema catalog and the type repository are built for.
 */
public final class SchemaUnit {

    /**
     * equals is not overridden, so units with the same name are still distinct objects.
     */
    public static final SchemaUnit DEFAULT = new SchemaUnit("default");

    final String name;

    public SchemaUnit(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
