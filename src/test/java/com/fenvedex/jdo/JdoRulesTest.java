/*
 * Exercises a JDO implementation's rules and error paths against a database file in a fresh JUnit
 * temporary directory. Each test calls open to build a factory from properties and take a first
 * manager. Many tests then take more managers from the same factory, so each one acts as a
 * separate session on the same data. The persist helper stores an object in a transaction of its
 * own before the rule under test is checked. Assertions check lifecycle states, exception types
 * and the failed objects that nested exceptions carry. The after-each hook closes whichever
 * factory open built last.
 */
package com.fenvedex.jdo;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvedex.app.jdo.Author;
import com.fenvedex.app.jdo.Book;
import com.fenvedex.app.jdo.Note;
import com.fenvedex.app.jdo.Tag;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jdo.FetchGroup;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.JDONullIdentityException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.JDOReadOnlyException;
import javax.jdo.JDOUserCallbackException;
import javax.jdo.JDOUserException;
import javax.jdo.ObjectState;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.listener.DeleteLifecycleListener;
import javax.jdo.listener.DirtyLifecycleListener;
import javax.jdo.listener.InstanceLifecycleEvent;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JDO rules and error paths.
 */
class JdoRulesTest {

	/**
	 * JUnit gives each test its own directory, so every test starts on a new database file.
	 */
	@TempDir
	Path dir;
	/**
	 * Set by open and replaced on each call. readOnlyDatabase calls open twice, so it closes the
	 * first factory itself before the field moves on.
	 */
	PersistenceManagerFactory pmf;

	/**
	 * Options come as name/value pairs, and each name gets the javax.jdo.option. prefix. For
	 * example, open("DetachAllOnCommit", "true", "CopyOnAttach", "false") sets two properties. An
	 * odd count fails at options[i + 1] with ArrayIndexOutOfBoundsException.
	 */
	PersistenceManager open(String... options) {
		Properties p = new Properties();
		p.setProperty("javax.jdo.PersistenceManagerFactoryClass", PMF.class.getName());
		p.setProperty("javax.jdo.option.ConnectionURL", dir.resolve("rules.db").toString());
		for (int i = 0; i < options.length; i += 2) {
			p.setProperty("javax.jdo.option." + options[i], options[i + 1]);
		}
		// Any factory the field held before is not closed here.
		pmf = JDOHelper.getPersistenceManagerFactory(p);
		return pmf.getPersistenceManager();
	}

	@AfterEach
	void close() {
		if (pmf != null) {
			pmf.close();
		}
	}

	/**
	 * Wraps makePersistent in a transaction it begins and commits itself, so no transaction may be
	 * active on pm when this is called. It returns whatever makePersistent returned.
	 */
	static <T> T persist(PersistenceManager pm, T o) {
		pm.currentTransaction().begin();
		T managed = pm.makePersistent(o);
		pm.currentTransaction().commit();
		return managed;
	}

	/**
	 * The copy is detached with born 1970. The change to the managed a is committed afterwards,
	 * which makes the copy's state stale, so attaching the changed copy fails the optimistic check
	 * at makePersistent.
	 */
	@Test
	void staleDetachedCopyIsRejected() {
		PersistenceManager pm = open();
		Author a = persist(pm, new Author("Ann", 1970));
		pm.currentTransaction().begin();
		Author copy = pm.detachCopy(a);
		a.born = 1971;
		pm.currentTransaction().commit();
		copy.name = "Late";
		pm.currentTransaction().begin();
		assertThrows(JDOOptimisticVerificationException.class, () -> pm.makePersistent(copy));
		// Ends the transaction that the failed attach left open.
		pm.currentTransaction().rollback();
	}

	/**
	 * pm1 holds a outside any transaction while pm2 commits born 1971. pm1's next transaction
	 * reads a again and returns the same instance, now clean and holding 1971. pm2 then commits
	 * 1972 while pm1 dirties a on its older state, so pm1's commit fails and the store keeps 1972.
	 */
	@Test
	void otherCommitsAreSeenAndStaleWritesFail() {
		PersistenceManager pm1 = open();
		Author a = persist(pm1, new Author("Ann", 1970));
		Object id = JDOHelper.getObjectId(a);
		PersistenceManager pm2 = pmf.getPersistenceManager();
		pm2.currentTransaction().begin();
		((Author) pm2.getObjectById(id)).born = 1971;
		pm2.currentTransaction().commit();
		pm1.currentTransaction().begin();
		assertSame(a, pm1.getObjectById(id));
		assertEquals(1971, a.born, "a nontransactional object is read again in a transaction");
		assertEquals(ObjectState.PERSISTENT_CLEAN, JDOHelper.getObjectState(a));
		pm1.currentTransaction().commit();
		pm2.currentTransaction().begin();
		((Author) pm2.getObjectById(id)).born = 1972;
		pm2.currentTransaction().commit();
		pm1.currentTransaction().begin();
		a.name = "Stale";
		assertEquals(ObjectState.PERSISTENT_DIRTY, JDOHelper.getObjectState(a));
		JDOOptimisticVerificationException e = assertThrows(JDOOptimisticVerificationException.class,
				() -> pm1.currentTransaction().commit());
		// The optimistic failure lists each failed object as a nested exception, and a is the
		// first one.
		assertSame(a, ((JDOException) e.getNestedExceptions()[0]).getFailedObject(), "a nested exception per failed object");
		assertEquals(1972, ((Author) pmf.getPersistenceManager().getObjectById(id)).born, "no lost update");
		pm2.currentTransaction().begin();
		pm2.deletePersistent(pm2.getObjectById(id));
		pm2.currentTransaction().commit();
		// With validate set to true, the lookup checks the store, so pm2's delete is seen even
		// though pm1 still holds a.
		assertThrows(JDOObjectNotFoundException.class, () -> pm1.getObjectById(id, true));
	}

	/**
	 * pm2 deletes the row under pm1's pending change. For a, pm1 rolls back; for b, pm1 tries to
	 * commit and fails. Both paths must leave pm1 without an active transaction.
	 */
	@Test
	void transactionsEndThoughAnotherManagerDeletedTheirObjects() {
		PersistenceManager pm1 = open();
		Author a = persist(pm1, new Author("Ann", 1970));
		Author b = persist(pm1, new Author("Bob", 1971));
		PersistenceManager pm2 = pmf.getPersistenceManager();
		for (Author changed : new Author[] { a, b }) {
			pm1.currentTransaction().begin();
			changed.born = 5;
			pm2.currentTransaction().begin();
			pm2.deletePersistent(pm2.getObjectById(JDOHelper.getObjectId(changed)));
			pm2.currentTransaction().commit();
			if (changed == a) {
				pm1.currentTransaction().rollback();
			} else {
				JDOOptimisticVerificationException e = assertThrows(JDOOptimisticVerificationException.class,
						() -> pm1.currentTransaction().commit());
				assertSame(b, ((JDOException) e.getNestedExceptions()[0]).getFailedObject());
			}
			assertFalse(pm1.currentTransaction().isActive());
			assertThrows(JDOObjectNotFoundException.class, () -> pm1.getObjectById(JDOHelper.getObjectId(changed), true));
		}
		pm1.close();
	}

	/**
	 * Outside a transaction, makePersistent and deletePersistent both throw and leave a undeleted.
	 * Ids also resolve from strings: for Author, the object id's toString form; for Book, the
	 * plain id field value.
	 */
	@Test
	void writesNeedATransactionAndIdsParse() {
		PersistenceManager pm = open();
		Author a = persist(pm, new Author("Ann", 1970));
		Book b = persist(pm, new Book("B"));
		assertThrows(JDOUserException.class, () -> pm.makePersistent(new Author("Out", 1)));
		assertThrows(JDOUserException.class, () -> pm.deletePersistent(a));
		assertFalse(JDOHelper.isDeleted(a));
		PersistenceManager other = pmf.getPersistenceManager();
		assertEquals("Ann", ((Author) other.getObjectById(Author.class, JDOHelper.getObjectId(a).toString())).name);
		assertEquals("B", ((Book) other.getObjectById(Book.class, String.valueOf(b.id))).title);
		assertThrows(JDONullIdentityException.class, () -> other.getObjectById(null));
	}

	/**
	 * postDelete fires at deletePersistent itself, right after preDelete, and the commit adds no
	 * further events.
	 */
	@Test
	void postDeleteComesWithTheDelete() {
		PersistenceManager pm = open();
		Author a = persist(pm, new Author("Ann", 1970));
		List<String> events = new ArrayList<>();
		pm.addInstanceLifecycleListener(new DeleteLifecycleListener() {
			public void preDelete(InstanceLifecycleEvent e) {
				events.add("pre");
			}

			public void postDelete(InstanceLifecycleEvent e) {
				events.add("post");
			}
		}, Author.class);
		pm.currentTransaction().begin();
		pm.deletePersistent(a);
		assertEquals(List.of("pre", "post"), events);
		pm.currentTransaction().commit();
		assertEquals(List.of("pre", "post"), events);
	}

	/**
	 * makeDirty on a field that was already assigned fires a single pre/post pair, and the commit
	 * does not repeat them.
	 */
	@Test
	void makeDirtyFiresDirtyEventsOnce() {
		PersistenceManager pm = open();
		Author a = persist(pm, new Author("Ann", 1970));
		List<String> events = new ArrayList<>();
		pm.addInstanceLifecycleListener(new DirtyLifecycleListener() {
			public void preDirty(InstanceLifecycleEvent e) {
				events.add("pre");
			}

			public void postDirty(InstanceLifecycleEvent e) {
				events.add("post");
			}
		}, Author.class);
		pm.currentTransaction().begin();
		pm.getObjectById(JDOHelper.getObjectId(a));
		a.born = 1971;
		JDOHelper.makeDirty(a, "born");
		assertEquals(List.of("pre", "post"), events);
		pm.currentTransaction().commit();
		assertEquals(List.of("pre", "post"), events, "not again at commit");
	}

	/**
	 * The tag is expected to fail at commit when its label changes. Afterwards a new manager still
	 * finds one tag under the old label.
	 */
	@Test
	void primaryKeyCannotChange() {
		PersistenceManager pm = open();
		Tag t = persist(pm, new Tag("poetry", 1));
		pm.currentTransaction().begin();
		t.label = "prose";
		assertThrows(JDOUserException.class, () -> pm.currentTransaction().commit());
		assertEquals(1, ((java.util.Collection) pmf.getPersistenceManager().newQuery(Tag.class, "label == 'poetry'").execute()).size());
	}

	/**
	 * NontransactionalRead is off, so executing a query and iterating an extent both need an
	 * active transaction. setRollbackOnly makes the commit throw JDOFatalDataStoreException, end
	 * the transaction and clear the flag.
	 */
	@Test
	void rollbackOnlyNontransactionalReadAndParameters() {
		PersistenceManager pm = open("NontransactionalRead", "false");
		pm.currentTransaction().begin();
		pm.makePersistent(new Author("A", 1));
		pm.currentTransaction().setRollbackOnly();
		assertThrows(JDOFatalDataStoreException.class, () -> pm.currentTransaction().commit());
		assertFalse(pm.currentTransaction().isActive());
		assertFalse(pm.currentTransaction().getRollbackOnly());
		// The query is built and its parameter declared outside the transaction. Only execute
		// needs one.
		Query q = pm.newQuery(Author.class, "born == y");
		q.declareParameters("int y");
		assertThrows(JDOUserException.class, () -> pm.newQuery(Author.class, List.of(), "born == 1").execute(),
				"no query outside a transaction");
		assertThrows(JDOUserException.class, () -> pm.getExtent(Author.class).iterator());
		pm.currentTransaction().begin();
		assertThrows(JDOUserException.class, () -> q.execute("1"), "a value of another type");
		assertThrows(JDOUserException.class, () -> q.execute(1, 2), "too many values");
		// A long is accepted for the int parameter where a String is not. No author has born 1,
		// because the one made persistent above was never committed.
		assertEquals(0, ((java.util.Collection) q.execute(1L)).size());
		pm.currentTransaction().rollback();
	}

	/**
	 * After a manager has been taken, the factory's setters throw. getProperties reports vendor
	 * and version but no value equal to the given password. While a transaction is active, closing
	 * the manager or the factory throws; after rollback, closing the factory also closes pm.
	 */
	@Test
	void factoryFreezesAndCloseWantsNoTransaction() {
		PersistenceManager pm = open("ConnectionPassword", "secret");
		assertThrows(JDOUserException.class, () -> pmf.setNontransactionalRead(true));
		assertThrows(JDOUserException.class, () -> pmf.setOptimistic(true));
		Properties p = pmf.getProperties();
		assertNotNull(p.getProperty("VendorName"));
		assertNotNull(p.getProperty("VersionNumber"));
		assertFalse(p.containsValue("secret"));
		pm.currentTransaction().begin();
		assertThrows(JDOUserException.class, pm::close);
		assertThrows(JDOUserException.class, pmf::close);
		pm.currentTransaction().rollback();
		pmf.close();
		assertTrue(pm.isClosed());
	}

	/**
	 * makeTransactional puts a transient object under transaction control. Its fields are restored
	 * on rollback, here born goes back from 2 to 1, and the object stays transient.
	 */
	@Test
	void transientTransactionalObject() {
		PersistenceManager pm = open();
		Author t = new Author("T", 1);
		pm.currentTransaction().begin();
		pm.makeTransactional(t);
		assertEquals(ObjectState.TRANSIENT_CLEAN, JDOHelper.getObjectState(t));
		t.born = 2;
		assertEquals(ObjectState.TRANSIENT_DIRTY, JDOHelper.getObjectState(t));
		pm.currentTransaction().rollback();
		assertEquals(1, t.born);
		assertEquals(ObjectState.TRANSIENT_CLEAN, JDOHelper.getObjectState(t));
	}

	/**
	 * The mentor is stored together with a because a references it. Deleting it twice and then
	 * calling makePersistent leaves it deleted; it still resolves by id inside the transaction.
	 * After commit only Ann remains.
	 */
	@Test
	void deletedObjectStaysDeletedThoughReferenced() {
		PersistenceManager pm = open();
		Author a = new Author("Ann", 1970);
		a.mentor = new Author("Bob", 1950);
		persist(pm, a);
		pm.currentTransaction().begin();
		pm.deletePersistent(a.mentor);
		pm.deletePersistent(a.mentor); // no effect, nor has makePersistent
		pm.makePersistent(a.mentor);
		assertSame(a.mentor, pm.getObjectById(JDOHelper.getObjectId(a.mentor)));
		pm.currentTransaction().commit();
		assertEquals(1, ((java.util.Collection) pm.newQuery(Author.class).execute()).size());
	}

	/**
	 * Committing a Note built with "fail" throws JDOUserCallbackException with an
	 * IllegalStateException as its cause. The transaction ends, and the empty extent shows nothing
	 * was stored.
	 */
	@Test
	void failingCallbackRollsBack() {
		PersistenceManager pm = open();
		pm.currentTransaction().begin();
		pm.makePersistent(new Note("fail"));
		JDOUserCallbackException e = assertThrows(JDOUserCallbackException.class, () -> pm.currentTransaction().commit());
		assertTrue(e.getCause() instanceof IllegalStateException);
		assertFalse(pm.currentTransaction().isActive());
		assertFalse(pm.getExtent(Note.class).iterator().hasNext());
	}

	/**
	 * DetachAllOnCommit detaches a when persist commits. CopyOnAttach false makes makePersistent
	 * attach that same instance, already dirty from its detached change.
	 */
	@Test
	void detachAllOnCommitAndAttachInPlace() {
		PersistenceManager pm = open("DetachAllOnCommit", "true", "CopyOnAttach", "false");
		Author a = persist(pm, new Author("Ann", 1970));
		assertEquals(ObjectState.DETACHED_CLEAN, JDOHelper.getObjectState(a));
		a.name = "Anne";
		pm.currentTransaction().begin();
		assertSame(a, pm.makePersistent(a));
		assertEquals(ObjectState.PERSISTENT_DIRTY, JDOHelper.getObjectState(a));
		pm.currentTransaction().commit();
		assertTrue(JDOHelper.isDetached(a));
		assertEquals("Anne", ((Author) pmf.getPersistenceManager().getObjectById(JDOHelper.getObjectId(a))).name);
		// with DETACH_UNLOAD_FIELDS the fields outside the fetch plan are unloaded
		pm.getFetchGroup(Author.class, "onlyName").addMember("name");
		// The active group holds only name. When the next commit detaches a, born is unloaded to
		// its default 0 while name keeps Anne.
		pm.getFetchPlan().setGroup("onlyName").setDetachmentOptions(javax.jdo.FetchPlan.DETACH_UNLOAD_FIELDS);
		pm.currentTransaction().begin();
		pm.makePersistent(a);
		pm.currentTransaction().commit();
		assertEquals("Anne", a.name);
		assertEquals(0, a.born);
	}

	/**
	 * Once closed, the manager rejects reads as well as writes. A closed factory hands out no
	 * managers.
	 */
	@Test
	void closedManagerAndFactory() {
		PersistenceManager pm = open();
		pm.close();
		assertThrows(JDOFatalUserException.class, () -> pm.makePersistent(new Author("A", 1)));
		assertThrows(JDOFatalUserException.class, () -> pm.getObjectById(Author.class, 1L));
		pmf.close();
		assertThrows(JDOFatalUserException.class, () -> pmf.getPersistenceManager());
	}

	/**
	 * deletePersistentAll goes past the transient argument: stored[0] is still deleted, and one
	 * nested exception records the failure. A second manager cannot take stored[1], since pm
	 * already manages it. After commit only B is left.
	 */
	@Test
	void bulkOperationsCollectFailures() {
		PersistenceManager pm = open();
		pm.currentTransaction().begin();
		Author[] stored = pm.makePersistentAll(new Author("A", 1), new Author("B", 2));
		assertEquals(2, stored.length);
		JDOUserException e = assertThrows(JDOUserException.class,
				() -> pm.deletePersistentAll(stored[0], new Author("transient", 3)));
		assertEquals(1, e.getNestedExceptions().length);
		assertEquals(ObjectState.PERSISTENT_NEW_DELETED, JDOHelper.getObjectState(stored[0]));
		assertThrows(JDOUserException.class, () -> pmf.getPersistenceManager().makePersistent(stored[1]));
		pm.currentTransaction().commit();
		List<String> names = new ArrayList<>();
		pm.getExtent(Author.class).forEach(a -> names.add(a.name));
		assertEquals(List.of("B"), names);
	}

	/**
	 * Rollback undoes even work already flushed. The new object turns transient, the renamed one
	 * gets its name back, and the deleted one is persistent again with born 2.
	 */
	@Test
	void rollbackRestoresObjects() {
		PersistenceManager pm = open();
		Author kept = persist(pm, new Author("Kept", 1));
		Author gone = persist(pm, new Author("Gone", 2));
		pm.currentTransaction().begin();
		Author added = pm.makePersistent(new Author("New", 3));
		kept.name = "Changed";
		pm.deletePersistent(gone);
		pm.flush();
		pm.currentTransaction().rollback();
		assertEquals(ObjectState.TRANSIENT, JDOHelper.getObjectState(added));
		assertEquals("Kept", kept.name);
		assertTrue(JDOHelper.isPersistent(gone));
		assertSame(gone, pm.getObjectById(JDOHelper.getObjectId(gone)));
		assertEquals(2, gone.born);
		// with RestoreValues a new object also gets back its fields as made persistent
		pm.currentTransaction().setRestoreValues(true);
		pm.currentTransaction().begin();
		added = new Author("New", 3);
		// The book is reached from added, so it is stored along with it. Rollback also restores
		// the cleared list to its one book.
		added.books.add(new Book("Reached"));
		pm.makePersistent(added);
		added.name = "Renamed";
		added.books.clear();
		pm.currentTransaction().rollback();
		assertEquals("New", added.name);
		assertEquals(1, added.books.size());
	}

	/**
	 * refreshAll reloads from the store, which includes this transaction's flush. The later
	 * unflushed name is dropped, and "Flushed" is what gets committed.
	 */
	@Test
	void refreshAllGoesBackToTheFlushedState() {
		PersistenceManager pm = open();
		Author a = persist(pm, new Author("Ann", 1970));
		pm.currentTransaction().begin();
		a.name = "Flushed";
		pm.flush();
		a.name = "Later";
		pm.refreshAll();
		assertEquals("Flushed", a.name);
		pm.currentTransaction().commit();
		assertEquals("Flushed", ((Author) pmf.getPersistenceManager().getObjectById(JDOHelper.getObjectId(a))).name);
	}

	@Test
	void readOnlyDatabase() {
		// A first factory and manager are opened and closed, so the database file has been opened
		// once before it is reopened read-only.
		open().close();
		pmf.close();
		PersistenceManager pm = open("ReadOnly", "true");
		pm.currentTransaction().begin();
		assertThrows(JDOReadOnlyException.class, () -> pm.makePersistent(new Author("A", 1)));
		pm.currentTransaction().rollback();
	}

	/**
	 * Adding a group to the factory makes it unmodifiable, and naming an unknown member in a group
	 * throws. A manager's getFetchGroup gives its own modifiable copy, so adding born there leaves
	 * the factory's group with one member. The factory's getFetchGroup returns a fresh group with
	 * the same members.
	 */
	@Test
	void factoryFetchGroupsAreCopiedByManagers() {
		PersistenceManager pm0 = open();
		FetchGroup group = pmf.getFetchGroup(Author.class, "names").addMember("name");
		pmf.addFetchGroups(group);
		assertTrue(group.isUnmodifiable());
		assertThrows(JDOUserException.class, () -> group.addMember("born"));
		assertThrows(JDOUserException.class, () -> pm0.getFetchGroup(Book.class, "x").addMember("nothing"));
		PersistenceManager pm = pmf.getPersistenceManager();
		FetchGroup own = pm.getFetchGroup(Author.class, "names");
		own.addMember("born");
		assertEquals(2, own.getMembers().size());
		assertEquals(1, group.getMembers().size());
		assertEquals(1, pmf.getFetchGroups().size());
		assertEquals(group.getMembers(), pmf.getFetchGroup(Author.class, "names").getMembers(), "a new group as the active one");
	}

	@Test
	void transactionSynchronization() {
		PersistenceManager pm = open();
		List<String> calls = new ArrayList<>();
		// Order of completion calls: beforeCompletion runs first, then the user hook;
		// afterCompletion reports the outcome.
		pm.currentTransaction().setSynchronization(new Synchronization() {
			public void beforeCompletion() {
				calls.add("before");
			}

			public void afterCompletion(int status) {
				calls.add(status == Status.STATUS_COMMITTED ? "committed" : "rolledback");
			}
		});
		// A user object under this key acts as a second beforeCompletion hook. This one commits
		// again from inside, so the outer commit throws JDOUserException and the transaction rolls
		// back. That run records before, user, rolledback. The clean commit then records before,
		// committed, and the plain rollback records only rolledback.
		pm.putUserObject("com.fenvedex.extension.beforeCompletion", new Synchronization() {
			public void beforeCompletion() {
				calls.add("user");
				pm.currentTransaction().commit();
			}

			public void afterCompletion(int status) {
			}
		});
		pm.currentTransaction().begin();
		assertThrows(JDOUserException.class, () -> pm.currentTransaction().commit());
		assertFalse(pm.currentTransaction().isActive());
		pm.removeUserObject("com.fenvedex.extension.beforeCompletion");
		pm.currentTransaction().begin();
		pm.currentTransaction().commit();
		pm.currentTransaction().begin();
		pm.currentTransaction().rollback();
		assertEquals(List.of("before", "user", "rolledback", "before", "committed", "rolledback"), calls);
	}
}
