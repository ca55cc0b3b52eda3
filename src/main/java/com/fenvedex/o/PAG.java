package com.fenvedex.o;

import java.util.Arrays;
import java.util.BitSet;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.InternalException;
import com.fenvedex.cache.Value;

/**
 * A page buffer: a B-tree node, an overflow page, page 0, or the header of counters.
 * <p>
 * Node layout: byte 0 depth (0 = leaf), bytes 1-4 index id, 5-6 entry count, 7-8 end of the
 * entries, entries from byte 16 in key order, and from the page end backwards a 2-byte start
 * offset per entry. A leaf entry is a key (or OverflowKey) then a packed length and the record; an
 * interior entry is a key then a 4-byte child page number. A header is an array of int slots.
 */
public class PAG {

    /**
     * Entries start after a 16-byte node header. Bytes 9-15 are not used by this code.
     */
    static final int SIZE = PageFile.PAGE_SIZE, HEAD = 16;

    final int pageNo;
    byte[] bytes;
    /** Header slots set in a snapshot being written, or null when not tracked. */
    BitSet changed;

    PAG(int pageNo, byte[] bytes) {
        this.pageNo = pageNo;
        this.bytes = bytes;
    }

    static PAG node(int pageNo, int depth, int indexId) {
        // The new buffer is page-sized, and init then sets only the header fields.
        PAG p = new PAG(pageNo, new byte[SIZE]);
        p.init(depth, indexId);
        return p;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int length() {
        return bytes.length;
    }

    public void copyFrom(PAG other, int len) {
        // The buffer is replaced only when it is too small. A larger buffer keeps its bytes past
        // len.
        if (bytes.length < len) {
            bytes = new byte[len];
        }
        System.arraycopy(other.bytes, 0, bytes, 0, len);
    }

    /** Drops this handle's reference to the page bytes. */
    public void release() {
        // After this, any access through this handle fails with a NullPointerException.
        bytes = null;
    }

    // Node

    void init(int depth, int indexId) {
        // Clears a reused buffer so no stale entries or offsets survive.
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = (byte) depth;
        ByteWriter.writeInt(bytes, 1, indexId);
        // An empty node's entries end where they start, at HEAD.
        setShort(7, HEAD);
    }

    public int getDepth() {
        return bytes[0] & 0xFF;
    }

    public int getIndexId() {
        return ByteReader.readInt(bytes, 1);
    }

    int count() {
        return getShort(5);
    }

    public int getOffset(int entry) {
        // For entry == count() this returns the end of the entries, so getOffset(e + 1) -
        // getOffset(e) is the length of any entry, including the last.
        return entry >= count() ? getShort(7) : getShort(SIZE - 2 * (entry + 1));
    }

    int freeSpace() {
        // This is the gap between the entry data and the offset table. For example, 3 entries
        // ending at byte 400 give 4096 - 6 - 400 = 3690.
        return SIZE - 2 * count() - getShort(7);
    }

    int childAt(int entry) {
        // The child page number is the last 4 bytes of the entry.
        return ByteReader.readInt(bytes, getOffset(entry + 1) - 4);
    }

    byte[] entryBytes(int entry) {
        int off = getOffset(entry);
        return Arrays.copyOfRange(bytes, off, getOffset(entry + 1));
    }

    /** Reads the stored key of an entry (an OverflowKey for a record kept outside), leaving the reader after it. */
    Value readStored(int entry, ByteReader r) {
        r.reset(bytes, getOffset(entry));
        return StoredValues.read(r);
    }

    /** Inserts an entry before the given one; false if it does not fit. */
    boolean insert(int entry, byte[] e) {
        int n = count(), len = e.length;
        // The entry needs room for its bytes plus its 2-byte offset slot.
        if (freeSpace() < len + 2) {
            return false;
        }
        int off = getOffset(entry), end = getShort(7);
        // Moves the data of this entry and all later ones up by len to open a gap.
        System.arraycopy(bytes, off, bytes, off + len, end - off);
        System.arraycopy(e, 0, bytes, off, len);
        // Walks from the end, so each later offset moves one slot deeper before it is overwritten,
        // grown by len.
        for (int i = n; i > entry; i--) {
            setShort(SIZE - 2 * (i + 1), getShort(SIZE - 2 * i) + len);
        }
        setShort(SIZE - 2 * (entry + 1), off);
        setShort(5, n + 1);
        setShort(7, end + len);
        return true;
    }

    void remove(int entry) {
        // The length comes from the next entry's offset, and the last entry's length comes from
        // the end-of-entries field.
        int n = count(), off = getOffset(entry), len = getOffset(entry + 1) - off, end = getShort(7);
        System.arraycopy(bytes, off + len, bytes, off, end - off - len);
        for (int i = entry; i < n - 1; i++) {
            setShort(SIZE - 2 * (i + 1), getShort(SIZE - 2 * (i + 2)) - len);
        }
        // Zeroes the table slot that falls free at the far end.
        setShort(SIZE - 2 * n, 0);
        setShort(5, n - 1);
        setShort(7, end - len);
    }

    /**
     * Finds the entry of a key by binary search: its index, or -(insertion point) - 1.
     */
    public int findEntry(Value key, ByteReader reader, Snapshot snapshot) {
        Value k = StoredValues.plain(key);
        int lo = 0, hi = count() - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            int d = StoredValues.plain(readStored(mid, reader)).compareTo(k);
            if (d < 0) {
                lo = mid + 1;
            } else if (d > 0) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // For example, a key between entries 1 and 2 gives -3. A negative result always means the
        // key is absent.
        return -(lo + 1);
    }

    /**
     * Finds the entry of an interior page whose child covers the key: the last entry from 1 on
     * with a key not above it, else entry 0, whose key is ignored (a smaller key inserted under
     * it leaves that key stale, so it may exceed the keys after it).
     */
    public int findChild(Value key, ByteReader reader, Snapshot snapshot) {
        Value k = StoredValues.plain(key);
        // The search starts at 1 because entry 0's key is ignored.
        int lo = 1, hi = count() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (StoredValues.plain(readStored(mid, reader)).compareTo(k) <= 0) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // lo ends just past the last key not above the search key. For example, with keys [any,
        // 10, 20], key 15 gives 1 and key 5 gives 0.
        return lo - 1;
    }

    /** Positions the reader at the start of an entry. */
    public void seekEntry(ByteReader reader, int entry) {
        reader.reset(bytes, getOffset(entry));
    }

    int getShort(int off) {
        // This is a big-endian unsigned 16-bit value in the range 0-65535, which bounds offsets
        // and counts.
        return ((bytes[off] & 0xFF) << 8) | (bytes[off + 1] & 0xFF);
    }

    void setShort(int off, int v) {
        bytes[off] = (byte) (v >> 8);
        bytes[off + 1] = (byte) v;
    }

    // Header slots

    public int getInt(int slot) {
        // Negative slots and slots past the array read as 0, so a header that grows later shows
        // its unset slots as zero.
        return slot >= 0 && slot * 4 + 4 <= bytes.length ? ByteReader.readInt(bytes, slot * 4) : 0;
    }

    /** Returns a long kept as two int slots, the low half first. */
    public long getLong(int slot) {
        // The mask stops the low half from sign-extending. For example, slot 4 = 0xFFFFFFFF and
        // slot 5 = 1 give 0x1FFFFFFFF.
        return (getInt(slot) & 0xFFFFFFFFL) | ((long) getInt(slot + 1) << 32);
    }

    public void setInt(int slot, int value) {
        if (slot < 0) {
            throw new InternalException();
        }
        if (slot * 4 + 4 > bytes.length) {
            // Grows to double the size or to the slot plus 64 bytes, whichever is larger. For
            // example, 16 bytes and slot 100 give 464. The array is replaced, so other holders of
            // the old bytes stop seeing writes.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, slot * 4 + 64));
        }
        ByteWriter.writeInt(bytes, slot * 4, value);
        if (changed != null) {
            changed.set(slot);
        }
    }

    public void setLong(int slot, long value) {
        // The low half is written first, matching getLong.
        setInt(slot, (int) value);
        setInt(slot + 1, (int) (value >>> 32));
    }

    /** Returns a header handle over the same slots that does not track changes. */
    PAG untracked() {
        // An untracked header already marks nothing, so it serves as is.
        return changed == null ? this : new Untracked(this);
    }

    /** Writes through to a tracked header without marking slots as changed by its snapshot. */
    static final class Untracked extends PAG {
        final PAG target;

        Untracked(PAG target) {
            super(target.pageNo, target.bytes);
            this.target = target;
        }

        @Override
        public int getInt(int slot) {
            // Reads through the target because the target's array may have been replaced by
            // growth.
            return target.getInt(slot);
        }

        @Override
        public void setInt(int slot, int value) {
            BitSet c = target.changed;
            // Restores the changed bit only if it was clear before, so a slot the snapshot set
            // itself stays marked.
            boolean was = c.get(slot);
            target.setInt(slot, value);
            if (!was) {
                c.clear(slot);
            }
            // target.setInt may have grown its array, so this handle picks up the new one to keep
            // sharing the same bytes.
            bytes = target.bytes;
        }
    }
}
