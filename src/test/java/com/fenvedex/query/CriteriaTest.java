/*
 * Checks that queries built with the CriteriaBuilder return the same rows as the JPQL strings they
 * mirror. Before each test, fill stores two departments and four employees in a new file and
 * commits. close then shuts the manager and the factory. rows turns a result of any shape into
 * strings. same first checks the JPQL rows against the expected strings and then checks the
 * criteria rows against the JPQL rows, so each case pins both languages to one answer.
 */
package com.fenvedex.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvedex.app.query.Dept;
import com.fenvedex.app.query.Emp;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Criteria queries give the same results as the JPQL they stand for.
 */
public class CriteriaTest {

    @TempDir
    Path dir;
    /**
     * Set anew by fill before each test and closed by close after it; cb is taken only after the
     * data is committed.
     */
    EntityManagerFactory emf;
    EntityManager em;
    CriteriaBuilder cb;

    @BeforeEach
    void fill() {
        emf = QueryTests.open(dir);
        em = emf.createEntityManager();
        em.getTransaction().begin();
        Dept rd = new Dept(1, "R&D"), sales = new Dept(2, "Sales");
        em.persist(rd);
        em.persist(sales);
        // Ann is the only key in R&D's bonus map, with value 5, which the map join case reads
        // back.
        Emp ann = new Emp(11, "Ann", 30, 100.0, rd, "x", "y");
        rd.bonus.put(ann, 5);
        em.persist(ann);
        em.persist(new Emp(12, "Bob", 40, 200.0, rd));
        em.persist(new Emp(13, "Cid", 25, null, sales, "y"));
        // Dan has no department, so joins on dept leave him out and departments count only three
        // employees.
        em.persist(new Emp(14, "Dan", 40, 50.0, null));
        em.getTransaction().commit();
        cb = em.getCriteriaBuilder();
    }

    @AfterEach
    void close() {
        em.close();
        emf.close();
    }

    /** The rows of a query as text, for comparing results of any shape. */
    static List<String> rows(javax.persistence.Query q) {
        List<String> list = new ArrayList<String>();
        for (Object row : q.getResultList())
            list.add(row instanceof Object[] ? Arrays.toString((Object[]) row)
                    : row instanceof Tuple ? Arrays.toString(((Tuple) row).toArray()) : String.valueOf(row));
        return list;
    }

    void same(String jpql, CriteriaQuery<?> criteria, String... expected) {
        // Checking the JPQL rows first shows whether a failure lies in the JPQL answer before the
        // criteria rows are compared.
        List<String> fromJpql = rows(em.createQuery(jpql));
        assertEquals(Arrays.asList(expected), fromJpql);
        assertEquals(fromJpql, rows(em.createQuery(criteria)));
    }

    @Test
    void criteriaQueries() {
        // select, where (with a literal), order
        CriteriaQuery<Emp> q1 = cb.createQuery(Emp.class);
        Root<Emp> e1 = q1.from(Emp.class);
        // Ages above 28 are Ann 30, Bob 40 and Dan 40; only Ann and Dan end in n, and descending
        // name order puts Dan first.
        q1.select(e1).where(cb.gt(e1.get("age"), 28), cb.like(e1.get("name"), "%n")).orderBy(cb.desc(e1.get("name")));
        same("SELECT e FROM Emp e WHERE e.age > 28 AND e.name LIKE '%n' ORDER BY e.name DESC", q1, "Dan", "Ann");

        // multiselect over a join, ordered
        CriteriaQuery<Object[]> q2 = cb.createQuery(Object[].class);
        Root<Emp> e2 = q2.from(Emp.class);
        Join<Emp, Dept> d2 = e2.join("dept");
        // Dan's null department drops him from the inner join, leaving three rows.
        q2.multiselect(d2.get("name"), e2.get("name")).orderBy(cb.asc(d2.get("name")), cb.asc(e2.get("name")));
        same("SELECT d.name, e.name FROM Emp e JOIN e.dept d ORDER BY d.name, e.name", q2,
                "[R&D, Ann]", "[R&D, Bob]", "[Sales, Cid]");

        // group by, having, aggregates as a tuple
        CriteriaQuery<Tuple> q3 = cb.createTupleQuery();
        Root<Emp> e3 = q3.from(Emp.class);
        // Ages 30, 40, 25, 40 form three groups; only 40 has more than one row, giving [40, 2],
        // and alias n reads the count back as a Long.
        q3.multiselect(e3.get("age").alias("age"), cb.count(e3).alias("n")).groupBy(e3.get("age"))
                .having(cb.gt(cb.count(e3), 1L));
        same("SELECT e.age, COUNT(e) FROM Emp e GROUP BY e.age HAVING COUNT(e) > 1", q3, "[40, 2]");
        assertEquals(2L, em.createQuery(q3).getSingleResult().get("n"));

        // a parameter
        CriteriaQuery<String> q4 = cb.createQuery(String.class);
        Root<Emp> e4 = q4.from(Emp.class);
        // The parameter binds either through the ParameterExpression or by its name "min"; with 35
        // both give Bob and Dan.
        ParameterExpression<Integer> min = cb.parameter(Integer.class, "min");
        q4.select(e4.<String>get("name")).where(cb.ge(e4.<Integer>get("age"), min)).orderBy(cb.asc(e4.get("name")));
        assertEquals(List.of("Bob", "Dan"), em.createQuery(q4).setParameter(min, 35).getResultList());
        assertEquals(em.createQuery("SELECT e.name FROM Emp e WHERE e.age >= :min ORDER BY e.name").setParameter("min", 35)
                .getResultList(), em.createQuery(q4).setParameter("min", 35).getResultList());

        // subqueries: a scalar one and a correlated EXISTS
        CriteriaQuery<Emp> q5 = cb.createQuery(Emp.class);
        Root<Emp> e5 = q5.from(Emp.class);
        Subquery<Double> avg = q5.subquery(Double.class);
        Root<Emp> x5 = avg.from(Emp.class);
        // The average age is (30 + 40 + 25 + 40) / 4 = 33.75, so only the two employees aged 40
        // pass.
        avg.select(cb.avg(x5.<Integer>get("age")));
        q5.select(e5).where(cb.gt(e5.<Integer>get("age"), avg)).orderBy(cb.asc(e5.get("name")));
        same("SELECT e FROM Emp e WHERE e.age > (SELECT AVG(x.age) FROM Emp x) ORDER BY e.name", q5, "Bob", "Dan");

        CriteriaQuery<Emp> q6 = cb.createQuery(Emp.class);
        Root<Emp> e6 = q6.from(Emp.class);
        Subquery<Emp> older = q6.subquery(Emp.class);
        Root<Emp> x6 = older.from(Emp.class);
        // correlate ties outer to each e6 row, so the subquery looks for someone older per
        // employee: Ann (30) and Cid (25) have one, the 40s do not.
        Root<Emp> outer = older.correlate(e6);
        older.select(x6).where(cb.gt(x6.<Integer>get("age"), outer.<Integer>get("age")));
        q6.select(e6).where(cb.exists(older)).orderBy(cb.asc(e6.get("name")));
        same("SELECT e FROM Emp e WHERE EXISTS (SELECT x FROM Emp x WHERE x.age > e.age) ORDER BY e.name", q6, "Ann", "Cid");

        // distinct, IN, IS NULL and a member of a collection
        CriteriaQuery<Integer> q7 = cb.createQuery(Integer.class);
        Root<Emp> e7 = q7.from(Emp.class);
        // Ages 25 or 40 match Cid, Bob and Dan, and Cid's null salary matches too; distinct folds
        // the two 40s, leaving 25 and 40.
        q7.select(e7.<Integer>get("age")).distinct(true).where(cb.or(e7.get("age").in(25, 40), cb.isNull(e7.get("salary"))))
                .orderBy(cb.asc(e7.get("age")));
        same("SELECT DISTINCT e.age FROM Emp e WHERE e.age IN (25, 40) OR e.salary IS NULL ORDER BY e.age", q7, "25", "40");

        // LOCATE(pattern, string), and tuple values found by their selections without aliases
        CriteriaQuery<Tuple> q8 = cb.createTupleQuery();
        Root<Emp> e8 = q8.from(Emp.class);
        Expression<String> name = e8.get("name");
        // The criteria form takes the string first and the pattern second; positions count from 1,
        // so Ann gives 2 and Dan 3, while Bob and Cid give 0 and drop out.
        Expression<Integer> at = cb.locate(name, "n");
        q8.multiselect(name, at).where(cb.gt(at, 0)).orderBy(cb.asc(name));
        same("SELECT e.name, LOCATE('n', e.name) FROM Emp e WHERE LOCATE('n', e.name) > 0 ORDER BY e.name", q8, "[Ann, 2]", "[Dan, 3]");
        // Index 1 is Dan in name order.
        Tuple dan = em.createQuery(q8).getResultList().get(1);
        assertEquals("Dan", dan.get(name));
        assertEquals(3, dan.get(at));

        // a subquery in the select list
        CriteriaQuery<Object[]> q9 = cb.createQuery(Object[].class);
        Root<Dept> d9 = q9.from(Dept.class);
        Subquery<Long> staff = q9.subquery(Long.class);
        Root<Emp> x9 = staff.from(Emp.class);
        // Counts employees whose dept is the outer department: two for R&D, one for Sales.
        staff.select(cb.count(x9)).where(cb.equal(x9.get("dept"), d9));
        q9.multiselect(d9.get("name"), staff).orderBy(cb.asc(d9.get("name")));
        same("SELECT d.name, (SELECT COUNT(x) FROM Emp x WHERE x.dept = d) FROM Dept d ORDER BY d.name", q9, "[R&D, 2]", "[Sales, 1]");

        // a path into the entity key of a map join
        CriteriaQuery<Object[]> q10 = cb.createQuery(Object[].class);
        Root<Dept> d10 = q10.from(Dept.class);
        MapJoin<Dept, Emp, Integer> b10 = d10.joinMap("bonus");
        // key() is the Emp used as the map key, so the filter reads its name; only Ann's entry
        // matches and its value is 5.
        q10.multiselect(d10.get("name"), b10.value()).where(cb.equal(b10.key().get("name"), "Ann"));
        same("SELECT d.name, VALUE(b) FROM Dept d JOIN d.bonus b WHERE KEY(b).name = 'Ann'", q10, "[R&D, 5]");

        // a fetch made from a fetch join
        CriteriaQuery<Dept> q11 = cb.createQuery(Dept.class);
        Root<Dept> d11 = q11.from(Dept.class);
        // The nested fetch of each staff member's dept adds no roots, yet the fetch join repeats a
        // department once per staff row: R&D for Ann and Bob, Sales for Cid.
        d11.fetch("staff").fetch("dept");
        q11.select(d11).orderBy(cb.asc(d11.get("name")));
        same("SELECT d FROM Dept d JOIN FETCH d.staff s JOIN FETCH s.dept ORDER BY d.name", q11, "R&D", "R&D", "Sales");

        // a CASE keeps its WHEN conditions when its ELSE is set
        CriteriaQuery<String> q12 = cb.createQuery(String.class);
        Root<Emp> e12 = q12.from(Emp.class);
        // In name order Ann 30, Bob 40, Cid 25 and Dan 40 map to young, old, young, old.
        q12.select(cb.<String>selectCase().when(cb.gt(e12.get("age"), 35), "old").otherwise("young")).orderBy(cb.asc(e12.get("name")));
        same("SELECT CASE WHEN e.age > 35 THEN 'old' ELSE 'young' END FROM Emp e ORDER BY e.name", q12, "young", "old", "young", "old");
    }
}
