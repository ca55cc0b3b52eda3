package com.fenvedex.app.query;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.annotations.PersistenceCapable;

/** A JDO department (datastore identity) with its staff. */
@PersistenceCapable
public class JDept {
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
