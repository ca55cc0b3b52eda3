/*
 * A JDO test employee using datastore identity; its constructor copies the given tags and adds the
 * employee to its department's staff when a department is given. Its query "named" takes the
 * parameter :min, returns employees older than it, and sorts them by age. JDept declares a query
 * with the same name.
 */
package com.fenvedex.app.query;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Query;

/** A JDO employee with a named JDOQL query. */
@PersistenceCapable
@Query(name = "named", value = "SELECT FROM com.fenvedex.app.query.JEmp WHERE age > :min ORDER BY age")
public class JEmp {
    public String name;
    public int age;
    public Double salary;
    public JDept dept;
    public List<String> tags = new ArrayList<String>();

    public JEmp() {
    }

    public JEmp(String name, int age, Double salary, JDept dept, String... tags) {
        this.name = name;
        this.age = age;
        this.salary = salary;
        this.dept = dept;
        for (String tag : tags)
            this.tags.add(tag);
        if (dept != null)
            dept.staff.add(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
