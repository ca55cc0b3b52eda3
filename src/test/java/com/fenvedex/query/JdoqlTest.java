/*
 * Runs JDOQL queries through a JDO PersistenceManager and checks the results by name. fill stores
 * three departments, one of them without staff, four employees and one JBoss. It then commits,
 * closes and reopens the factory. close shuts the manager if it is still open, and then the
 * factory. names prints a result collection element by element, and run executes a single-string
 * query with positional parameters through it. The tests cover the API and single-string forms,
 * variables, null navigation, ranges, parameters, unique results, errors and a serialized query.
 */
package com.fenvedex.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedex.app.query.JBoss;
import com.fenvedex.app.query.JDept;
import com.fenvedex.app.query.JEmp;
import com.fenvedex.app.query.NameAge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JDOQL through a PersistenceManager on a database file, and the rules it rests on. */
public class JdoqlTest {

    @TempDir
    Path dir;
    PersistenceManagerFactory pmf;
    PersistenceManager pm;

    /**
     * Each call builds a new factory from the connection URL alone, so the reopen in fill reaches
     * the same file.
     */
    PersistenceManagerFactory open() {
        Properties p = new Properties();
        p.setProperty("javax.jdo.option.ConnectionURL", dir.resolve("jdoql.db").toString());
        return JDOHelper.getPersistenceManagerFactory(p);
    }

    @BeforeEach
    void fill() {
        pmf = open();
        pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        JDept rd = new JDept("R&D"), sales = new JDept("Sales"), empty = new JDept("Empty");
        // Eve is a JBoss in Sales with bonus 7, and queries on JEmp include her unless the extent
        // excludes subclasses.
        pm.makePersistentAll(Arrays.asList(rd, sales, empty, new JEmp("Ann", 30, 100.0, rd, "x", "y"),
                new JEmp("Bob", 40, 200.0, rd), new JEmp("Cid", 25, null, sales, "y"), new JEmp("Dan", 40, 50.0, null),
                new JBoss("Eve", 50, 300.0, sales, 7)));
        pm.currentTransaction().commit();
        pm.close();
        pmf.close();
        pmf = open(); // the queries run on the reopened file
        pm = pmf.getPersistenceManager();
    }

    @AfterEach
    void close() {
        if (!pm.isClosed())
            pm.close();
        pmf.close();
    }

    /**
     * Casts the result to a collection; employees and departments print as their names, as the
     * expectations show.
     */
    static List<String> names(Object results) {
        List<String> names = new ArrayList<String>();
        for (Object o : (Collection<?>) results)
            names.add(String.valueOf(o));
        return names;
    }

    @Test
    void jdoqlQueries() {
        // With minAge 30 and prefix "A" only Ann matches; with an empty prefix every employee aged
        // 30 or more matches, ordered Eve 50, Bob 40, Dan 40, Ann 30.
        Query q = pm.newQuery(JEmp.class, "age >= minAge && name.startsWith(prefix)");
        q.declareParameters("int minAge, String prefix");
        q.setOrdering("age descending, name ascending");
        assertEquals(Arrays.asList("Ann"), names(q.executeWithArray(30, "A")));
        assertEquals(Arrays.asList("Eve", "Bob", "Dan", "Ann"), names(q.execute(30, "")));
        // The map form binds the same two parameters by name.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("minAge", 30);
        params.put("prefix", "A");
        assertEquals(Arrays.asList("Ann"), names(q.executeWithMap(params)));

        // single string with imports, variables, grouping, result class, range
        assertEquals(Arrays.asList("Eve", "Bob"), names(pm.newQuery(
                "SELECT name FROM JEmp WHERE salary > :s import com.fenvedex.app.query.JEmp ORDER BY salary DESC RANGE 0, 2")
                .execute(60.0)));
        // e is bound to each staff member: R&D has Bob, 40 with salary 200, under 250, while
        // Sales's only member over 35 is Eve at 300.
        assertEquals(Arrays.asList("R&D"), names(pm.newQuery("SELECT FROM " + JDept.class.getName()
                + " WHERE staff.contains(e) && e.age > 35 && e.salary < 250 VARIABLES JEmp e").execute()));
        // Dan is filtered out by dept != null before grouping, and only R&D has two rows.
        Query grouped = pm.newQuery(JEmp.class);
        grouped.setResult("dept.name, count(this)");
        grouped.setFilter("dept != null");
        grouped.setGrouping("dept.name having count(this) > 1");
        grouped.setOrdering("dept.name ascending");
        List<?> groups = (List<?>) grouped.execute();
        assertEquals("[R&D, 2]", Arrays.toString((Object[]) groups.get(0)));
        // setResultClass fills NameAge from name and age, which prints as name/age; Dan matches by
        // his null dept, Cid and Eve by Sales.
        Query typed = pm.newQuery(JEmp.class, "dept == null || dept.name == 'Sales'");
        typed.setResult("name, age");
        typed.setResultClass(NameAge.class);
        typed.setOrdering("name ascending");
        assertEquals("[Cid/25, Dan/40, Eve/50]", names(typed.execute()).toString());
        // Cid's null salary is left out of the average: (100 + 200 + 50 + 300) / 4 = 162.5, where
        // counting him would give 130.
        assertEquals(162.5, (Double) pm.newQuery("SELECT avg(salary) FROM " + JEmp.class.getName()).execute(), 1e-9);
        // A unique query returns the object itself, or null when nothing matches;
        // parametersAndUnique shows it throws when two match.
        Query unique = pm.newQuery(JEmp.class, "name == n");
        unique.declareParameters("String n");
        unique.setUnique(true);
        assertEquals(40, ((JEmp) unique.execute("Dan")).age);
        assertNull(unique.execute("Nobody"));

        // named query, extent without subclasses, candidate collection, ODBQL
        assertEquals(Arrays.asList("Bob", "Dan", "Eve"), names(pm.newNamedQuery(JEmp.class, "named").execute(35)));
        // Each class has its own query named "named"; with 35 the JEmp one gives Bob, Dan and Eve,
        // and the JDept one gives just Sales.
        assertEquals(Arrays.asList("Sales"), names(pm.newNamedQuery(JDept.class, "named").execute()), "a named query of its class");
        // With false the extent excludes subclasses, so Eve, a JBoss aged 50, is missing from the
        // age > 35 result.
        assertEquals(Arrays.asList("Bob", "Dan"), names(pm.newQuery(pm.getExtent(JEmp.class, false), "age > 35").execute()));
        List<?> all = (List<?>) pm.newQuery(JEmp.class).execute();
        // The filter runs over a copy of all employees passed as candidates, and only Cid is under
        // 30.
        assertEquals(Arrays.asList("Cid"), names(pm.newQuery(JEmp.class, new ArrayList<Object>(all), "age < 30").execute()));
        assertNotNull(pm.getServerDate());

        // delete by query, seen by the next query; closed results cannot be read
        pm.currentTransaction().begin();
        Query rd = pm.newQuery(JDept.class, "name == 'R&D'");
        rd.setUnique(true);
        ((JDept) rd.execute()).staff.removeIf(e -> e.age == 40); // no reference is left to the deleted
        // deletePersistentAll returns the number deleted, Bob and Dan, leaving Ann, Cid and Eve.
        assertEquals(2, pm.newQuery(JEmp.class, "age == 40").deletePersistentAll());
        pm.currentTransaction().commit();
        // The results reject add, and after closeAll even size() throws JDOUserException.
        Query rest = pm.newQuery(JEmp.class);
        Collection<?> left = (Collection<?>) rest.execute();
        assertEquals(3, left.size());
        assertThrows(UnsupportedOperationException.class, () -> ((Collection<Object>) left).add("x"));
        rest.closeAll();
        assertThrows(JDOUserException.class, () -> left.size());
    }

    /**
     * Parameters bind in order, to the implicit parameters or range bounds as they appear in the
     * query.
     */
    List<String> run(String query, Object... params) {
        return names(pm.newQuery(query).executeWithArray(params));
    }

    @Test
    void variablesBoundThroughContains() {
        String emp = JEmp.class.getName(), dept = JDept.class.getName();
        // each candidate once, though two of its staff match
        assertEquals(Arrays.asList("R&D", "Sales"), run("SELECT FROM " + dept + " WHERE staff.contains(e) && e.salary > 90 ORDER BY name"));
        // a variable in the result gives a row per binding
        assertEquals(Arrays.asList("Ann", "Bob"), run("SELECT e.name FROM " + dept
                + " WHERE name == 'R&D' && staff.contains(e) VARIABLES JEmp e ORDER BY e.name"));
        // t ranges over each employee's tags: Ann has x and y, Cid has y, so both match
        // startsWith('y').
        assertEquals(Arrays.asList("Ann", "Cid"), run("SELECT FROM " + emp + " WHERE tags.contains(t) && t.startsWith('y') ORDER BY name"));
        // Ann is passed as the :a parameter; the departments whose staff lack her are Empty and
        // Sales.
        JEmp ann = (JEmp) ((List<?>) pm.newQuery("SELECT FROM " + emp + " WHERE name == 'Ann'").execute()).get(0);
        assertEquals(Arrays.asList("Empty", "Sales"), run("SELECT FROM " + dept + " WHERE !staff.contains(:a) ORDER BY name", ann));
        // a variable declared with a subclass of the elements binds the elements of that subclass
        assertEquals(Arrays.asList("Sales"), run("SELECT FROM " + dept + " WHERE staff.contains(b) && b.bonus > 5 VARIABLES JBoss b"));
        // a variable not bound by contains ranges over its extent
        assertEquals(4, run("SELECT FROM " + emp + " WHERE b.bonus > 5 && age < b.age VARIABLES JBoss b").size());
        // The instanceof guard and the bare cast give the same result, Eve: a cast that does not
        // apply makes the condition false rather than failing the query.
        assertEquals(Arrays.asList("Eve"), run("SELECT FROM " + emp + " WHERE this instanceof JBoss && ((JBoss) this).bonus > 5"));
        assertEquals(Arrays.asList("Eve"), run("SELECT FROM " + emp + " WHERE ((JBoss) this).bonus > 5"));
        // Java null semantics
        assertEquals(Arrays.asList("Dan"), run("SELECT FROM " + emp + " WHERE dept == null"));
        // Cid's null salary counts as not equal to 100.0, so he stays in the result.
        assertEquals(Arrays.asList("Bob", "Cid", "Dan", "Eve"), run("SELECT FROM " + emp + " WHERE salary != 100.0 ORDER BY name"));
        // Ages within 5 of 40 are Bob and Dan; Ann at 30 and Eve at 50 fall outside.
        assertEquals(Arrays.asList("Bob", "Dan"), run("SELECT FROM " + emp + " WHERE Math.abs(age - 40) <= 5 ORDER BY name"));
        // navigation through null makes the navigating subexpression false (14.6.2)
        assertEquals(Arrays.asList("Ann", "Bob"), run("SELECT FROM " + emp + " WHERE dept.name != 'Sales' ORDER BY name"));
        // Dan's null dept makes dept.name == 'Sales' false, so its negation is true and he
        // appears, unlike in the != form above.
        assertEquals(Arrays.asList("Ann", "Bob", "Dan"), run("SELECT FROM " + emp + " WHERE !(dept.name == 'Sales') ORDER BY name"));
        // Dan's null dept makes both sides false, and every other employee's department has staff,
        // so nothing matches.
        assertEquals(Arrays.asList(), run("SELECT FROM " + emp + " WHERE dept.name == null || dept.staff.isEmpty()"));
        // ~x equals -x - 1, so only age 30 gives -31: Ann.
        assertEquals(Arrays.asList("Ann"), run("SELECT FROM " + emp + " WHERE ~age == -31"));
    }

    @Test
    void orderingWithRange() {
        Query q = pm.newQuery(JEmp.class);
        // The order is Eve, Bob, Dan, Ann, Cid; range 1 to 3 excludes its end, giving Bob and Dan,
        // and "3, 10" gives the rest from index 3, Ann and Cid.
        q.setOrdering("age descending, name ascending");
        q.setRange(1, 3);
        assertEquals(Arrays.asList("Bob", "Dan"), names(q.execute()));
        q.setRange("3, 10");
        assertEquals(Arrays.asList("Ann", "Cid"), names(q.execute()));
        // Range bounds can be parameters: 1 and 3 over Ann, Bob, Cid, Dan, Eve give Bob and Cid.
        assertEquals(Arrays.asList("Bob", "Cid"), run("SELECT FROM " + JEmp.class.getName() + " ORDER BY name RANGE :from, :to", 1, 3));
    }

    @Test
    void parametersAndUnique() {
        String emp = JEmp.class.getName();
        // Ages strictly between 26 and 45 are Ann 30, Bob 40 and Dan 40.
        assertEquals(Arrays.asList("Ann", "Bob", "Dan"), run("SELECT FROM " + emp + " WHERE age > :min && age < :max ORDER BY name", 26, 45));
        // SELECT UNIQUE returns the JDept itself, not a collection.
        JDept sales = (JDept) pm.newQuery("SELECT UNIQUE FROM " + JDept.class.getName() + " WHERE name == 'Sales'").execute();
        Query q = pm.newQuery(JEmp.class, "dept == d");
        q.declareParameters("JDept d"); // the candidate's package is imported
        q.setOrdering("name ascending");
        assertEquals(Arrays.asList("Cid", "Eve"), names(q.execute(sales)));
        // Running without the declared parameter throws, and so does the unique query below, which
        // matches both Bob and Dan.
        assertThrows(JDOUserException.class, () -> q.execute());
        Query unique = pm.newQuery(JEmp.class, "age == 40");
        unique.setUnique(true);
        assertThrows(JDOUserException.class, () -> unique.execute());
    }

    @Test
    void errors() {
        // The message must name a syntax problem; an unknown field, WHERE after ORDER BY and an
        // unknown class each also throw JDOUserException.
        JDOUserException e = assertThrows(JDOUserException.class, () -> pm.newQuery(JEmp.class, "age >> 3").execute());
        assertTrue(e.getMessage().contains("syntax"), e.getMessage());
        assertThrows(JDOUserException.class, () -> pm.newQuery(JEmp.class, "wage > 3").execute());
        assertThrows(JDOUserException.class, () -> pm.newQuery("SELECT FROM JEmp ORDER BY age WHERE age > 3").execute());
        assertThrows(JDOUserException.class, () -> pm.newQuery("SELECT FROM NoSuchClass").execute());
    }

    @Test
    void languageFactory() {
        // Naming the language Query.JDOQL with a single string gives the same query; only Cid is
        // under 30.
        assertEquals(Arrays.asList("Cid"), names(pm.newQuery(Query.JDOQL, "SELECT FROM " + JEmp.class.getName() + " WHERE age < 30").execute()));
    }

    @Test
    void serializedQuery() throws Exception {
        // The query goes through Java serialization and back, and newQuery(copy) gives a query
        // that still keeps only Cid.
        Query q = pm.newQuery(JEmp.class, "age < 30");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(q);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(Arrays.asList("Cid"), names(pm.newQuery(copy).execute()));
    }
}
