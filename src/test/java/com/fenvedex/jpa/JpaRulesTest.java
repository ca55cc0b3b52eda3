/*
 * Tests JPA behaviour rules against a fresh database file per test: cascades and orphan removal,
 * rollback of flushed changes, merging a detached graph, and the exceptions raised for misuse.
 * open runs before each test and builds the factory and one shared manager em; close shuts the
 * factory afterwards. personWithPhone commits a Person with one Phone through em and returns it
 * still managed, and most tests start from it.
 */
package com.fenvedex.jpa;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvedex.app.jpa.Department;
import com.fenvedex.app.jpa.Person;
import com.fenvedex.app.jpa.Phone;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;
import javax.persistence.TransactionRequiredException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JPA rules: cascades, rollback, merge of a detached object, error paths.
 */
class JpaRulesTest {

	@TempDir
	Path dir;
	EntityManagerFactory emf;
	EntityManager em;

	/**
	 * Each test gets its own temp directory, so rules.db starts empty every time.
	 */
	@BeforeEach
	void open() {
		Map<String, Object> map = new HashMap<>();
		map.put("javax.persistence.jdbc.url", dir.resolve("rules.db").toString());
		emf = Persistence.createEntityManagerFactory("test", map);
		em = emf.createEntityManager();
	}

	@AfterEach
	void close() {
		emf.close();
	}

	/**
	 * Returns a managed Person whose single phone was persisted only through cascading.
	 */
	Person personWithPhone() {
		Person p = new Person("Ann", 30);
		p.phones.add(new Phone("111"));
		em.getTransaction().begin();
		em.persist(p);
		em.getTransaction().commit();
		return p;
	}

	@Test
	void cascades() {
		Person p = personWithPhone();
		long phoneId = p.phones.get(0).id;
		assertTrue(em.contains(p.phones.get(0)), "persist cascades");
		em.getTransaction().begin();
		p.phones.add(new Phone("222"));
		em.getTransaction().commit();
		// The new phone was never passed to persist; it became managed when the commit flushed the
		// list.
		assertTrue(em.contains(p.phones.get(1)), "flush cascades to new references");
		em.getTransaction().begin();
		p.phones.remove(0);
		em.getTransaction().commit();
		// Removing the phone from the list deleted it from the database.
		assertNull(em.find(Phone.class, phoneId), "orphan removal");
		long secondId = p.phones.get(0).id;
		em.getTransaction().begin();
		em.remove(p);
		em.getTransaction().commit();
		assertNull(em.find(Phone.class, secondId), "remove cascades");

		em.getTransaction().begin();
		Person x = new Person("X", 1);
		// The spouse is a new Person with no persist call and, going by the failure below, no
		// cascade from spouse.
		x.spouse = new Person("Y", 2);
		em.persist(x);
		// The commit fails on the unmanaged spouse and is rolled back.
		assertThrows(RollbackException.class, () -> em.getTransaction().commit());
		assertFalse(em.getTransaction().isActive());
		assertNull(em.find(Person.class, x.id), "a failed commit writes nothing");

		// With this manager property set, persist reaches the spouse as well, so the same graph
		// now commits.
		em.setProperty("objectdb.cascade-persist.always", "true");
		em.getTransaction().begin();
		em.persist(x);
		em.getTransaction().commit();
		assertTrue(em.contains(x.spouse));
	}

	@Test
	void rollbackLeavesTheFile() {
		Person p = personWithPhone();
		em.getTransaction().begin();
		p.age = 99;
		em.persist(new Department("D9", "new"));
		// The flush sends the changes inside the transaction, yet the rollback below still
		// discards them.
		em.flush();
		em.getTransaction().rollback();
		assertFalse(em.contains(p), "rollback detaches");
		// A separate manager reads from the database, not from em's state, so it shows what was
		// really stored.
		EntityManager other = emf.createEntityManager();
		assertEquals(30, other.find(Person.class, p.id).age);
		assertNull(other.find(Department.class, "D9"));
	}

	@Test
	void mergeDetached() {
		Person p = personWithPhone();
		// Closing em detaches p and its phones, so every change below happens outside any manager.
		em.close();
		p.name = "Anna";
		p.phones.get(0).number = "999";
		p.phones.add(new Phone("333"));
		EntityManager em2 = emf.createEntityManager();
		em2.getTransaction().begin();
		// merge copies the detached state, including the edited phone and the new one, into
		// managed instances and returns the copy.
		Person m = em2.merge(p);
		em2.getTransaction().commit();
		assertNotSame(p, m);
		EntityManager em3 = emf.createEntityManager();
		Person r = em3.find(Person.class, p.id);
		assertEquals("Anna", r.name);
		assertEquals(2, r.phones.size());
		// The list order is kept: the edited first phone, then the one added while detached.
		assertEquals("999", r.phones.get(0).number);
		assertEquals("333", r.phones.get(1).number);

		// a reference to an object merged in the same operation gets its managed copy
		Person lone = new Person("Lone", 5);
		lone.spouse = lone;
		em2.getTransaction().begin();
		Person ml = em2.merge(lone);
		// The self reference resolves to the managed copy itself, not the detached original.
		assertSame(ml, ml.spouse);
		em2.getTransaction().commit();
	}

	@Test
	void errors() {
		Person p = personWithPhone();
		// Committing with no active transaction throws IllegalStateException; flushing throws
		// TransactionRequiredException.
		assertThrows(IllegalStateException.class, () -> em.getTransaction().commit());
		assertThrows(TransactionRequiredException.class, () -> em.flush());
		// String is not an entity class, so find rejects it.
		assertThrows(IllegalArgumentException.class, () -> em.find(String.class, 1));
		em.getTransaction().begin();
		em.persist(new Department("D1", "a"));
		em.getTransaction().commit();
		em.getTransaction().begin();
		assertThrows(EntityExistsException.class, () -> em.persist(new Department("D1", "b")));
		assertTrue(em.getTransaction().getRollbackOnly(), "a persistence exception marks the transaction for rollback");
		em.getTransaction().rollback();
		EntityManager other = emf.createEntityManager();
		other.getTransaction().begin();
		assertThrows(EntityExistsException.class, () -> other.persist(p), "an entity of another manager");
		em.clear();
		assertThrows(EntityExistsException.class, () -> other.persist(p), "a detached entity with a generated id");
		other.getTransaction().rollback();
		em.getTransaction().begin();
		assertThrows(IllegalArgumentException.class, () -> em.remove(p), "a detached entity");
		assertThrows(EntityExistsException.class, () -> em.persist(new Department("D1", "c")));
		em.getTransaction().rollback();
		em.getTransaction().begin();
		// Changing the primary key of a managed entity is detected at flush.
		em.find(Department.class, "D1").code = "D9";
		assertThrows(PersistenceException.class, () -> em.flush(), "the id of a managed entity cannot change");
		em.getTransaction().rollback();
		assertThrows(IllegalArgumentException.class, () -> em.contains("not an entity"));
		em.close();
		// Any use of a closed manager throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> em.find(Person.class, p.id));
	}

	@Test
	void closeInTransactionAndFactoryClose() {
		em.getTransaction().begin();
		em.persist(new Department("D2", "b"));
		em.close();
		assertFalse(em.isOpen());
		em.getTransaction().commit(); // the transaction completes after close
		assertNotNull(emf.createEntityManager().find(Department.class, "D2"));
		Map<String, Object> map = new HashMap<>();
		map.put("javax.persistence.jdbc.url", dir.resolve("other.db").toString());
		// A second factory on its own file shows that closing a factory also closes the managers
		// it created.
		EntityManagerFactory other = Persistence.createEntityManagerFactory("test", map);
		EntityManager otherEm = other.createEntityManager();
		other.close();
		assertFalse(otherEm.isOpen());
	}
}
