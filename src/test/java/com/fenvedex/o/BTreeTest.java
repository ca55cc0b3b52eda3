/*
 * Tests the B-tree store MST directly, without JPA, through the helpers of StoreTest. put builds
 * one change set whose values are byte arrays filled with the key's low byte, so each read-back
 * value can be checked against its key, and range collects the keys returned by a key range
 * lookup. The tests force page splits, scan forward and backward from a start key, delete most
 * keys, store values larger than a page region, and rewrite the same records many times to bound
 * file growth. Each test closes the store in a finally block.
 */
package com.fenvedex.o;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenvedex.cache.ChangeGroup;
import com.fenvedex.cache.ChangeSet;
import com.fenvedex.cache.FieldUpdate;
import com.fenvedex.cache.IdentityCache;
import com.fenvedex.cache.SimpleKey;
import com.fenvedex.cache.TypeInfo;
import com.fenvedex.cache.TypeRecord;

/**
 * The B-tree rules: splits, ordered and reverse scans, ranges, deletes, records kept outside the
 * leaf, and the reuse of the pages that commits replace.
 */
class BTreeTest {

    static final int TYPE = StoreTest.TYPE;

    @TempDir
    Path dir;

    /**
     * Every value is size bytes, each equal to (byte) k; for keys above 127 the cast wraps, so key
     * 200 is filled with -56.
     */
    static ChangeSet put(long[] keys, int size) {
        ChangeGroup g = new ChangeGroup(TYPE, keys.length);
        for (long k : keys) {
            byte[] b = new byte[size];
            Arrays.fill(b, (byte) k);
            g.add(new FieldUpdate(3, new SimpleKey(k), 0, b));
        }
        return new ChangeSet(new ChangeGroup[] { g });
    }

    static List<Long> range(MST st, long lo, long hi) {
        EntryCollector d = new EntryCollector(-1);
        // Looks up keys from lo to hi; the test expects both ends included, since 100 to 104
        // yields 100, 102 and 104.
        st.findRange(new IdentityCache(TYPE, false, null), new KeyPartRange(0, 1, new SimpleKey(lo), new SimpleKey(hi), null, null), d);
        List<Long> keys = new ArrayList<>();
        for (TypeRecord r : d.getResults()) {
            keys.add(r.getKeyValue().getLong());
        }
        return keys;
    }

    @Test
    void splitsScansAndDeletes() {
        MST st = StoreTest.open(dir.resolve("t.db"));
        try {
            StoreTest.defineType(st, TYPE, null);
            List<Long> keys = new ArrayList<>();
            for (long k = 0; k < 3000; k++) {
                keys.add(k * 2);
            }
            // The fixed seed 1 makes the insertion order random but the same on every run.
            Collections.shuffle(keys, new Random(1));
            for (int i = 0; i < keys.size(); i += 500) {
                // Six commits of 500 keys each cover all 3000 keys.
                long[] batch = keys.subList(i, i + 500).stream().mapToLong(Long::longValue).toArray();
                StoreTest.commit(st, new LockOwner(), put(batch, 20));
            }
            int root = st.lastSnapshot().getIndex(TYPE).getDataTreeId();
            // A root depth above 0 shows the 3000 records did not fit in one leaf and the tree
            // split.
            assertTrue(st.lastSnapshot().loadPage(root).getDepth() > 0);
            assertEquals(3000, st.getRecordCount(-1));
            assertEquals(5998, st.maxValue(TYPE, 0));

            List<Long> all = StoreTest.scan(st, null, false, 10000);
            assertEquals(3000, all.size());
            for (int i = 0; i < all.size(); i++) {
                assertEquals(i * 2L, all.get(i));
            }
            assertEquals(List.of(5998L, 5996L, 5994L), StoreTest.scan(st, null, true, 3));
            // 101 is not a stored key; a reverse scan starts at the nearest lower key 100, and a
            // forward scan below starts at 102.
            assertEquals(List.of(100L, 98L, 96L), StoreTest.scan(st, 101L, true, 3));
            assertEquals(List.of(102L, 104L), StoreTest.scan(st, 101L, false, 2));
            assertEquals(List.of(100L, 102L, 104L), range(st, 100, 104));

            long[] gone = new long[2900];
            for (int i = 0; i < gone.length; i++) {
                gone[i] = i * 2L;
            }
            // This removes keys 0 to 5798: the count drops from 3000 to 100 and the smallest
            // remaining key is 5800.
            StoreTest.commit(st, new LockOwner(), StoreTest.changes(TYPE, 4, gone));
            assertEquals(100, st.getRecordCount(-1));
            assertEquals(5800L, StoreTest.scan(st, null, false, 1).get(0));
            assertNull(StoreTest.find(st, -1, 10));
            // Limit 5 but only 5998 lies above 5997.
            assertEquals(List.of(5998L), StoreTest.scan(st, 5997L, false, 5));
            // Key 7 is odd, so it was never among the stored keys; afterwards it reads as "v7".
            StoreTest.commit(st, new LockOwner(), StoreTest.changes(TYPE, 3, 7));
            assertEquals("v7", StoreTest.find(st, -1, 7));
        } finally {
            st.closeListener();
        }
    }

    @Test
    void directLookupFindsEveryKeyAfterSplitsBelowTheFirstKey() {
        MST st = StoreTest.open(dir.resolve("f.db"));
        try {
            StoreTest.defineType(st, TYPE, null);
            long[] keys = new long[300];
            for (int i = 0; i < keys.length; i++) {
                // Keys run 300 down to 1, so every insert goes below the first key already
                // present.
                keys[i] = keys.length - i;
            }
            StoreTest.commit(st, new LockOwner(), put(keys, 400));
            // Rewriting keys 7 and 150 with 3000-byte values makes those records much larger
            // inside the filled tree.
            StoreTest.commit(st, new LockOwner(), put(new long[] { 7, 150 }, 3000));
            for (long k : keys) {
                EntryCollector d = new EntryCollector(-1);
                st.find(new IdentityCache(TYPE, false, null), new SimpleKey(k), d);
                // Each key must be found exactly once with its own fill byte.
                assertEquals(1, d.getResults().length, "key " + k);
                assertEquals((byte) k, d.getResults()[0].getBytes()[0]);
            }
            assertEquals(300, range(st, 1, 300).size());
        } finally {
            st.closeListener();
        }
    }

    @Test
    void largeRecordsLiveOutsideTheLeaf() {
        Path file = dir.resolve("o.db");
        MST st = StoreTest.open(file);
        try {
            StoreTest.defineType(st, TYPE, null);
            // Each value is 10000 bytes; reading the last byte of key 2 checks the whole value
            // came back.
            StoreTest.commit(st, new LockOwner(), put(new long[] { 1, 2, 3 }, 10000));
            EntryCollector d = new EntryCollector(-1);
            st.find(new IdentityCache(TYPE, false, null), new SimpleKey(2), d);
            assertEquals(10000, d.getResults()[0].getBytes().length);
            assertEquals(2, d.getResults()[0].getBytes()[9999]);
            StoreTest.commit(st, new LockOwner(), StoreTest.changes(TYPE, 3, 2));
            assertEquals("v2", StoreTest.find(st, -1, 2));
            // The change on key 3 leaves two records, as the reopened store confirms.
            StoreTest.commit(st, new LockOwner(), StoreTest.changes(TYPE, 4, 3));
        } finally {
            st.closeListener();
        }
        // Reopening the file shows the large records and the change were written, not only held in
        // memory.
        st = StoreTest.open(file);
        try {
            EntryCollector d = new EntryCollector(-1);
            st.lookupEntries(new IdentityCache(TYPE, false, null), d);
            assertEquals(2, d.getResults().length);
            assertEquals(10000, d.getResults()[0].getBytes().length);
        } finally {
            st.closeListener();
        }
    }

    @Test
    void replacedPagesAreReused() {
        Path file = dir.resolve("r.db");
        MST st = StoreTest.open(file);
        try {
            StoreTest.defineType(st, TYPE, null);
            long[] keys = new long[200];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = i;
            }
            StoreTest.commit(st, new LockOwner(), put(keys, 100));
            // The size after the first full write is the baseline for the bound below.
            long size = st.pageFile.getSize();
            for (int round = 0; round < 50; round++) {
                StoreTest.commit(st, new LockOwner(), put(keys, 100));
            }
            // Fifty more full rewrites of the same 200 records must keep the file within three
            // times the baseline, so the file does not grow in proportion to the rewrites.
            assertTrue(st.pageFile.getSize() <= size * 3, size + " -> " + st.pageFile.getSize());
            TypeInfo t = st.lastSnapshot().getIndex(TYPE);
            assertNotNull(t);
        } finally {
            st.closeListener();
        }
    }
}
