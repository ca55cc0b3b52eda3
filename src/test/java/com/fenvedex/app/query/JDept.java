package com.fenvedex.app.query;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Query;

/** A JDO department (datastore identity) with its staff and a named query of the same name as one of JEmp. */
@PersistenceCapable
@Query(name = "named", value = "SELECT FROM com.fenvedex.app.query.JDept WHERE name == 'Sales'")
public class JDept {
    /**
     * The named query shares the name "named" with JEmp's, so a lookup has to go by class.
     */
    public String name;
    public List<JEmp> staff = new ArrayList<JEmp>();

    public JDept() {
    }

    public JDept(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
