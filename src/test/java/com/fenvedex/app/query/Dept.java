/*
 * A JPA test department with an assigned key, a one-to-many staff list that the Emp constructor
 * fills, and an element-collection map of bonuses keyed by Emp entities. toString returns the
 * name, so query results print as names.
 */
package com.fenvedex.app.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Dept {
    @Id
    public long id;
    public String name;
    @OneToMany
    public List<Emp> staff = new ArrayList<Emp>();
    @ElementCollection
    public Map<Emp, Integer> bonus = new HashMap<Emp, Integer>();

    public Dept() {
    }

    public Dept(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
