/*
 * Exercises the MST store directly: creating and reopening a file, defining one record type
 * against a schema backup, committing change sets under snapshots, row and named locks, admin
 * tasks, a size check reached through the JPA factory, and the error messages the store raises.
 * The static helpers build what each test repeats. open creates or opens a file. defineType writes
 * a type row against a fresh backup's version. changes builds a one-group change set. commit wraps
 * finishTransaction in a snapshot it releases in a finally block. find and scan read rows back
 * through an EntryCollector. Each test works on its own file under the JUnit temporary directory
 * and closes the store in a finally block.
 */
package com.fenvedex.o;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.RollbackException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenvedex.app.jpa.Person;
import com.fenvedex.cache.ChangeGroup;
import com.fenvedex.cache.ChangeSet;
import com.fenvedex.cache.ExplainNode;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.FieldUpdate;
import com.fenvedex.cache.IdentityCache;
import com.fenvedex.cache.IntArrayList;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.SInt32Value;
import com.fenvedex.cache.SchemaSource;
import com.fenvedex.cache.SimpleKey;
import com.fenvedex.cache.StringValue;
import com.fenvedex.cache.TypeInfo;
import com.fenvedex.cache.TypeRecord;
import com.fenvedex.cache.UserException;

/**
 * The store through MST as the factories use it: file, schema session, commits, locks, admin.
 */
class StoreTest {

    /**
     * Type id of every data row here; the first test also keys its schema row by this value.
     */
    static final int TYPE = 5;

    /**
     * JUnit injects a new temporary directory for each test, so every file name below starts out
     * absent.
     */
    @TempDir
    Path dir;

    /**
     * Last argument 0 lets a missing file be created, even under a missing subdirectory as in the
     * first test; errorPaths shows that 1 refuses a missing file instead.
     */
    static MST open(Path file) {
        return MST.open(new CFG(null), null, file.toString(), 0);
    }

    /**
     * Registers id as an entity named Item, passing writeRows the slot pairs and version of a
     * backup started just before; errorPaths expects WRITE_NOT_ALLOWED when the second argument is
     * false. schemaRecords may be null when there are no extra schema rows.
     */
    static void defineType(MST st, int id, ChangeGroup schemaRecords) {
        SchemaSource src = st.startBackup(0);
        IntArrayList pairs = new IntArrayList(6);
        src.addSlotValues(pairs);
        st.writeRows(schemaRecords, true, new TypeInfo[] { new TypeInfo(id, "Item", 1, true, false, true) }, null,
                pairs.toArray(), src.getVersion(), false);
    }

    /**
     * One FieldUpdate per key, in the order given. Only op 3 carries a payload, the bytes of "v"
     * plus the key, so key 2 stores "v2"; op 4, which the snapshot test shows removes the key,
     * carries null.
     */
    static ChangeSet changes(int type, int op, long... keys) {
        ChangeGroup g = new ChangeGroup(type, keys.length);
        for (long k : keys) {
            g.add(new FieldUpdate(op, new SimpleKey(k), 0, op == 3 ? ("v" + k).getBytes() : null));
        }
        return new ChangeSet(new ChangeGroup[] { g });
    }

    /**
     * Pins the newest snapshot as the base, and the finally releases it even when the commit
     * throws, as the KEY_TOO_LONG case in errorPaths does.
     */
    static void commit(MST st, LockOwner sid, ChangeSet cs) {
        long snap = st.getSnapshotId(-1);
        try {
            st.finishTransaction(sid, cs, snap);
        } finally {
            st.releaseSnapshot(snap);
        }
    }

    /**
     * Returns the payload of one TYPE key seen at snap, or null when the collector gets no record;
     * the tests pass -1 for the latest committed state.
     */
    static String find(MST st, long snap, long key) {
        EntryCollector d = new EntryCollector(snap);
        st.find(new IdentityCache(TYPE, false, null), new SimpleKey(key), d);
        TypeRecord[] r = d.getResults();
        return r.length == 0 ? null : new String(r[0].getBytes());
    }

    /**
     * Returns keys of TYPE from start, or from the first key when start is null, at most max of
     * them; the first test shows ascending key order.
     */
    static List<Long> scan(MST st, Long start, boolean reverse, int max) {
        EntryCollector d = new EntryCollector(-1);
        st.scanRange(new IdentityCache(TYPE, false, null), start != null ? new SimpleKey(start) : null, reverse, max, d);
        List<Long> keys = new ArrayList<>();
        for (TypeRecord r : d.getResults()) {
            keys.add(r.getKeyValue().getLong());
        }
        return keys;
    }

    @Test
    void fileIsCreatedUpgradedAndReopenedWithItsCommits() {
        // The db subdirectory does not exist yet, so this open must also make the parent
        // directory.
        Path file = dir.resolve("db/test.db");
        MST st = open(file);
        // A new file reports format 204, and the reopened file below must still report it.
        assertEquals(204, st.getFormatVersion());
        // Schema rows use group type -1 and are keyed by the type id.
        ChangeGroup schema = new ChangeGroup(-1, 1);
        schema.add(new FieldUpdate(3, new SInt32Value(TYPE), 0, new byte[] { 7 }));
        defineType(st, TYPE, schema);
        // Keys go in as 3, 1, 2 and the scan after reopen returns 1, 2, 3, so scans follow key
        // order, not insert order.
        commit(st, new LockOwner(), changes(TYPE, 3, 3, 1, 2));
        // addToCounter returns the value before the add: if id is 0 the counter holds 10, and
        // after reopen adding 1 returns 10, proving the add reached the file.
        long id = st.addToCounter(64, 10);
        // closeListener closes the store; errorPaths shows reads afterwards fail with
        // DATABASE_CLOSED.
        st.closeListener();

        st = open(file);
        try {
            assertEquals(204, st.getFormatVersion());
            assertEquals("v2", find(st, -1, 2));
            assertNull(find(st, -1, 9));
            assertEquals(List.of(1L, 2L, 3L), scan(st, null, false, 10));
            assertEquals(3, st.getRecordCount(-1));
            assertEquals(id + 10, st.addToCounter(64, 1));
            // The backup of the reopened file lists the one type defined above, and it is released
            // afterwards.
            SchemaSource src = st.startBackup(0);
            assertEquals(1, src.getTypeRecords().length);
            assertEquals(TYPE, src.getTypeRecords()[0].getKey().intValue());
            st.releaseBackup(src.getVersion(), true);
        } finally {
            st.closeListener();
        }
    }

    @Test
    void snapshotsAndConcurrentCommits() {
        MST st = open(dir.resolve("s.db"));
        try {
            defineType(st, TYPE, null);
            commit(st, new LockOwner(), changes(TYPE, 3, 1));
            // old is pinned before the op 4 removal of key 1, so reads through it still see v1
            // while the latest state has no key 1.
            long old = st.getSnapshotId(-1);
            commit(st, new LockOwner(), changes(TYPE, 4, 1));
            assertEquals("v1", find(st, old, 1));
            assertNull(find(st, -1, 1));
            st.releaseSnapshot(old);

            // two flushed transactions on the same base: both commits stay
            LockOwner a = new LockOwner(), b = new LockOwner();
            // Both owners flush through commitSnapshot on the same base; each returned id sees its
            // own change only, as pa sees 10 but not 20.
            long base = st.getSnapshotId(-1);
            long pa = st.commitSnapshot(a, changes(TYPE, 3, 10), base);
            long pb = st.commitSnapshot(b, changes(TYPE, 3, 20), base);
            assertEquals("v10", find(st, pa, 10));
            assertNull(find(st, pa, 20));
            // Each owner then finishes with one more key on its own flushed snapshot, and all four
            // keys land: 10, 11, 20, 21.
            st.finishTransaction(a, changes(TYPE, 3, 11), pa);
            st.finishTransaction(b, changes(TYPE, 3, 21), pb);
            st.releaseSnapshot(pa);
            st.releaseSnapshot(pb);
            st.releaseSnapshot(base);
            assertEquals(List.of(10L, 11L, 20L, 21L), scan(st, null, false, 10));
            // each element of a selection chain has its own subtype flag (no type 99 in the schema)
            st.initSchema(false);
            EntryCollector d = new EntryCollector(-1);
            st.lookupEntries(new IdentityCache(99, true, new IdentityCache(TYPE, false, null)), d);
            // Four results means the rows are the TYPE records 10, 11, 20 and 21, reached through
            // the chain's second element.
            assertEquals(4, d.getResults().length);
        } finally {
            st.closeListener();
        }
    }

    @Test
    void locksTimeOutAndNamedLocks() {
        MST st = open(dir.resolve("l.db"));
        try {
            defineType(st, TYPE, null);
            commit(st, new LockOwner(), changes(TYPE, 3, 1));
            LockOwner a = new LockOwner(), b = new LockOwner();
            long snap = st.getSnapshotId(-1);
            // Finding key 1 through a collector built for owner a leaves a lock on that row, which
            // b's checks below run into.
            EntryCollector locked = new EntryCollector(snap, a, 5, 0);
            st.find(new IdentityCache(TYPE, false, null), new SimpleKey(1), locked);
            assertEquals(1, locked.getResults().length);
            // The test expects b to wait out the 200 passed last before LOCK_CONFLICT, checked as
            // at least 190 ms.
            long t0 = System.currentTimeMillis();
            UserException e = assertThrows(UserException.class,
                    () -> st.checkWrite(b, snap, TYPE, new SimpleKey(1), 5, 200));
            assertTrue(Messages.LOCK_CONFLICT.matches(e));
            assertTrue(System.currentTimeMillis() - t0 >= 190);
            // Key 2 has no lock, and checks with 4 and no wait pass for both owners in turn, so
            // these do not exclude each other.
            st.checkWrite(b, snap, TYPE, new SimpleKey(2), 4, 0);
            st.checkWrite(a, snap, TYPE, new SimpleKey(2), 4, 0);

            // a commit of a locked object by another owner fails; the owner's commit hands it over
            assertTrue(Messages.LOCKED.matches(assertThrows(UserException.class,
                    () -> st.finishTransaction(b, changes(TYPE, 3, 1), snap))));
            // a commits key 1 where b's commit of the same key failed with LOCKED.
            st.finishTransaction(a, changes(TYPE, 3, 1), snap);
            st.releaseLocks(a);
            // b still fails on key 1 at the snapshot taken before a's commit, yet passes at
            // st.snapshotId() once snap is released.
            assertThrows(UserException.class, () -> st.checkWrite(b, snap, TYPE, new SimpleKey(1), 5, 0));
            st.releaseSnapshot(snap);
            st.checkWrite(b, st.snapshotId(), TYPE, new SimpleKey(1), 5, 0);
            st.releaseLocks(b);

            // a can take "job" twice, b is refused it until unlockName frees it, and with the last
            // argument true b is refused "other", which no owner holds.
            assertTrue(st.tryLock(a, "job", -1, false));
            assertTrue(st.tryLock(a, "job", -1, false));
            assertFalse(st.tryLock(b, "job", -1, false));
            assertFalse(st.tryLock(b, "other", -1, true));
            st.unlockName("job");
            assertTrue(st.tryLock(b, "job", -1, false));
            // A group of type -3 stores the name "stored"; once b commits it, a gets "stored" with
            // the last argument true, where "other" failed.
            ChangeGroup names = new ChangeGroup(-3, 1);
            names.add(new FieldUpdate(3, StringValue.of("stored"), 0, new byte[0]));
            commit(st, b, new ChangeSet(new ChangeGroup[] { names }));
            assertTrue(st.tryLock(a, "stored", -1, true));
            // unlockAll frees both names in one call.
            st.unlockAll("job", "stored");
        } finally {
            st.closeListener();
        }
    }

    @Test
    void backupStatisticsAndEvents() {
        MST st = open(dir.resolve("a.db"));
        Path copy = dir.resolve("copy.db");
        try {
            defineType(st, TYPE, null);
            commit(st, new LockOwner(), changes(TYPE, 3, 1, 2));
            // The file entry names the copy that is opened as its own store once this store
            // closes.
            FastHashMap control = new FastHashMap(4, 0.5f);
            control.put("file", copy.toString());
            // This admin task is run on the calling thread and then has a result; the statistics
            // one is started by openTask and awaited.
            AdminTask backup = st.createTask("backup", control);
            backup.run();
            assertNotNull(backup.getResult());
            ExplainNode stats = (ExplainNode) st.openTask("statistics", null).await(0);
            assertTrue(stats.toText().contains("Item"), stats.toText());
            // An unknown admin task name gives null, not an exception.
            assertNull(st.createTask("unknown", null));

            // After the schema write and the commit above, recent events hold an "Index created"
            // entry.
            ExplainNode events = st.getRecentEvents();
            assertTrue(events.toText().contains("Index created"), events.toText());
            assertTrue(st.getStats().toText().contains("BTrees"));
            FastHashMap d = new FastHashMap(4, 0.5f);
            // describe names the store "Store"; describeSection adds nothing to parts when given
            // that filled map, and one entry when given an empty map.
            st.describe(d);
            assertEquals("Store", d.get("name"));
            com.fenvedex.cache.ArrayListSet<Object> parts = new com.fenvedex.cache.ArrayListSet<>(2);
            st.describeSection("LockManager", d, parts);
            assertEquals(0, parts.size());
            st.describeSection("LockManager", new FastHashMap(1, 1f), parts);
            assertEquals(1, parts.size());
        } finally {
            st.closeListener();
        }
        // The backup copy opens as a store on its own and holds both committed rows in key order.
        MST b = open(copy);
        try {
            assertEquals("v2", find(b, -1, 2));
            assertEquals(List.of(1L, 2L), scan(b, null, false, 10));
        } finally {
            b.closeListener();
        }
    }

    @Test
    void unlicensedSizeLimitCountsTheCommitItChecks() {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test",
                Map.of("javax.persistence.jdbc.url", dir.resolve("z.db").toString()));
        try {
            EntityManager em = emf.createEntityManager();
            em.getTransaction().begin();
            for (int i = 0; i < 300; i++) { // the file passes 2^20 bytes, where the check starts
                Person p = new Person("p" + i, i);
                p.data = new byte[4000];
                em.persist(p);
            }
            em.getTransaction().commit();
            Person first = em.find(Person.class, 1L);
            // unwrap reaches the MST under the JPA factory; the test then overwrites the int at
            // the record tree's slot in the header page and expects getRecordCount to report that
            // value.
            MST st = emf.unwrap(MST.class);
            PAG header = st.lastSnapshot().getHeaderPage();
            int tree = st.lastSnapshot().getIndex(st.getSchema().getEntityTypeOf(first).getId()).getRecordTreeId();
            // At 2^20 - 1 = 1048575 one more Person crosses the limit, so the commit rolls back
            // with a size limit message, the count stays 1048575 and no row named over exists.
            header.setInt(tree, (1 << 20) - 1);
            em.getTransaction().begin();
            em.persist(new Person("over", 1));
            RollbackException e = assertThrows(RollbackException.class, () -> em.getTransaction().commit());
            assertTrue(e.getCause().getMessage().contains("size limit"), e.getCause().getMessage());
            assertEquals((1 << 20) - 1, st.getRecordCount(-1));
            assertTrue(em.createQuery("SELECT p FROM Person p WHERE p.name = 'over'").getResultList().isEmpty());

            // At exactly 1048576 a commit that only removes a row passes and the count falls back
            // to 1048575.
            header.setInt(tree, 1 << 20);
            em.getTransaction().begin();
            em.remove(em.merge(first));
            em.getTransaction().commit(); // a delete that brings the count back under passes
            assertEquals((1 << 20) - 1, st.getRecordCount(-1));
        } finally {
            emf.close();
        }
    }

    @Test
    void errorPaths() {
        Path file = dir.resolve("e.db");
        // With last argument 1 a missing file is refused with DATABASE_FILE_MISSING instead of
        // being created.
        assertTrue(Messages.DATABASE_FILE_MISSING.matches(assertThrows(UserException.class,
                () -> MST.open(new CFG(null), null, file.toString(), 1))));
        MST st = open(file);
        try {
            // A second open of a file this store already has open fails with DATABASE_FILE_IN_USE.
            assertTrue(Messages.DATABASE_FILE_IN_USE.matches(assertThrows(UserException.class, () -> open(file))));
            SchemaSource src = st.startBackup(0);
            TypeInfo[] t = { new TypeInfo(TYPE, "Item", 1, true, false, true) };
            assertTrue(Messages.WRITE_NOT_ALLOWED.matches(assertThrows(UserException.class,
                    () -> st.writeRows(null, false, t, null, null, src.getVersion(), false))));
            assertTrue(Messages.STALE_BACKUP.matches(assertThrows(UserException.class,
                    () -> st.writeRows(null, true, t, null, null, src.getVersion(), false))));
            // The store runs without activation, and a name key of 600 characters is refused with
            // KEY_TOO_LONG.
            assertFalse(st.getLicense().getActivation());
            char[] big = new char[600];
            ChangeGroup g = new ChangeGroup(-3, 1);
            g.add(new FieldUpdate(3, StringValue.of(new String(big)), 0, new byte[0]));
            assertTrue(Messages.KEY_TOO_LONG.matches(assertThrows(UserException.class,
                    () -> commit(st, new LockOwner(), new ChangeSet(new ChangeGroup[] { g })))));
        } finally {
            st.closeListener();
        }
        // The lambda still holds st, but after closeListener any read fails with DATABASE_CLOSED.
        assertTrue(Messages.DATABASE_CLOSED.matches(assertThrows(UserException.class, () -> find(st, -1, 1))));
        Path text = dir.resolve("text.db");
        // A file of 5000 zero bytes is refused with INVALID_DATABASE_FILE on both opens in the
        // loop.
        assertDoesNotThrow(() -> java.nio.file.Files.write(text, new byte[5000]));
        for (int i = 0; i < 2; i++) { // a rejected file is not left locked
            assertTrue(Messages.INVALID_DATABASE_FILE.matches(assertThrows(UserException.class, () -> open(text))));
        }
    }
}
