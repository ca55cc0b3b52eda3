/*
 * A JPA subclass of Emp for TREAT queries; its constructor passes a null salary and no tags to
 * Emp.
 */
package com.fenvedex.app.query;

import javax.persistence.Entity;

/** An employee subclass, for TREAT. */
@Entity
public class Lead extends Emp {
    public int bonus;

    public Lead() {
    }

    public Lead(long id, String name, int age, Dept dept, int bonus) {
        super(id, name, age, null, dept);
        this.bonus = bonus;
    }
}
