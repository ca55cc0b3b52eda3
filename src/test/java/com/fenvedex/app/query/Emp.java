/*
 * A JPA test employee with an assigned key, a many-to-one department, an element collection of
 * tags and the named query Emp.byName. The full constructor copies the tags and adds the new
 * employee to its department's staff. Both sides of the relation therefore agree in memory before
 * anything is stored.
 */
package com.fenvedex.app.query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;

@Entity
@NamedQuery(name = "Emp.byName", query = "SELECT e FROM Emp e WHERE e.name = :name")
public class Emp {
    @Id
    public long id;
    public String name;
    public int age;
    /**
     * A Double wrapper, so a missing salary is null, as Lead passes it.
     */
    public Double salary;
    @ManyToOne
    public Dept dept;
    @ElementCollection
    public List<String> tags = new ArrayList<String>();

    public Emp() {
    }

    public Emp(long id, String name, int age, Double salary, Dept dept, String... tags) {
        this.id = id;
        this.name = name;
        this.age = age;
        this.salary = salary;
        this.dept = dept;
        for (String tag : tags)
            this.tags.add(tag);
        // A null department skips the staff link, so an employee can exist without a department.
        if (dept != null)
            dept.staff.add(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
