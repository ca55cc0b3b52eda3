/*
 * Tests a JPA provider's pessimistic and optimistic locking, version increments, lifecycle
 * callbacks, metamodel, shared cache and load-state checks against a database file in a JUnit
 * temporary directory. Before each test, a factory for unit "test" is built with a unit-wide lock
 * timeout of 600 ms. stored persists one Account through a short-lived manager. Most tests open
 * several managers on that factory to stand for concurrent sessions, and one runs two threads.
 * After each test, the static Account.failOn is reset and the factory is closed if it is still
 * open.
 */
package com.fenvedex.jpa;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvedex.app.jpa.Account;
import com.fenvedex.app.jpa.Address;
import com.fenvedex.app.jpa.Department;
import com.fenvedex.app.jpa.Memo;
import com.fenvedex.app.jpa.Person;
import com.fenvedex.app.jpa.Phone;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.LockModeType;
import javax.persistence.LockTimeoutException;
import javax.persistence.OptimisticLockException;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.PessimisticLockException;
import javax.persistence.RollbackException;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.Attribute.PersistentAttributeType;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute.CollectionType;
import javax.persistence.metamodel.Type.PersistenceType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Locks and versions, lifecycle callbacks, metamodel, shared cache and
 * load state, with the error paths they rest on.
 */
class JpaLocksAndStateTest {

	/**
	 * A per-call hint of 100 ms, used to show that a call's own timeout overrides the unit's 600
	 * ms.
	 */
	static final Map<String, Object> SHORT_WAIT = Collections.singletonMap("javax.persistence.lock.timeout", 100);

	@TempDir
	Path dir;
	/**
	 * sharedCache closes this factory and builds another one, so the after-each hook checks isOpen
	 * before closing.
	 */
	EntityManagerFactory emf;

	@BeforeEach
	void open() {
		Map<String, Object> map = new HashMap<>();
		map.put("javax.persistence.jdbc.url", dir.resolve("state.db").toString());
		// The value is given in milliseconds, as a string. A locked call with no hint waits for
		// it, which is why locksAndVersions expects at least 590 ms.
		map.put("javax.persistence.lock.timeout", "600");
		emf = Persistence.createEntityManagerFactory("test", map);
	}

	@AfterEach
	void close() {
		Account.failOn = null;
		if (emf.isOpen()) {
			emf.close();
		}
	}

	/**
	 * The manager is closed before returning, so the Account comes back detached, with the version
	 * its commit assigned: 1 for a new row.
	 */
	Account stored(int number, int balance) {
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		Account a = new Account(number, balance);
		em.persist(a);
		em.getTransaction().commit();
		em.close();
		return a;
	}

	@Test
	void locksAndVersions() {
		assertEquals(1, stored(1, 100).version);
		EntityManager em1 = emf.createEntityManager();
		EntityManager em2 = emf.createEntityManager();
		// A pessimistic lock mode requires an active transaction.
		assertThrows(TransactionRequiredException.class, () -> em1.find(Account.class, 1, LockModeType.PESSIMISTIC_WRITE));

		em1.getTransaction().begin();
		Account a1 = em1.find(Account.class, 1, LockModeType.PESSIMISTIC_WRITE);
		assertEquals(LockModeType.PESSIMISTIC_WRITE, em1.getLockMode(a1));
		em2.getTransaction().begin();
		long start = System.currentTimeMillis();
		// em1 holds the write lock, so em2's read lock request gives up after its own 100 ms. The
		// bounds of 90 to 500 ms allow for timer slack.
		assertThrows(LockTimeoutException.class, () -> em2.find(Account.class, 1, LockModeType.PESSIMISTIC_READ, SHORT_WAIT));
		long waited = System.currentTimeMillis() - start;
		assertTrue(waited >= 90 && waited < 500, "the request waits for its own timeout");
		// A lock timeout leaves em2's transaction usable, and em2 goes on in it below.
		assertTrue(em2.getTransaction().isActive() && !em2.getTransaction().getRollbackOnly());
		EntityManager em3 = emf.createEntityManager();
		em3.getTransaction().begin();
		start = System.currentTimeMillis();
		// With no hint, em3 waits for the unit's 600 ms.
		assertThrows(LockTimeoutException.class, () -> em3.find(Account.class, 1, LockModeType.PESSIMISTIC_WRITE));
		assertTrue(System.currentTimeMillis() - start >= 590, "the unit's timeout");
		em3.close();
		a1.balance = 150;
		em1.getTransaction().commit();
		assertEquals(2, a1.version, "a commit of a change increments the version");

		// the lock is released at the commit: em2 locks and sees the committed state
		Account a2 = em2.find(Account.class, 1, LockModeType.PESSIMISTIC_WRITE, SHORT_WAIT);
		assertEquals(150, a2.balance);
		// em2 already holds the write lock. The forced increment makes its commit bump the version
		// to 3, though balance stays 150.
		em2.lock(a2, LockModeType.PESSIMISTIC_FORCE_INCREMENT);
		em2.getTransaction().commit();
		assertEquals(3, a2.version, "a forced increment without a change");

		em1.getTransaction().begin();
		// Without this refresh, a1 would still carry version 2, older than em2's 3.
		em1.refresh(a1);
		em1.lock(a1, LockModeType.OPTIMISTIC_FORCE_INCREMENT);
		assertEquals(LockModeType.OPTIMISTIC_FORCE_INCREMENT, em1.getLockMode(a1));
		// The pessimistic refresh keeps the forced increment pending: the version reads 3 here and
		// becomes 4 at commit.
		em1.refresh(a1, LockModeType.PESSIMISTIC_WRITE);
		assertEquals(3, a1.version);
		em1.getTransaction().commit();
		assertEquals(4, a1.version);
		assertEquals(LockModeType.NONE, em1.getLockMode(a1), "locks end with the transaction");

		// a query's lock mode locks its results; a query added to the factory keeps it
		emf.addNamedQuery("Account.all", em1.createQuery("SELECT a FROM Account a").setLockMode(LockModeType.PESSIMISTIC_WRITE));
		em1.getTransaction().begin();
		TypedQuery<Account> query = em1.createNamedQuery("Account.all", Account.class);
		assertEquals(LockModeType.PESSIMISTIC_WRITE, query.getLockMode());
		List<Account> all = query.getResultList();
		assertEquals(LockModeType.PESSIMISTIC_WRITE, em1.getLockMode(all.get(0)));
		em2.getTransaction().begin();
		Account b2 = em2.find(Account.class, 1);
		// em1's locked query holds row 1. em2's lock times out after 100 ms, and once the manager
		// timeout is set to 0, the read-locked refresh fails at once.
		assertThrows(LockTimeoutException.class, () -> em2.lock(b2, LockModeType.PESSIMISTIC_WRITE, SHORT_WAIT));
		em2.setProperty("javax.persistence.lock.timeout", 0);
		assertThrows(LockTimeoutException.class, () -> em2.refresh(b2, LockModeType.PESSIMISTIC_READ));
		b2.balance = 9;
		RollbackException e = assertThrows(RollbackException.class, () -> em2.getTransaction().commit());
		assertInstanceOf(PessimisticLockException.class, e.getCause(), "a commit cannot write a locked object");
		// Ending em1's transaction frees row 1, so em2 can take a read lock in a new transaction.
		em1.getTransaction().rollback();
		em2.getTransaction().begin();
		em2.lock(em2.find(Account.class, 1), LockModeType.PESSIMISTIC_READ);
		em2.getTransaction().rollback();
		em1.close();
		em2.close();
	}

	@Test
	void pessimisticLocksCheckTheVersion() {
		stored(4, 10);
		EntityManager em1 = emf.createEntityManager();
		EntityManager em2 = emf.createEntityManager();
		Runnable change = () -> {
			em2.getTransaction().begin();
			em2.find(Account.class, 4).balance++;
			em2.getTransaction().commit();
		};
		Account kept = em1.find(Account.class, 4);
		change.run();
		em1.getTransaction().begin();
		OptimisticLockException e = assertThrows(OptimisticLockException.class, () -> em1.lock(kept, LockModeType.PESSIMISTIC_WRITE));
		assertSame(kept, e.getEntity());
		// The failed lock marks the transaction for rollback, unlike a lock timeout.
		assertTrue(em1.getTransaction().getRollbackOnly());
		em1.getTransaction().rollback();

		// Reloads Account 4 into em1 before em2's next change, so em1 again holds an older
		// version.
		em1.find(Account.class, 4);
		change.run();
		em1.getTransaction().begin();
		assertThrows(OptimisticLockException.class, () -> em1.find(Account.class, 4, LockModeType.PESSIMISTIC_WRITE));
		em1.getTransaction().rollback();

		Account again = em1.find(Account.class, 4);
		change.run();
		em1.getTransaction().begin();
		assertThrows(OptimisticLockException.class, () -> em1.refresh(again, LockModeType.PESSIMISTIC_READ));
		em1.getTransaction().rollback();
		em1.close();
		em2.close();
	}

	@Test
	void staleVersions() {
		stored(1, 100);
		EntityManager em1 = emf.createEntityManager();
		EntityManager em2 = emf.createEntityManager();
		Account detached = em1.find(Account.class, 1);
		// clear detaches the read, so detached keeps version 1 for the merge below.
		em1.clear();

		em1.getTransaction().begin();
		em2.getTransaction().begin();
		Account a1 = em1.find(Account.class, 1);
		Account a2 = em2.find(Account.class, 1);
		a1.balance = 1;
		a2.balance = 2;
		em1.getTransaction().commit();
		RollbackException e = assertThrows(RollbackException.class, () -> em2.getTransaction().commit());
		assertSame(a2, assertInstanceOf(OptimisticLockException.class, e.getCause()).getEntity());
		assertFalse(em2.getTransaction().isActive());
		assertEquals(1, em2.find(Account.class, 1).balance, "the stale commit wrote nothing");

		// a merged detached copy with an old version
		em2.clear();
		em2.getTransaction().begin();
		detached.balance = 3;
		em2.merge(detached);
		// The merged copy carries version 1 while the store holds 2, so the commit fails.
		e = assertThrows(RollbackException.class, () -> em2.getTransaction().commit());
		assertInstanceOf(OptimisticLockException.class, e.getCause());

		// an optimistic read lock fails when another commit changes the object
		em2.clear();
		em2.getTransaction().begin();
		// An OPTIMISTIC lock makes the commit check the version. em1 commits balance 4 in between,
		// so the check fails.
		em2.lock(em2.find(Account.class, 1), LockModeType.OPTIMISTIC);
		em1.getTransaction().begin();
		a1.balance = 4;
		em1.getTransaction().commit();
		e = assertThrows(RollbackException.class, () -> em2.getTransaction().commit());
		assertInstanceOf(OptimisticLockException.class, e.getCause());

		// a state flushed in the transaction is not stale
		em1.getTransaction().begin();
		a1.balance = 5;
		em1.flush();
		// After the flush, refresh reads this transaction's own row with its new version, so the
		// commit is not treated as stale.
		em1.refresh(a1);
		em1.getTransaction().commit();
		assertEquals(4, a1.version);
		em1.close();
		em2.close();
	}

	@Test
	void concurrentCommitsFinish() throws Exception {
		stored(1, 0);
		java.util.concurrent.atomic.AtomicInteger ok = new java.util.concurrent.atomic.AtomicInteger();
		java.util.concurrent.atomic.AtomicInteger stale = new java.util.concurrent.atomic.AtomicInteger();
		Runnable work = () -> {
			EntityManager em = emf.createEntityManager();
			em.setProperty("javax.persistence.lock.timeout", -1); // waits without limit
			int found = 0; // the version that a failed commit found stored
			for (int i = 0; i < 30; i++) {
				try {
					em.getTransaction().begin();
					Account a = em.find(Account.class, 1);
					if (a.version < found) {
						stale.incrementAndGet(); // the shared cache gave an older version
					}
					a.balance++;
					em.getTransaction().commit();
					ok.incrementAndGet();
				} catch (RollbackException e) {
					assertInstanceOf(OptimisticLockException.class, e.getCause());
					// Takes the stored version from the "found N" part of the message; without a
					// match, found keeps its last value.
					java.util.regex.Matcher m = java.util.regex.Pattern.compile("found (\\d+)").matcher(e.getMessage());
					found = m.find() ? Integer.parseInt(m.group(1)) : found;
					// Drops the stale instance, so the next find loads the row again.
					em.clear();
				}
			}
			em.close();
		};
		Thread t1 = new Thread(work), t2 = new Thread(work);
		// Daemon threads keep a hung worker from holding the JVM open after join's 20 s wait
		// expires.
		t1.setDaemon(true);
		t2.setDaemon(true);
		t1.start();
		t2.start();
		t1.join(20000);
		t2.join(20000);
		assertFalse(t1.isAlive() || t2.isAlive(), "a commit waits for a lock that is never released");
		// The balance starts at 0 and each successful commit adds exactly 1, so the two must
		// match.
		assertEquals(ok.get(), emf.createEntityManager().find(Account.class, 1).balance);
		assertEquals(0, stale.get());
	}

	@Test
	void callbacks() {
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		Account a = new Account(7, 10);
		em.persist(a);
		assertEquals(Arrays.asList("PrePersist"), a.events);
		em.getTransaction().commit();
		assertEquals(Arrays.asList("PrePersist", "PostPersist"), a.events);
		em.close();

		em = emf.createEntityManager();
		Account b = em.find(Account.class, 7);
		assertEquals(Arrays.asList("PostLoad"), b.events);
		em.getTransaction().begin();
		b.balance = 20;
		em.getTransaction().commit();
		assertEquals(Arrays.asList("PostLoad", "PreUpdate", "PostUpdate"), b.events);
		em.refresh(b);
		assertEquals("PostLoad", b.events.get(3));
		b.events.clear();
		em.getTransaction().begin();
		em.remove(b);
		assertEquals(Arrays.asList("PreRemove"), b.events);
		em.getTransaction().commit();
		assertEquals(Arrays.asList("PreRemove", "PostRemove"), b.events);

		// listeners first, then the hierarchy's methods from the top; an overridden method runs once, as overridden
		em.getTransaction().begin();
		Memo memo = new Memo(1);
		em.persist(memo);
		assertEquals(Arrays.asList("MemoListener.PrePersist", "Memo.hook"), memo.events);
		em.getTransaction().commit();
		em.close();
		// A find in a fresh manager loads the row. It fires the listener, then the Audited method,
		// then Memo's own method.
		assertEquals(Arrays.asList("MemoListener.PostLoad", "Audited.auditLoad", "Memo.memoLoad"),
				emf.createEntityManager().find(Memo.class, 1L).events);
	}

	@Test
	void failingCallbacks() {
		stored(1, 100);
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		Account.failOn = "PrePersist";
		assertThrows(IllegalStateException.class, () -> em.persist(new Account(2, 5)), "the callback's exception");
		assertTrue(em.getTransaction().getRollbackOnly(), "a failing callback marks the transaction for rollback");
		assertThrows(RollbackException.class, () -> em.getTransaction().commit());

		Account.failOn = "PreUpdate";
		em.getTransaction().begin();
		em.find(Account.class, 1).balance = 7;
		assertThrows(RollbackException.class, () -> em.getTransaction().commit());
		Account.failOn = null;
		// clear forces the finds below to read the store, not em's context.
		em.clear();
		assertEquals(100, em.find(Account.class, 1).balance, "nothing of the failed transactions is stored");
		assertNull(em.find(Account.class, 2));
		em.close();
	}

	@Test
	void metamodel() {
		Metamodel mm = emf.getMetamodel();
		EntityType<Person> person = mm.entity(Person.class);
		assertEquals("Person", person.getName());
		assertTrue(mm.getEntities().contains(person));
		assertTrue(mm.getManagedTypes().contains(person));
		assertEquals(PersistenceType.EMBEDDABLE, mm.embeddable(Address.class).getPersistenceType());
		assertTrue(mm.getEmbeddables().contains(mm.embeddable(Address.class)));
		assertTrue(person.hasSingleIdAttribute() && person.hasVersionAttribute());
		assertEquals("id", person.getId(long.class).getName());
		assertEquals("version", person.getVersion(long.class).getName());
		// getId accepts the wrapper type as well as long.
		assertTrue(person.getId(Long.class).isId());
		assertEquals(String.class, person.getSingularAttribute("name").getJavaType());
		assertEquals(PersistentAttributeType.BASIC, person.getAttribute("age").getPersistentAttributeType());
		assertEquals(PersistentAttributeType.EMBEDDED, person.getAttribute("address").getPersistentAttributeType());
		assertEquals(PersistentAttributeType.MANY_TO_ONE, person.getAttribute("spouse").getPersistentAttributeType());
		ListAttribute<? super Person, Phone> phones = person.getList("phones", Phone.class);
		assertEquals(CollectionType.LIST, phones.getCollectionType());
		assertTrue(phones.isCollection() && phones.isAssociation());
		assertEquals(PersistentAttributeType.ONE_TO_MANY, phones.getPersistentAttributeType(), "owning @OneToMany");
		assertFalse(person.getSingularAttribute("id").isOptional() || person.getSingularAttribute("age").isOptional());
		assertTrue(person.getSingularAttribute("name").isOptional());
		assertEquals(PersistentAttributeType.ONE_TO_MANY, mm.entity(Department.class).getAttribute("employees").getPersistentAttributeType());
		assertSame(mm.entity(Phone.class), phones.getElementType());
		MapAttribute<? super Person, String, Integer> scores = person.getMap("scores", String.class, Integer.class);
		assertEquals(String.class, scores.getKeyJavaType());
		assertEquals(CollectionType.SET, person.getSet("tags").getCollectionType());
		assertFalse(person.getAttributes().stream().anyMatch(x -> x.getName().equals("cache")), "transient fields are left out");
		assertThrows(IllegalArgumentException.class, () -> person.getAttribute("missing"));
		// Address is registered as an embeddable, so asking for it as an entity throws.
		assertThrows(IllegalArgumentException.class, () -> mm.entity(Address.class));
		assertThrows(IllegalArgumentException.class, () -> mm.entity(String.class));
	}

	@Test
	void sharedCache() {
		stored(1, 100);
		Cache cache = emf.getCache();
		assertTrue(cache.contains(Account.class, 1), "filled at commit");
		cache.evict(Account.class, 1);
		assertFalse(cache.contains(Account.class, 1));
		EntityManager em = emf.createEntityManager();
		Map<String, Object> bypass = new HashMap<>();
		bypass.put("javax.persistence.cache.retrieveMode", CacheRetrieveMode.BYPASS);
		bypass.put("javax.persistence.cache.storeMode", CacheStoreMode.BYPASS);
		assertEquals(100, em.find(Account.class, 1, bypass).balance);
		assertFalse(cache.contains(Account.class, 1), "store mode BYPASS leaves the cache as it is");
		em.clear();
		em.find(Account.class, 1);
		assertTrue(cache.contains(Account.class, 1), "store mode USE fills the cache on a read");

		em.setProperty("javax.persistence.cache.storeMode", CacheStoreMode.BYPASS);
		em.getTransaction().begin();
		em.find(Account.class, 1).balance = 200;
		em.getTransaction().commit();
		assertFalse(cache.contains(Account.class, 1), "a commit in BYPASS mode evicts what it changed");
		em.setProperty("javax.persistence.cache.storeMode", CacheStoreMode.USE);
		em.getTransaction().begin();
		em.find(Account.class, 1).balance = 300;
		em.getTransaction().commit();
		em.close();
		assertTrue(cache.contains(Account.class, 1));
		stored(2, 5);
		cache.evict(Account.class);
		assertFalse(cache.contains(Account.class, 1) || cache.contains(Account.class, 2));
		em = emf.createEntityManager();
		em.find(Account.class, 2);
		cache.evictAll();
		assertFalse(cache.contains(Account.class, 2));
		// em's context holds only Account 2, so this reads 300 from the store.
		assertEquals(300, em.find(Account.class, 1).balance);
		em.close();
		emf.createEntityManager().createQuery("SELECT a FROM Account a WHERE a.number = 2", Account.class)
				.setHint("javax.persistence.cache.storeMode", CacheStoreMode.BYPASS).getSingleResult();
		assertFalse(cache.contains(Account.class, 2), "a query's store mode hint");
		emf.createEntityManager().createQuery("SELECT a FROM Account a").getResultList();
		assertTrue(cache.contains(Account.class, 2), "so does a query");

		// a read at a snapshot older than a commit leaves the committed state in the cache
		EntityManager reader = emf.createEntityManager();
		reader.getTransaction().begin();
		em = emf.createEntityManager();
		em.getTransaction().begin();
		em.find(Account.class, 1).balance = 400;
		em.getTransaction().commit();
		// Evicting makes the reader's find go to the store, where its older snapshot is read. The
		// final check shows that read did not put the older state into the cache.
		cache.evict(Account.class, 1);
		reader.find(Account.class, 1);
		stored(3, 7);
		assertNull(reader.find(Account.class, 3), "nor does it take a newer commit from the cache");
		reader.getTransaction().rollback();
		assertEquals(400, emf.createEntityManager().find(Account.class, 1).balance);

		// evicting a class frees its room, so what stays cached is not pushed out for it
		emf.close();
		Map<String, Object> map = new HashMap<>();
		map.put("javax.persistence.jdbc.url", dir.resolve("state.db").toString());
		// The provider's own cache size setting. Two Person rows of 1000 bytes each are evicted
		// after their commits, and Account 4 must survive both.
		map.put("com.fenvedex.cache.size", "3000");
		emf = Persistence.createEntityManagerFactory("test", map);
		stored(4, 0);
		for (int i = 0; i < 2; i++) {
			em = emf.createEntityManager();
			em.getTransaction().begin();
			Person big = new Person("Big", i);
			big.data = new byte[1000];
			em.persist(big);
			em.getTransaction().commit();
			emf.getCache().evict(Person.class);
		}
		assertTrue(emf.getCache().contains(Account.class, 4));
	}

	@Test
	void loadState() {
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		Person p = new Person("Ann", 30);
		p.spouse = new Person("Bob", 31);
		em.persist(p);
		em.persist(p.spouse);
		em.getTransaction().commit();
		em.close();

		em = emf.createEntityManager();
		Person found = em.find(Person.class, p.id);
		javax.persistence.PersistenceUtil util = Persistence.getPersistenceUtil();
		assertTrue(util.isLoaded(found));
		assertTrue(util.isLoaded(found, "spouse"));
		assertTrue(util.isLoaded(found.spouse, "name"));
		PersistenceUnitUtil unit = emf.getPersistenceUnitUtil();
		assertTrue(unit.isLoaded(found) && unit.isLoaded(found, "name"));
		assertEquals(p.id, unit.getIdentifier(found));
		assertEquals(p.spouse.id, unit.getIdentifier(p.spouse), "a detached object's id");
		assertThrows(IllegalArgumentException.class, () -> unit.isLoaded(found, "missing"));
		assertThrows(IllegalArgumentException.class, () -> unit.getIdentifier("not an entity"));
		em.close();
	}
}
