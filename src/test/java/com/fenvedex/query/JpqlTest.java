/*
 * Runs JPQL queries against a database file and checks the results, including null handling,
 * joins, grouping, paging, bulk updates, locking and error cases. Before each test, fill writes
 * two departments and four employees in one transaction and then reopens the factory, so every
 * query reads stored data. The helpers names, page and joined turn query results into string lists
 * for the assertions. Each test uses the shared fields dir, emf and em, and close releases
 * whichever instances are current at the end.
 */
package com.fenvedex.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedex.app.jpa.Account;
import com.fenvedex.app.query.Dept;
import com.fenvedex.app.query.Emp;
import com.fenvedex.app.query.Lead;
import com.fenvedex.app.query.NameAge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JPQL through an EntityManager on a database file, and the rules the parser, planner and
 * executor rest on.
 */
public class JpqlTest {

    /**
     * JUnit injects a new temporary directory for each test, so each test gets its own database
     * file.
     */
    @TempDir
    Path dir;
    /**
     * Replaced in fill, and close releases it; jpqlQueries also swaps em for a new manager partway
     * through.
     */
    EntityManagerFactory emf;
    EntityManager em;

    @BeforeEach
    void fill() {
        // The first factory writes the fixture. It must be closed before the file is opened again
        // on the line below.
        emf = QueryTests.open(dir);
        em = emf.createEntityManager();
        em.getTransaction().begin();
        Dept rd = new Dept(1, "R&D"), sales = new Dept(2, "Sales");
        em.persist(rd);
        em.persist(sales);
        // The fixture ages are 30, 40, 25 and 40, and the salaries 100, 200, null and 50. Only Ann
        // and Cid carry the tag "y", which the MEMBER OF query depends on.
        em.persist(new Emp(11, "Ann", 30, 100.0, rd, "x", "y"));
        em.persist(new Emp(12, "Bob", 40, 200.0, rd));
        em.persist(new Emp(13, "Cid", 25, null, sales, "y"));
        // Dan has no department. Path joins, inner joins and the correlated subquery all drop him,
        // and only a LEFT JOIN keeps him.
        em.persist(new Emp(14, "Dan", 40, 50.0, null));
        // The commit must come before the close, or the four employees would not reach the file.
        em.getTransaction().commit();
        em.close();
        emf.close();
        emf = QueryTests.open(dir); // the queries run on the reopened file
        em = emf.createEntityManager();
    }

    @AfterEach
    void close() {
        // Closing an EntityManager that is already closed throws IllegalStateException, so the
        // check keeps teardown from failing.
        if (em.isOpen())
            em.close();
        emf.close();
    }

    /**
     * Takes the parameters as alternating name and value pairs. For example, names(q, "min", 35)
     * binds :min to 35; an odd count fails on params[i + 1].
     */
    List<String> names(String jpql, Object... params) {
        TypedQuery<Emp> q = em.createQuery(jpql, Emp.class);
        for (int i = 0; i < params.length; i += 2)
            q.setParameter((String) params[i], params[i + 1]);
        List<String> names = new ArrayList<String>();
        for (Emp e : q.getResultList())
            names.add(e.name);
        return names;
    }

    @Test
    void jpqlQueries() {
        // Ages above 35 match only Bob and Dan, both 40.
        assertEquals(List.of("Bob", "Dan"), names("SELECT e FROM Emp e WHERE e.age > :min ORDER BY e.name", "min", 35));
        assertEquals(List.of("Ann", "Cid"), em.createQuery("SELECT e.name FROM Emp e WHERE e.age < ?1 ORDER BY e.name")
                .setParameter(1, 35).getResultList());
        // The inner join drops Dan, who has no department, so three rows remain.
        assertEquals(List.of("R&D:Ann", "R&D:Bob", "Sales:Cid"), joined(em.createQuery(
                "SELECT d.name, e.name FROM Emp e JOIN e.dept d ORDER BY d.name, e.name", Object[].class).getResultList()));
        // DISTINCT merges the two employees of age 40.
        assertEquals(List.of(25, 30, 40), em.createQuery("SELECT DISTINCT e.age FROM Emp e ORDER BY e.age").getResultList());
        // R&D has Ann and Bob, a count of 2, while the Sales group of 1 fails the HAVING.
        assertEquals(List.of("R&D:2"), joined(em.createQuery(
                "SELECT d.name, COUNT(e) FROM Emp e JOIN e.dept d GROUP BY d.name HAVING COUNT(e) > 1", Object[].class)
                .getResultList()));
        Object[] stats = em.createQuery("SELECT COUNT(e), SUM(e.salary), AVG(e.age), MIN(e.name), MAX(e.age) FROM Emp e",
                Object[].class).getSingleResult();
        // SUM skips Cid's null salary: 100+200+50 = 350. AVG covers all four ages: (30+40+25+40)/4
        // = 33.75. COUNT comes back as a Long, shown as 4.
        assertEquals("[4, 350.0, 33.75, Ann, 40]", java.util.Arrays.toString(stats));
        // With name order Ann, Bob, Cid, Dan, an offset of 1 and a limit of 2 give Bob and Cid.
        assertEquals(List.of("Bob", "Cid"), page(1, 2));
        // The NEW expression builds a NameAge for each row. Only Cid has a null salary.
        assertEquals("Cid", em.createQuery("SELECT NEW com.fenvedex.app.query.NameAge(e.name, e.age) FROM Emp e"
                + " WHERE e.salary IS NULL", NameAge.class).getSingleResult().name);
        Tuple t = em.createQuery("SELECT e.name AS n, e.age AS a FROM Emp e WHERE e.id = 11", Tuple.class).getSingleResult();
        assertEquals("Ann", t.get("n"));
        // Tuple elements can be read by alias or by position. Position 1 is the age, 30.
        assertEquals(30, t.get(1));
        assertEquals(List.of("Ann", "Cid"), names("SELECT e FROM Emp e WHERE 'y' MEMBER OF e.tags ORDER BY e.name"));
        // The subquery average is 33.75, so only the two employees aged 40 pass.
        assertEquals(List.of("Bob", "Dan"), names("SELECT e FROM Emp e WHERE e.age > (SELECT AVG(x.age) FROM Emp x)"
                + " ORDER BY e.name"));
        // a correlated subquery runs for each row, though the one above runs once
        assertEquals(List.of("Bob", "Cid"), names("SELECT e FROM Emp e WHERE e.age = (SELECT MAX(x.age) FROM Emp x"
                + " WHERE x.dept = e.dept) ORDER BY e.name"));
        // No age is above 99, so there is no row, while the next query finds four rows.
        assertThrows(NoResultException.class, () -> em.createQuery("SELECT e FROM Emp e WHERE e.age > 99").getSingleResult());
        assertThrows(NonUniqueResultException.class, () -> em.createQuery("SELECT e FROM Emp e").getSingleResult());
        // named query from @NamedQuery
        assertEquals(List.of("Bob"), em.createNamedQuery("Emp.byName", Emp.class).setParameter("name", "Bob")
                .getResultList().stream().map(e -> e.name).collect(java.util.stream.Collectors.toList()));
        // UPDATE and DELETE, seen by the next query and kept by the commit
        em.getTransaction().begin();
        // Bob and Dan go from 40 to 41, and executeUpdate returns 2, the number of changed rows.
        assertEquals(2, em.createQuery("UPDATE Emp e SET e.age = e.age + 1 WHERE e.age = 40").executeUpdate());
        // The bulk update is visible to a query in the same transaction before the commit.
        assertEquals(List.of("Bob", "Dan"), names("SELECT e FROM Emp e WHERE e.age = 41 ORDER BY e.name"));
        assertEquals(1, em.createQuery("DELETE FROM Emp e WHERE e.name = 'Dan'").executeUpdate());
        // After Dan is deleted, COUNT gives the Long 3.
        assertEquals(3L, em.createQuery("SELECT COUNT(e) FROM Emp e").getSingleResult());
        em.getTransaction().commit();
        em.close();
        // A fresh manager after the commit reads the stored result: Bob is at 41 and Dan is gone.
        em = emf.createEntityManager();
        assertEquals(List.of("Bob"), names("SELECT e FROM Emp e WHERE e.age = 41"));
        // lock mode, flush mode and hints (the lock itself is taken through EntityManager.lock)
        TypedQuery<Emp> q = em.createQuery("SELECT e FROM Emp e WHERE e.name = 'Ann'", Emp.class)
                .setLockMode(LockModeType.PESSIMISTIC_WRITE).setFlushMode(FlushModeType.COMMIT)
                .setHint("javax.persistence.query.timeout", 5000).setHint("objectdb.query.explanation", true);
        assertEquals(LockModeType.PESSIMISTIC_WRITE, q.getLockMode());
        assertEquals(FlushModeType.COMMIT, q.getFlushMode());
        assertEquals(5000, q.getHints().get("javax.persistence.query.timeout"));
        // JPA requires a transaction for a query lock mode other than NONE. No transaction is open
        // here, so the lock mode is reset before the query runs.
        assertEquals("Ann", q.setLockMode(LockModeType.NONE).getSingleResult().name);
        // The explanation hint is filled in only when the query runs, with a text that describes
        // the plan steps.
        assertTrue(q.getHints().get("objectdb.query.explanation").toString().contains("Filter the results of step 1"));
        // a query's lock mode locks the entities it finds
        em.getTransaction().begin();
        // Inside a transaction, the PESSIMISTIC_WRITE query takes a write lock on Ann, the one
        // entity it returns.
        q.setLockMode(LockModeType.PESSIMISTIC_WRITE).getResultList();
        EntityManager other = emf.createEntityManager();
        other.getTransaction().begin();
        Emp ann = other.find(Emp.class, 11L);
        // A second manager cannot lock Ann while em holds the lock. With a 100 ms lock timeout, it
        // fails with a PersistenceException.
        assertThrows(javax.persistence.PersistenceException.class,
                () -> other.lock(ann, LockModeType.PESSIMISTIC_WRITE, Map.of("javax.persistence.lock.timeout", 100)));
        other.close();
        // The rollback ends em's transaction and releases the lock on Ann.
        em.getTransaction().rollback();
    }

    /**
     * first is a zero-based offset into the rows ordered by name, and max caps how many rows are
     * kept.
     */
    List<String> page(int first, int max) {
        List<String> names = new ArrayList<String>();
        for (Emp e : em.createQuery("SELECT e FROM Emp e ORDER BY e.name", Emp.class).setFirstResult(first)
                .setMaxResults(max).getResultList())
            names.add(e.name);
        return names;
    }

    /**
     * Joins the values of each row with ':'. A null value prints as "null", as in "Sales:null".
     */
    static List<String> joined(List<Object[]> rows) {
        List<String> list = new ArrayList<String>();
        for (Object[] row : rows) {
            StringBuilder sb = new StringBuilder();
            for (Object v : row)
                sb.append(sb.length() > 0 ? ":" : "").append(v);
            list.add(sb.toString());
        }
        return list;
    }

    @Test
    void precedenceAndNulls() {
        // AND binds tighter than OR; NOT and parentheses change it
        assertEquals(List.of("Ann", "Cid", "Dan"), names(
                "SELECT e FROM Emp e WHERE e.age > 28 AND e.name <> 'Bob' OR e.age = 25 ORDER BY e.name"));
        // With the parentheses, Bob (40) fails both parts inside them and Cid (25) fails age > 28,
        // which leaves Ann and Dan.
        assertEquals(List.of("Ann", "Dan"), names(
                "SELECT e FROM Emp e WHERE e.age > 28 AND (e.name <> 'Bob' OR e.age = 25) ORDER BY e.name"));
        // Multiplication binds first, so 1 + 2 * 3 = 7, with one row because id = 11 matches only
        // Ann.
        assertEquals(List.of(7), em.createQuery("SELECT 1 + 2 * 3 FROM Emp e WHERE e.id = 11").getResultList());
        // a comparison with NULL is unknown: neither it nor its negation holds
        assertEquals(List.of("Dan"), names("SELECT e FROM Emp e WHERE NOT (e.salary > 60)"));
        // null = null is unknown, so Cid drops out.
        assertEquals(List.of("Ann", "Bob", "Dan"), names("SELECT e FROM Emp e WHERE e.salary = e.salary ORDER BY e.name"));
        assertEquals(List.of("Cid"), names("SELECT e FROM Emp e WHERE e.salary IS NULL"));
        assertEquals(List.of("Dan"), names("SELECT e FROM Emp e WHERE e.dept IS NULL"));
        // a path through a single-valued association in SELECT is an inner join
        assertEquals(3, em.createQuery("SELECT e.dept FROM Emp e").getResultList().size());
        // Dan has no department and gives no row. The rest, in name order, are Ann and Bob in R&D
        // and Cid in Sales.
        assertEquals(List.of("R&D", "R&D", "Sales"), em.createQuery("SELECT e.dept.name FROM Emp e ORDER BY e.name").getResultList());
        // so is one in WHERE, also under OR, and in ORDER BY
        assertEquals(List.of("Ann", "Bob"), names("SELECT e FROM Emp e WHERE e.dept.name = 'R&D' OR e.age = 40 ORDER BY e.name"));
        // The path in ORDER BY also acts as an inner join, so Dan is left out of the sort.
        assertEquals(List.of("Ann", "Bob", "Cid"), names("SELECT e FROM Emp e ORDER BY e.dept.name, e.name"));
        // a java.time date compares with CURRENT_DATE and date literals
        assertEquals(4, names("SELECT e FROM Emp e WHERE :d < CURRENT_DATE AND :d = {d '2000-01-02'}", "d", java.time.LocalDate.of(2000, 1, 2)).size());
        // a LEFT JOIN keeps the employee without a department
        assertEquals(4, em.createQuery("SELECT e.name, d.name FROM Emp e LEFT JOIN e.dept d").getResultList().size());
        // aggregates skip nulls; SUM of nothing is null, COUNT of nothing 0
        Object[] none = (Object[]) em.createQuery("SELECT COUNT(e), SUM(e.salary) FROM Emp e WHERE e.age > 99").getSingleResult();
        // COUNT over an empty set is the Long 0, while SUM over an empty set is null.
        assertEquals(0L, none[0]);
        assertEquals(null, none[1]);
        // COUNT of a field skips nulls, so Cid's missing salary leaves 3.
        assertEquals(3L, em.createQuery("SELECT COUNT(e.salary) FROM Emp e").getSingleResult());
    }

    @Test
    void joinOnAndTreat() {
        // Adds Eve, a Lead, in department 2 (Sales), aged 50. She passes every TREAT(... AS
        // Lead).bonus > 5 test below.
        em.getTransaction().begin();
        em.persist(new Lead(15, "Eve", 50, em.find(Dept.class, 2L), 7));
        em.getTransaction().commit();
        // an ON condition selects the joined values; a LEFT JOIN keeps a department without any
        assertEquals(List.of("R&D:Bob", "Sales:Eve"), joined(em.createQuery("SELECT d.name, e.name FROM Dept d"
                + " LEFT JOIN d.staff e ON e.age > 35 ORDER BY d.name, e.name", Object[].class).getResultList()));
        // In R&D only Bob (40) is inside 35 to 45. In Sales, Cid (25) and Eve (50) both fail, so
        // the LEFT JOIN keeps Sales with a null employee.
        assertEquals(List.of("R&D:Bob", "Sales:null"), joined(em.createQuery("SELECT d.name, e.name FROM Dept d"
                + " LEFT JOIN d.staff e ON e.age > 35 AND e.age < 45 ORDER BY d.name", Object[].class).getResultList()));
        // Ann (30, salary 100) meets the condition. Cid's null salary makes salary > 0 unknown, so
        // the inner join drops Sales.
        assertEquals(List.of("R&D"), em.createQuery("SELECT d.name FROM Dept d JOIN d.staff e ON e.age < 35 AND e.salary > 0")
                .getResultList());
        // TREAT: a join binds only the subtype; in WHERE a predicate on another type is false
        assertEquals(List.of("Sales:Eve"), joined(em.createQuery("SELECT d.name, l.name FROM Dept d JOIN TREAT(d.staff AS Lead) l",
                Object[].class).getResultList()));
        // R&D has no Lead, so the LEFT JOIN gives it a null.
        assertEquals(List.of("R&D:null", "Sales:Eve"), joined(em.createQuery("SELECT d.name, l.name FROM Dept d"
                + " LEFT JOIN TREAT(d.staff AS Lead) l ORDER BY d.name", Object[].class).getResultList()));
        // Eve passes on her bonus and Cid on age < 26.
        assertEquals(List.of("Cid", "Eve"), names("SELECT e FROM Emp e WHERE TREAT(e AS Lead).bonus > 5 OR e.age < 26 ORDER BY e.name"));
        // For an employee who is not a Lead, the TREAT predicate is false rather than unknown, so
        // its negation holds. Only Eve, with bonus above 5, is excluded.
        assertEquals(List.of("Ann", "Bob", "Cid", "Dan"), names("SELECT e FROM Emp e WHERE NOT (TREAT(e AS Lead).bonus > 5)"
                + " ORDER BY e.name"));
    }

    @Test
    void bulkRunsNoCallbacks() {
        em.getTransaction().begin();
        em.persist(new Account(1, 10));
        em.persist(new Account(2, 20));
        em.getTransaction().commit();
        // Detaches the two accounts, so the find calls below load them from the store.
        em.clear();
        em.getTransaction().begin();
        Account one = em.find(Account.class, 1);
        // Empties the list right after loading, so any entry seen at the end would come from the
        // bulk statements.
        one.events.clear();
        // Updates both accounts in bulk, including the managed instance one.
        assertEquals(2, em.createQuery("UPDATE Account a SET a.balance = 0").executeUpdate());
        Account two = em.find(Account.class, 2);
        assertEquals(1, em.createQuery("DELETE FROM Account a WHERE a.number = 1").executeUpdate());
        em.getTransaction().commit();
        // After the commit, both loaded accounts still have empty event lists, so neither bulk
        // statement added to them.
        assertEquals(List.of(), one.events);
        assertEquals(List.of(), two.events);
        em.clear();
        // Only account 2 is left, and its balance is the 0 set by the update.
        assertEquals(List.of(0), em.createQuery("SELECT a.balance FROM Account a").getResultList());
    }

    @Test
    void groupingAndPaging() {
        List<Object[]> groups = em.createQuery("SELECT e.age, COUNT(e), MAX(e.name) FROM Emp e GROUP BY e.age"
                + " HAVING COUNT(e) >= 1 ORDER BY e.age DESC", Object[].class).getResultList();
        // Both employees aged 40 fall in one group, and MAX(name) gives Dan.
        assertEquals(List.of("40:2:Dan", "30:1:Ann", "25:1:Cid"), joined(groups));
        assertEquals(List.of("40:2"), joined(em.createQuery("SELECT e.age, COUNT(e) FROM Emp e GROUP BY e.age"
                + " HAVING COUNT(e) > 1", Object[].class).getResultList()));
        assertEquals(List.of("Bob", "Cid"), page(1, 2));
        // Past the first three names, only Dan is left; an offset of 9 passes all four rows, which
        // gives an empty list.
        assertEquals(List.of("Dan"), page(3, 10));
        assertEquals(List.of(), page(9, 10));
    }

    @Test
    void errors() {
        // The malformed query is accepted at creation time, and the error only surfaces when it
        // runs.
        Query bad = em.createQuery("SELECT e FROM Emp e WHERE e.age = ");
        assertThrows(IllegalArgumentException.class, bad::getResultList);
        assertThrows(IllegalArgumentException.class, () -> em.createQuery("SELECT e FROM Emp e WHERE e.nothing = 1")
                .getResultList());
        assertThrows(IllegalArgumentException.class, () -> em.createQuery("SELECT x FROM Nowhere x").getResultList());
        // a typed query's results must be of its class
        assertThrows(IllegalArgumentException.class, () -> em.createQuery("SELECT e.name FROM Emp e", Integer.class));
        // The named query returns Emp, so asking for Dept results is rejected when the query is
        // created.
        assertThrows(IllegalArgumentException.class, () -> em.createNamedQuery("Emp.byName", Dept.class));
        assertEquals(List.of(30), em.createQuery("SELECT e.age FROM Emp e WHERE e.id = 11", Integer.class).getResultList());
        Query unbound = em.createQuery("SELECT e FROM Emp e WHERE e.age = :age");
        // Running a query whose :age parameter was never bound throws IllegalStateException.
        assertThrows(IllegalStateException.class, unbound::getResultList);
        assertThrows(IllegalStateException.class, () -> em.createQuery("SELECT e FROM Emp e").executeUpdate());
        // A bulk DELETE outside a transaction is refused, and the count below confirms that all
        // four rows remain.
        assertThrows(TransactionRequiredException.class, () -> em.createQuery("DELETE FROM Emp e").executeUpdate());
        assertEquals(4L, em.createQuery("SELECT COUNT(e) FROM Emp e").getSingleResult());
        Map<String, Object> hints = em.createQuery("SELECT e.name AS n FROM Emp e").getHints();
        // An aliased SELECT exposes its tuple elements through this hint before it runs.
        assertTrue(hints.containsKey("objectdb.tuple-elements"));
    }
}
