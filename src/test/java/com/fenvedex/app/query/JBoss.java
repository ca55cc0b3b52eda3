/*
 * A JDO subclass of JEmp that adds a bonus; its constructor passes no tags, so the inherited tags
 * list stays empty.
 */
package com.fenvedex.app.query;

import javax.jdo.annotations.PersistenceCapable;

/** A JDO employee subclass. */
@PersistenceCapable
public class JBoss extends JEmp {
    public int bonus;

    public JBoss() {
    }

    public JBoss(String name, int age, Double salary, JDept dept, int bonus) {
        super(name, age, salary, dept);
        this.bonus = bonus;
    }
}
