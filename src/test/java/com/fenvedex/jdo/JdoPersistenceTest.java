/*
 * Exercises JDO against a database file in a JUnit temporary directory, one test per feature. The
 * features are factory options, identity kinds, sequences, listeners and callbacks, user objects,
 * object states, detach and attach under fetch plans, composite keys, reachability, generated
 * values and extents. Every test goes through open, which closes any earlier factory and builds a
 * fresh one on the same file. Data written through one factory can therefore be read back through
 * the next within a test. store is the shared helper that persists an author with two books in its
 * own transaction.
 */
package com.fenvedex.jdo;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvedex.OID;
import com.fenvedex.app.jdo.Author;
import com.fenvedex.app.jdo.Book;
import com.fenvedex.app.jdo.Chapter;
import com.fenvedex.app.jdo.Draft;
import com.fenvedex.app.jdo.Edition;
import com.fenvedex.app.jdo.Note;
import com.fenvedex.app.jdo.Poet;
import com.fenvedex.app.jdo.Tag;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUserException;
import javax.jdo.ObjectState;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;
import javax.jdo.datastore.Sequence;
import javax.jdo.identity.IntIdentity;
import javax.jdo.identity.LongIdentity;
import javax.jdo.identity.StringIdentity;
import javax.jdo.listener.CreateLifecycleListener;
import javax.jdo.listener.DeleteLifecycleListener;
import javax.jdo.listener.InstanceLifecycleEvent;
import javax.jdo.listener.LoadLifecycleListener;
import javax.jdo.listener.StoreLifecycleListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JDO through JDOHelper on a temporary file: options, storing and reading back, detach and attach,
 * extents, sequences, lifecycle listeners, user objects and object state.
 */
class JdoPersistenceTest {

	/**
	 * JUnit gives each test its own directory, so jdo.db never carries data from one test into
	 * another.
	 */
	@TempDir
	Path dir;
	/**
	 * The factory of the current test; open replaces it, and close shuts it after each test.
	 */
	PersistenceManagerFactory pmf;

	/**
	 * Reads options as name/value pairs, so the count must be even. For example,
	 * open("Optimistic", "true") sets javax.jdo.option.Optimistic to true.
	 */
	PersistenceManagerFactory open(String... options) {
		// Closes the earlier factory first, so reopening within a test leaves one factory open on
		// the file at a time.
		if (pmf != null && !pmf.isClosed()) {
			pmf.close();
		}
		Properties p = new Properties();
		p.setProperty("javax.jdo.option.ConnectionURL", dir.resolve("jdo.db").toString());
		for (int i = 0; i < options.length; i += 2) {
			p.setProperty("javax.jdo.option." + options[i], options[i + 1]);
		}
		// Assigns and returns in one step, so callers can chain open().getPersistenceManager().
		return pmf = JDOHelper.getPersistenceManagerFactory(p);
	}

	@AfterEach
	void close() {
		if (pmf != null && !pmf.isClosed()) {
			pmf.close();
		}
	}

	/** Persists an author with two books and returns its id. */
	Object store(PersistenceManager pm, String name) {
		// Begins its own transaction, so pm must have no active transaction when this is called.
		pm.currentTransaction().begin();
		Author a = new Author(name, 1970);
		a.books.add(new Book(name + "-1"));
		a.books.add(new Book(name + "-2"));
		pm.makePersistent(a);
		pm.currentTransaction().commit();
		// The id is read after commit; Author has no key field, so the id is a datastore OID.
		return pm.getObjectId(a);
	}

	@Test
	void openDatabaseWithOptions() {
		open("Optimistic", "true", "RetainValues", "true", "NontransactionalRead", "true");
		// PMF is the factory class of this package, so the check proves JDOHelper built this
		// implementation.
		assertTrue(pmf instanceof PMF);
		// CopyOnAttach was not passed as an option, so its true value is the factory's default.
		assertTrue(pmf.getOptimistic() && pmf.getRetainValues() && pmf.getCopyOnAttach());
		assertEquals(dir.resolve("jdo.db").toString(), pmf.getConnectionURL());
		PersistenceManager pm = pmf.getPersistenceManager();
		Transaction tx = pm.currentTransaction();
		assertSame(pm, tx.getPersistenceManager());
		// The transaction starts with the factory's options.
		assertTrue(tx.getOptimistic() && tx.getRetainValues() && tx.getNontransactionalRead());
		assertFalse(tx.isActive());
		Object id = store(pm, "Ann");
		pm.close();
		assertTrue(pm.isClosed());
		pmf.close();
		assertTrue(pmf.isClosed());
		// open() with no options reopens the same file, so finding "Ann" proves the data survived
		// closing the factory.
		pm = open().getPersistenceManager();
		assertEquals("Ann", ((Author) pm.getObjectById(id)).name);
	}

	@Test
	void storeReadChangeDelete() {
		open();
		PersistenceManager pm = pmf.getPersistenceManager();
		Object id = store(pm, "Ann");
		pm.currentTransaction().begin();
		Tag tag = pm.makePersistent(new Tag("poetry", 3));
		pm.currentTransaction().commit();
		// Author has no key field and gets an OID, Book's long key gives LongIdentity, and Tag's
		// String key gives StringIdentity.
		assertEquals(OID.class, id.getClass());
		assertEquals(OID.class, pm.getObjectIdClass(Author.class));
		assertEquals(LongIdentity.class, pm.getObjectIdClass(Book.class));
		Object tagId = pm.getObjectId(tag);
		assertEquals(new StringIdentity(Tag.class, "poetry"), tagId);
		assertTrue(pm.currentTransaction().getNontransactionalRead(), "the default");
		// An OID rebuilt from its toString form equals the original.
		assertEquals(id, pm.newObjectIdInstance(Author.class, id.toString()));
		pm.close();

		pm = pmf.getPersistenceManager();
		Author a = (Author) pm.getObjectById(id);
		assertEquals("Ann", a.name);
		assertEquals(2, a.books.size());
		Object bookId = pm.getObjectId(a.books.get(0));
		assertTrue(bookId instanceof LongIdentity);
		// Lookup by identity object and by class plus key value both return the instance already
		// held by this manager.
		assertSame(a.books.get(0), pm.getObjectById(bookId));
		assertSame(a.books.get(1), pm.getObjectById(Book.class, a.books.get(1).id));
		assertEquals(3, ((Tag) pm.getObjectById(tagId)).uses);
		// The "class#id" string form also resolves to the same instance.
		assertSame(a, pm.getObjectById(null, "com.fenvedex.app.jdo.Author#" + id));

		// refresh drops a change, rollback keeps the file as it was
		pm.currentTransaction().begin();
		a.name = "changed";
		// refresh reloads stored values and drops the unsaved rename.
		pm.refresh(a);
		assertEquals("Ann", a.name);
		a.born = 1900;
		// The rollback discards born = 1900, which is why the later read still sees 1970.
		pm.currentTransaction().rollback();
		pm.evict(a);
		pm.retrieve(a);
		// evict, retrieve
		pm.currentTransaction().begin();
		Author again = (Author) pm.getObjectById(id);
		assertEquals(1970, again.born);
		pm.evict(again);
		assertEquals(ObjectState.HOLLOW_PERSISTENT_NONTRANSACTIONAL, JDOHelper.getObjectState(again));
		// Eviction marks the object hollow, but a class that is not enhanced keeps its field
		// values.
		assertEquals("Ann", again.name); // an object that is not enhanced keeps its fields
		pm.retrieve(again);
		assertEquals("Ann", again.name);
		// delete, make transient
		pm.deletePersistent(again.books.get(0));
		Book kept = again.books.get(1);
		// makeTransient releases the second book from the manager without deleting it from the
		// file.
		pm.makeTransient(kept);
		assertEquals(ObjectState.TRANSIENT, JDOHelper.getObjectState(kept));
		// The deleted book is also removed from the list, so after commit the author stores one
		// book.
		again.books.remove(0);
		pm.currentTransaction().commit();
		pm.close();

		pm = pmf.getPersistenceManager();
		assertEquals(1, ((Author) pm.getObjectById(id)).books.size());
		// A fresh manager cannot find the deleted book by its id.
		assertThrows(JDOObjectNotFoundException.class, () -> pmf.getPersistenceManager().getObjectById(bookId));
	}

	@Test
	void sequences() {
		open();
		PersistenceManager pm = pmf.getPersistenceManager();
		store(pm, "Ann");
		Sequence seq = pm.getSequence("bookSeq");
		assertEquals("bookSeq", seq.getName());
		// The name qualified with Book's package resolves to the same Sequence object, while any
		// other package is rejected.
		assertSame(seq, pm.getSequence("com.fenvedex.app.jdo.bookSeq"), "named with the package of its class");
		assertThrows(JDOUserException.class, () -> pm.getSequence("other.bookSeq"));
		long next = seq.nextValue();
		// Storing the two books used the sequence twice, so the next value is 3.
		assertEquals(3, next);
		assertEquals(next, seq.currentValue());
		seq.allocate(5);
		// allocate does not move the sequence, so next() still returns next + 1.
		assertEquals(next + 1, ((Long) seq.next()).longValue());
		pm.currentTransaction().begin();
		Book b = pm.makePersistent(new Book("later"));
		Chapter[] chapters = pm.makePersistentAll(new Chapter("one"), new Chapter("two"));
		pm.currentTransaction().commit();
		// The new book takes the following value, next + 2.
		assertEquals(next + 2, b.id);
		assertEquals(List.of(1, 2), List.of(chapters[0].number, chapters[1].number));
		assertEquals(new IntIdentity(Chapter.class, chapters[1].number), pm.getObjectId(chapters[1]));
		assertThrows(JDOUserException.class, () -> pm.getSequence("nothing"));
		pm.close();
		// After reopening, the test requires only a larger value, not exactly next + 3.
		assertTrue(open().getPersistenceManager().getSequence("bookSeq").nextValue() > next + 2);
	}

	@Test
	void lifecycleListenersAndCallbacks() {
		open();
		List<String> events = new ArrayList<>();
		// Records who heard which event for which note; the cast to Note means only Note events
		// may reach a listener.
		class Listener implements CreateLifecycleListener, StoreLifecycleListener, LoadLifecycleListener,
				DeleteLifecycleListener {
			final String who;

			Listener(String who) {
				this.who = who;
			}

			void add(InstanceLifecycleEvent e, String what) {
				events.add(who + " " + what + " " + ((Note) e.getSource()).text);
			}

			public void postCreate(InstanceLifecycleEvent e) {
				add(e, "create");
			}

			public void preStore(InstanceLifecycleEvent e) {
				add(e, "preStore");
			}

			public void postStore(InstanceLifecycleEvent e) {
				add(e, "postStore");
			}

			public void postLoad(InstanceLifecycleEvent e) {
				add(e, "load");
			}

			public void preDelete(InstanceLifecycleEvent e) {
				add(e, "preDelete");
			}

			public void postDelete(InstanceLifecycleEvent e) {
				add(e, "postDelete");
			}
		}
		// A null class list makes the factory listener hear every class.
		pmf.addInstanceLifecycleListener(new Listener("pmf"), null);
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.addInstanceLifecycleListener(new Listener("pm"), Note.class);
		// No Author is touched in this test, so the author listener records nothing.
		pm.addInstanceLifecycleListener(new Listener("author"), Author.class);
		Note.log.clear();
		pm.currentTransaction().begin();
		Note n = pm.makePersistent(new Note("a"));
		pm.currentTransaction().commit();
		// For each event the factory listener runs before the manager listener, and create comes
		// before preStore and postStore.
		assertEquals(List.of("pmf create a", "pm create a", "pmf preStore a", "pm preStore a", "pmf postStore a",
				"pm postStore a"), events);
		assertEquals(List.of("store a"), Note.log);
		Object id = pm.getObjectId(n);
		// Closing pm drops its two listeners, so later events come from the factory listener only.
		pm.close();

		events.clear();
		Note.log.clear();
		pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		n = (Note) pm.getObjectById(id);
		assertEquals(List.of("load a"), Note.log);
		// Eviction fires jdoPreClear ("clear a"), and retrieve reloads the note, firing
		// jdoPostLoad again.
		pm.evict(n);
		pm.retrieve(n);
		Note copy = pm.detachCopy(n);
		// Attaching the copy merges it into the managed note and returns that same instance.
		assertSame(n, pm.makePersistent(copy));
		pm.deletePersistent(n);
		pm.currentTransaction().commit();
		assertEquals(List.of("load a", "clear a", "load a", "preDetach a", "postDetach true", "preAttach a",
				"postAttach true", "delete a"), Note.log);
		// Only the four listener interfaces are implemented, so clear, detach and attach reach the
		// Note log but never events.
		assertEquals(List.of("pmf load a", "pmf load a", "pmf preDelete a", "pmf postDelete a"), events);
		// The copy was not changed after detaching, so it stays detached clean.
		assertEquals(ObjectState.DETACHED_CLEAN, JDOHelper.getObjectState(copy));
	}

	@Test
	void userObjectsAndObjectState() {
		open();
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.setUserObject("mine");
		assertEquals("mine", pm.getUserObject());
		// putUserObject returns the previous value for the key, null the first time.
		assertNull(pm.putUserObject("k", 1));
		assertEquals(1, pm.putUserObject("k", 2));
		assertEquals(2, pm.getUserObject("k"));
		assertEquals(2, pm.removeUserObject("k"));
		assertNull(pm.getUserObject("k"));

		Author a = new Author("Ann", 1970);
		assertEquals(ObjectState.TRANSIENT, JDOHelper.getObjectState(a));
		assertFalse(JDOHelper.isPersistent(a));
		pm.currentTransaction().begin();
		pm.makePersistent(a);
		assertEquals(ObjectState.PERSISTENT_NEW, JDOHelper.getObjectState(a));
		assertTrue(JDOHelper.isPersistent(a) && JDOHelper.isNew(a) && JDOHelper.isDirty(a));
		assertEquals(pm.getObjectId(a), JDOHelper.getObjectId(a));
		assertSame(pm, JDOHelper.getPersistenceManager(a));
		pm.currentTransaction().commit();
		// After commit the author becomes hollow and nontransactional.
		assertEquals(ObjectState.HOLLOW_PERSISTENT_NONTRANSACTIONAL, JDOHelper.getObjectState(a));
		Object id = JDOHelper.getObjectId(a);
		pm.close();

		pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		a = (Author) pm.getObjectById(id);
		// Read inside a transaction, the author starts persistent clean.
		assertEquals(ObjectState.PERSISTENT_CLEAN, JDOHelper.getObjectState(a));
		assertFalse(JDOHelper.isDirty(a));
		a.born = 1971;
		// Assigning a field makes the object dirty.
		assertTrue(JDOHelper.isDirty(a));
		assertEquals(ObjectState.PERSISTENT_DIRTY, JDOHelper.getObjectState(a));
		pm.deletePersistent(a);
		assertEquals(ObjectState.PERSISTENT_DELETED, JDOHelper.getObjectState(a));
		pm.currentTransaction().commit();
		// A deletion that is committed leaves the object transient.
		assertEquals(ObjectState.TRANSIENT, JDOHelper.getObjectState(a));
	}

	@Test
	void detachAndAttachByFetchPlan() {
		open();
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Author mentor = new Author("Old", 1900);
		mentor.mentor = new Author("Older", 1880);
		Author a = new Author("Ann", 1970);
		a.mentor = mentor;
		a.books.add(new Book("B"));
		pm.makePersistent(a);
		pm.currentTransaction().commit();

		pm.currentTransaction().begin();
		Author basic = pm.detachCopy(a);
		assertEquals("Ann", basic.name);
		// The default fetch group leaves out references and collections, so both come back null.
		assertNull(basic.mentor, "references and collections are not in the default fetch group");
		assertNull(basic.books);
		pm.getFetchPlan().setGroup(FetchPlan.ALL);
		Author all = pm.detachCopy(a);
		assertEquals("Old", all.mentor.name);
		// Under FetchPlan.ALL the mentor is loaded, but the default max fetch depth of 1 stops
		// before the mentor's mentor.
		assertNull(all.mentor.mentor, "beyond the max fetch depth 1");
		assertEquals("B", all.books.get(0).title);
		FetchPlan plan = pm.getFetchPlan();
		// A fetch depth of 0 and the unknown detachment option 4 are both rejected.
		assertThrows(JDOUserException.class, () -> plan.setMaxFetchDepth(0));
		assertThrows(JDOUserException.class, () -> plan.setDetachmentOptions(4));
		pm.getFetchGroup(Author.class, "withMentor").addMember("mentor");
		pm.getFetchPlan().setDetachmentOptions(FetchPlan.DETACH_LOAD_FIELDS | FetchPlan.DETACH_UNLOAD_FIELDS);
		// The default group plus withMentor, at depth 2, reaches "Older" but still leaves books
		// out.
		pm.getFetchPlan().setGroup(FetchPlan.DEFAULT).addGroup("withMentor").setMaxFetchDepth(2);
		Author deep = pm.detachCopy(a);
		assertEquals("Older", deep.mentor.mentor.name);
		assertNull(deep.books);
		pm.currentTransaction().commit();
		pm.close();

		assertTrue(JDOHelper.isDetached(basic));
		basic.name = "Anne";
		deep.mentor.name = "Wise";
		assertEquals(ObjectState.DETACHED_DIRTY, JDOHelper.getObjectState(basic));
		pm = open().getPersistenceManager();
		pm.currentTransaction().begin();
		// Attaching deep in a new factory stores the mentor rename made while it was detached.
		pm.makePersistent(deep);
		pm.currentTransaction().commit();
		pm.currentTransaction().begin();
		Author attached = pm.makePersistent(basic);
		// CopyOnAttach is on, so attach returns the managed instance, not the detached one.
		assertNotSame(basic, attached);
		assertEquals("Anne", attached.name);
		// Fields that were not detached keep their stored values, so the one book survives.
		assertEquals(1, attached.books.size(), "fields not detached are kept");
		pm.currentTransaction().commit();
		pm.close();

		pm = pmf.getPersistenceManager();
		Author read = (Author) pm.getObjectById(JDOHelper.getObjectId(basic));
		assertEquals("Anne", read.name);
		assertEquals("Wise", read.mentor.name);
		assertEquals(1, read.books.size());
	}

	@Test
	void compositeApplicationIdentity() {
		open();
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Edition e = pm.makePersistent(new Edition("978", 2, "Second"));
		pm.currentTransaction().commit();
		Edition.Key key = new Edition.Key("978", 2);
		assertEquals(key, pm.getObjectId(e));
		assertEquals(Edition.Key.class, pm.getObjectIdClass(Edition.class));
		// Key(String) parses "978:2" into isbn "978" and printing 2.
		assertEquals(key, pm.newObjectIdInstance(Edition.class, "978:2"));
		PersistenceManager other = pmf.getPersistenceManager();
		assertEquals("Second", ((Edition) other.getObjectById(key)).title);
		assertSame(other.getObjectById(key), other.getObjectById(Edition.class, "978:2"));
		// A key with printing 3 matches no stored edition.
		assertThrows(JDOObjectNotFoundException.class, () -> other.getObjectById(new Edition.Key("978", 3)));
	}

	@Test
	void reachabilityAttachesDetachedObjects() {
		open();
		PersistenceManager pm = pmf.getPersistenceManager();
		Author boss = new Author("Boss", 1950), other = new Author("Other", 1960);
		pm.currentTransaction().begin();
		pm.makePersistentAll(boss, other);
		pm.currentTransaction().commit();
		Object bossId = pm.getObjectId(boss);
		pm.currentTransaction().begin();
		// plain and otherCopy follow the default group, while full is detached under
		// FetchPlan.ALL.
		Author plain = pm.detachCopy(boss), otherCopy = pm.detachCopy(other);
		pm.getFetchPlan().setGroup(FetchPlan.ALL);
		Author full = pm.detachCopy(boss);
		pm.currentTransaction().commit();
		pm.close();

		// a new object that refers to a detached one: the detached one is attached, not stored anew
		Author junior = new Author("Junior", 1990);
		junior.mentor = full;
		pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		pm.makePersistent(junior);
		pm.currentTransaction().commit();
		// Storing junior attaches the detached boss it refers to, so junior.mentor becomes the
		// managed boss instance.
		assertSame(pm.getObjectById(bossId), junior.mentor);
		// fields not loaded at detach and set since are attached too
		plain.mentor = otherCopy;
		// These fields were not loaded when plain was detached, yet attaching it stores them.
		plain.books = new ArrayList<>(List.of(new Book("Late")));
		pm.currentTransaction().begin();
		pm.makePersistent(plain);
		pm.currentTransaction().commit();
		pm.close();

		pm = pmf.getPersistenceManager();
		List<String> names = new ArrayList<>();
		pm.getExtent(Author.class).forEach(a -> names.add(a.name));
		// Only Boss, Other and Junior exist, so attaching stored no duplicate authors.
		assertEquals(3, names.size(), names.toString());
		Author read = (Author) pm.getObjectById(bossId);
		assertEquals("Other", read.mentor.name);
		assertEquals("Late", read.books.get(0).title);
	}

	@Test
	void generatedValuesAndMetadataFetchGroups() {
		open();
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Draft d = new Draft("first");
		d.parent = new Draft("parent");
		d.next = new Draft("next");
		pm.makePersistent(d);
		pm.currentTransaction().commit();
		// The parent and next drafts are stored by reachability and also get generated values.
		assertTrue(d.id.matches("[0-9a-f]{32}"), d.id);
		assertEquals(16, d.code.length());
		assertNotEquals(d.code, d.next.code);
		assertTrue(d.serial > 0 && d.parent.serial > 0 && d.serial != d.parent.serial);

		pm.currentTransaction().begin();
		Draft copy = pm.detachCopy(d);
		assertEquals("first", copy.title);
		assertNull(copy.body, "defaultFetchGroup false");
		assertEquals("parent", copy.parent.title, "defaultFetchGroup true");
		// Without withNext, next is left out of the copy.
		assertNull(copy.next);
		// The withNext group comes from the @FetchGroup metadata on Draft.
		assertEquals(java.util.Set.of("next"), pm.getFetchGroup(Draft.class, "withNext").getMembers());
		pm.getFetchPlan().addGroup("withNext");
		assertEquals("next", pm.detachCopy(d).next.title);
		pm.currentTransaction().commit();
	}

	@Test
	void extents() {
		open();
		PersistenceManager pm = pmf.getPersistenceManager();
		store(pm, "Ann");
		pm.currentTransaction().begin();
		pm.makePersistent(new Poet("Pat", 1980, "free"));
		// With subclasses included, the extent also lists Pat, the Poet made persistent in this
		// still-open transaction.
		Extent<Author> all = pm.getExtent(Author.class, true);
		List<String> names = new ArrayList<>();
		for (Author a : all) {
			names.add(a.name);
		}
		assertEquals(List.of("Ann", "Pat"), names);
		// Without subclasses, only the plain Author "Ann" is returned.
		Iterator<Author> it = pm.getExtent(Author.class, false).iterator();
		assertEquals("Ann", it.next().name);
		assertFalse(it.hasNext());
		Extent<Book> books = pm.getExtent(Book.class);
		Iterator<Book> bit = books.iterator();
		assertTrue(bit.hasNext());
		books.close(bit);
		// Closing the iterator through its extent makes hasNext return false.
		assertFalse(bit.hasNext());
		pm.currentTransaction().commit();
	}
}
