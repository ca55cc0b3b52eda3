/*
 * Tests opening a persistence unit, writing entities in one factory and reading them back from the
 * same file in a fresh factory, then updating, detaching, merging, refreshing and deleting them.
 * Each test opens the unit through open, which points the database URL at a file in the temp
 * directory and closes any earlier factory first; a reopen therefore reads only what was committed
 * to the file. The shared emf field holds the current factory so that close can shut it after each
 * test. One test also builds a factory from the registered unit info instead of the Persistence
 * bootstrap, and one checks property-access entities and a custom entity name.
 */
package com.fenvedex.jpa;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvedex.app.jpa.Address;
import com.fenvedex.app.jpa.Badge;
import com.fenvedex.app.jpa.Department;
import com.fenvedex.app.jpa.Employee;
import com.fenvedex.app.jpa.Person;
import com.fenvedex.app.jpa.Phone;
import com.fenvedex.cache.PersistenceUnitRegistry;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.FlushModeType;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.TemporalType;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.EntityType;
import javax.persistence.spi.PersistenceUnitInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening a database, storing and reading back, changing and deleting.
 */
class JpaPersistenceTest {

	@TempDir
	Path dir;
	EntityManagerFactory emf;

	/**
	 * Copies extra so the caller's map is left as it was, then sets the URL last, so a URL in
	 * extra is always replaced by the temp file.
	 */
	EntityManagerFactory open(Map<String, Object> extra) {
		Map<String, Object> map = new HashMap<>(extra);
		map.put("javax.persistence.jdbc.url", dir.resolve("test.db").toString());
		// An open earlier factory is closed before the new one is made, so the reopen in
		// storeAndReadBack sees the file rather than objects held by the old factory.
		if (emf != null && emf.isOpen()) {
			emf.close();
		}
		return emf = Persistence.createEntityManagerFactory("test", map);
	}

	/**
	 * The isOpen check is needed because openDatabase closes emf itself and then assigns a factory
	 * made another way.
	 */
	@AfterEach
	void close() {
		if (emf != null && emf.isOpen()) {
			emf.close();
		}
	}

	@Test
	void openDatabase() {
		Map<String, Object> map = new HashMap<>();
		map.put("unit.note", "from map");
		// The map has no URL yet; open adds it only to its own copy, which is why the URL is put
		// into map again before the container factory is built.
		open(map);
		assertTrue(Files.exists(dir.resolve("test.db")));
		assertEquals("from map", emf.getProperties().get("unit.note"));
		assertNotNull(emf.getMetamodel().entity(Person.class));
		emf.close();
		assertFalse(emf.isOpen());
		// The test expects a PersistenceException when the unit name "other" is requested with
		// this map.
		assertThrows(PersistenceException.class, () -> Persistence.createEntityManagerFactory("other", map));
		// Fetches the PersistenceUnitInfo registered for unit "test" under this class loader, so
		// Provider can be handed the unit directly.
		PersistenceUnitInfo info = PersistenceUnitRegistry.instance.lookup(getClass().getClassLoader(), "test");
		map.put("javax.persistence.jdbc.url", dir.resolve("test.db").toString());
		emf = new Provider().createContainerEntityManagerFactory(info, map);
		// The unit info still shows its own value, so the map given to
		// createContainerEntityManagerFactory did not change the registered properties.
		assertEquals("test unit", info.getProperties().get("unit.note"));
		assertNotNull(emf.createEntityManager());
	}

	@Test
	void storeAndReadBack() {
		open(new HashMap<>());
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		Person p = new Person("Ann", 30);
		p.weight = 61.5;
		p.active = true;
		p.money = new BigDecimal("12.50");
		p.initial = 'A';
		// 86400000 ms is one day, so this is 10000 days after the epoch; 101 puts the spouse 10000
		// days before it plus one hour, and 102 puts seen 1.5 seconds before it.
		p.birth = new Date(86400000L * 10000);
		p.kind = Person.Kind.CHILD;
		p.data = new byte[] { 1, 2, 3 };
		p.address = new Address("Main", "Town");
		p.phones.add(new Phone("555"));
		p.scores.put("math", 90);
		p.tags.add("new");
		p.spouse = new Person("Bob", 31);
		p.spouse.birth = new Date(-86400000L * 10000 + 3600000);
		p.spouse.seen = new java.sql.Timestamp(-1500);
		em.persist(p.spouse);
		em.persist(p);
		Department d = new Department("D1", "Dev");
		em.persist(d);
		em.persist(new Employee(1, "E1", d));
		em.persist(new Employee(2, "E2", d));
		em.getTransaction().commit();
		// The id is read only after commit, when the generated value has been assigned.
		long id = p.id;
		open(new HashMap<>());
		EntityManager em2 = emf.createEntityManager();
		Person q = em2.find(Person.class, id);
		assertNotSame(p, q);
		assertEquals("Ann", q.name);
		assertEquals(30, q.age);
		assertEquals(61.5, q.weight);
		assertEquals(Boolean.TRUE, q.active);
		assertEquals(new BigDecimal("12.50"), q.money);
		assertEquals('A', q.initial);
		// Compared as text, so the check covers the date and time Date.toString prints, not the
		// exact millisecond.
		assertEquals(p.birth.toString(), new Date(q.birth.getTime()).toString());
		TypedQuery<String> born = em2.createQuery("SELECT p.name FROM Person p WHERE p.birth = :b", String.class);
		// One second after the stored value; with TemporalType.DATE only the calendar day is
		// compared, so Ann still matches, and the next two queries pass the same value as a
		// Parameter object and as a Calendar.
		Date later = new Date(p.birth.getTime() + 1000);
		assertEquals(List.of("Ann"), born.setParameter("b", later, TemporalType.DATE).getResultList());
		assertEquals(List.of("Ann"), born.setParameter(born.getParameter("b", Date.class), later, TemporalType.DATE).getResultList());
		Calendar cal = Calendar.getInstance();
		cal.setTime(later);
		assertEquals(List.of("Ann"), born.setParameter(born.getParameter("b", Calendar.class), cal, TemporalType.DATE).getResultList());
		assertEquals(Person.Kind.CHILD, q.kind);
		assertArrayEquals(new byte[] { 1, 2, 3 }, q.data);
		assertEquals("Town", q.address.city);
		assertEquals("555", q.phones.get(0).number);
		assertEquals(90, q.scores.get("math"));
		assertTrue(q.tags.contains("new"));
		assertEquals("Bob", q.spouse.name);
		assertEquals(new java.sql.Date(p.spouse.birth.getTime()).toString(), new java.sql.Date(q.spouse.birth.getTime()).toString(), "a day before 1970");
		assertEquals(p.spouse.seen, q.spouse.seen);
		// Within one manager a second find returns the instance already held.
		assertSame(q, em2.find(Person.class, id));
		// An int key is accepted for the long id and resolves to that same instance.
		assertSame(q, em2.getReference(Person.class, (int) id));
		assertNull(em2.find(Person.class, id + 100));
		// With id 999 no entity exists, and getReference is expected to throw at once rather than
		// return a proxy.
		assertThrows(EntityNotFoundException.class, () -> em2.getReference(Person.class, 999L));
		Department d2 = em2.find(Department.class, "D1");
		assertEquals(2, d2.employees.size());
		assertEquals("E2", d2.employees.get(0).name, "in the @OrderBy order");
		assertSame(d2, d2.employees.get(0).department);
		Person r = new Person("Cy", 5);
		em2.getTransaction().begin();
		em2.persist(r);
		em2.getTransaction().commit();
		assertTrue(r.id > p.spouse.id && r.id > id, "generated ids continue after reopening");
	}

	@Test
	void changeAndDelete() {
		open(new HashMap<>());
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		Person p = new Person("Ann", 30);
		em.persist(p);
		em.persist(new Department("D1", "Dev"));
		em.getTransaction().commit();
		// The version is 1 after the first commit and goes up by one with each committed change.
		assertEquals(1, p.version);

		em.getTransaction().begin();
		p.age = 31;
		em.getTransaction().commit();
		assertEquals(2, p.version);

		// After detach the manager no longer tracks p, so the name change below is applied only by
		// merge.
		em.detach(p);
		assertFalse(em.contains(p));
		p.name = "Anna";
		em.getTransaction().begin();
		Person merged = em.merge(p);
		assertNotSame(p, merged);
		assertTrue(em.contains(merged));
		assertEquals("Anna", merged.name);
		em.getTransaction().commit();

		Department d = em.find(Department.class, "D1");
		d.title = "changed";
		// refresh reloads from the database, discarding the unflushed title change.
		em.refresh(d);
		assertEquals("Dev", d.title);

		em.setFlushMode(FlushModeType.COMMIT);
		assertEquals(FlushModeType.COMMIT, em.getFlushMode());
		em.setProperty("javax.persistence.lock.timeout", 500);
		assertEquals(500, em.getProperties().get("javax.persistence.lock.timeout"));

		em.getTransaction().begin();
		em.remove(merged);
		assertFalse(em.contains(merged));
		em.flush();
		// After flush the removal is visible to find inside the same transaction.
		assertNull(em.find(Person.class, p.id));
		em.getTransaction().commit();
		em.clear();
		assertFalse(em.contains(d));
		// Reopening confirms the deletion was committed and the refreshed title was never written.
		open(new HashMap<>());
		em = emf.createEntityManager();
		assertNull(em.find(Person.class, p.id));
		assertEquals("Dev", em.find(Department.class, "D1").title);
	}

	@Test
	void propertyAccessAndEntityName() throws Exception {
		open(new HashMap<>());
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(new Badge(5, "Ann"));
		em.getTransaction().commit();
		em.getTransaction().begin();
		// Persisting a second Badge with number 5 fails, which shows the key comes from the getter
		// carrying @Id.
		assertThrows(EntityExistsException.class, () -> em.persist(new Badge(5, "Bob")), "the getter's @Id is the key");
		em.getTransaction().rollback();
		// Clearing forces the next find to load from the database, so the setter count below
		// reflects loading, not construction.
		em.clear();
		Badge b = em.find(Badge.class, 5L);
		assertEquals("Ann", b.getHolder());
		assertEquals(1, b.getHolderSets(), "loaded through the setter");
		assertEquals(5L, emf.getPersistenceUnitUtil().getIdentifier(b));
		// JPQL names the entity Pass, not Badge.
		assertEquals(List.of("Ann"), em.createQuery("SELECT p.holder FROM Pass p", String.class).getResultList());
		EntityType<Badge> type = emf.getMetamodel().entity(Badge.class);
		assertEquals("Pass", type.getName());
		// The id attribute's Java member is the getter, confirming property access.
		assertEquals(Badge.class.getMethod("getNumber"), type.getId(long.class).getJavaMember());
		CriteriaQuery<Badge> q = em.getCriteriaBuilder().createQuery(Badge.class);
		assertEquals(1, em.createQuery(q.select(q.from(Badge.class))).getResultList().size());
	}
}
