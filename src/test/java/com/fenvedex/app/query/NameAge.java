/*
 * An immutable result holder that constructor queries build from a name and an age; toString
 * prints it as name/age, such as Ann/30.
 */
package com.fenvedex.app.query;

/** A result class of constructor queries. */
public class NameAge {
    public final String name;
    public final int age;

    public NameAge(String name, int age) {
        this.name = name;
        this.age = age;
    }

    @Override
    public String toString() {
        return name + "/" + age;
    }
}
