/*
 * Manages the paged database file: it opens and exclusively locks the file, reads and caches
 * physical pages, and hands out and frees page numbers. A commit goes through writeRecord, which
 * writes the snapshot record into a fresh chain of pages and then a checksummed superblock
 * pointing at it. Superblocks alternate between the two halves of page 0 by sequence number, so
 * the newest valid copy is never overwritten, and on open the valid copy with the higher sequence
 * is taken.
 */
package com.fenvedex.o;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.IntArrayList;
import com.fenvedex.cache.Messages;

/**
 * The database file: fixed-size physical pages. Physical page 0 holds two copies of the
 * superblock (at bytes 0 and 2048), each pointing to the snapshot record of the last commit:
 * the snapshot id, its map of logical to physical pages and its header slots, kept in a chain
 * of pages that each start with the number of the next one.
 * <p>
 * Access codes: 0 opens the file, creating it when new; 1 opens an existing file only; 2
 * creates the file anew, replacing any content.
 */
public final class PageFile {

    public static final int PAGE_SIZE = 4096;
    static final long MAGIC = 0x46454E5644423031L;
    /**
     * At most 2048 cached pages of 4096 bytes, 8 MiB in all.
     */
    static final int CACHE_PAGES = 2048;

    final String path;
    final RandomAccessFile file;
    final FileChannel channel;
    final FileLock lock;
    final boolean created;
    final BitSet free = new BitSet();
    /**
     * The map is access-ordered (third argument true), so removeEldestEntry evicts the least
     * recently read or written page once the size passes CACHE_PAGES.
     */
    final Map<Integer, byte[]> cache = new LinkedHashMap<Integer, byte[]>(256, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) {
            return size() > CACHE_PAGES;
        }
    };
    /**
     * Page 0 holds the superblocks, so a new file starts with one page counted and allocation
     * begins at page 1.
     */
    long pageCount = 1;
    /**
     * The sequence of the last superblock read or written; its low bit picks the half of page 0
     * that the next one is written to.
     */
    long superSeq;
    int recordPage;
    int recordLength;
    /** The header of the snapshot being written, else of the last one written; the catalog of the last one written. */
    PAG header;
    IndexCatalog catalog;

    PageFile(String path, int access) {
        this.path = path;
        File f = new File(path).getAbsoluteFile();
        // A zero-length file counts as missing: access 1 rejects it and access 0 creates the
        // database in it.
        boolean exists = f.isFile() && f.length() > 0;
        if (!exists && access == 1) {
            throw Messages.DATABASE_FILE_MISSING.create(path);
        }
        RandomAccessFile opened = null;
        try {
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            file = opened = new RandomAccessFile(f, "rw");
            channel = file.getChannel();
            FileLock l;
            try {
                // tryLock returns null when another process holds the lock and throws when this
                // JVM already holds it; both cases are reported as the file being in use.
                l = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                l = null;
            }
            lock = l;
            if (lock == null) {
                file.close();
                throw Messages.DATABASE_FILE_IN_USE.create(path);
            }
            if (access == 2) {
                // Access 2 truncates only after the lock is taken, so a file locked by another
                // holder is left untouched.
                channel.truncate(0);
                exists = false;
            }
            created = !exists;
            if (exists) {
                readSuper();
                // The page count comes from the file length by integer division, so 41000 bytes
                // gives 10 pages; the minimum of 1 keeps page 0 reserved.
                pageCount = Math.max(1, channel.size() / PAGE_SIZE);
            }
        } catch (IOException | RuntimeException e) {
            try {
                if (opened != null) {
                    opened.close(); // an unreadable file is not left open and locked
                }
            } catch (IOException x) {
                // the first error is reported
            }
            // IOExceptions are wrapped as file errors; runtime errors, including the in-use and
            // invalid-file ones, pass unchanged.
            throw e instanceof RuntimeException ? (RuntimeException) e
                    : Messages.DATABASE_FILE_ERROR.create(e, path, e.getMessage());
        }
    }

    public long getSize() {
        try {
            return channel.size();
        } catch (IOException e) {
            throw Messages.DATABASE_FILE_ERROR.create(e, path, e.getMessage());
        }
    }

    public PAG getHeaderPage() {
        return header;
    }

    public IndexCatalog getCatalog() {
        return catalog;
    }

    void readSuper() throws IOException {
        byte[] p0 = new byte[PAGE_SIZE];
        channel.read(ByteBuffer.wrap(p0), 0);
        boolean found = false;
        // Checks the copies at bytes 0 and 2048; a copy counts only if its magic matches and the
        // CRC32 of its first 24 bytes (magic, sequence, page, length) equals the stored checksum.
        for (int off = 0; off < PAGE_SIZE; off += PAGE_SIZE / 2) {
            ByteReader r = new ByteReader(p0);
            r.setPosition(off);
            if (r.readLong() != MAGIC) {
                continue;
            }
            long seq = r.readLong();
            int page = r.readInt(), len = r.readInt();
            CRC32 crc = new CRC32();
            crc.update(p0, off, 24);
            if ((int) crc.getValue() == r.readInt() && (!found || seq > superSeq)) {
                found = true;
                superSeq = seq;
                recordPage = page;
                recordLength = len;
            }
        }
        if (!found) {
            throw Messages.INVALID_DATABASE_FILE.create(path);
        }
    }

    void writeSuper(int page, int len) {
        ByteWriter w = new ByteWriter(32);
        w.writeLong(MAGIC);
        // Incrementing first gives the new superblock the other parity, so it lands on the older
        // of the two copies.
        w.writeLong(++superSeq);
        w.writeInt(page);
        w.writeInt(len);
        byte[] b = w.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(b, 0, 24);
        w.writeInt((int) crc.getValue());
        b = w.toByteArray();
        try {
            // The first force makes the record pages durable before the superblock points at them;
            // the second makes the superblock durable before writeRecord returns.
            channel.force(false);
            // Sequence 5 is written at byte 2048, sequence 6 at byte 0.
            channel.write(ByteBuffer.wrap(b), (superSeq & 1) * (PAGE_SIZE / 2));
            channel.force(false);
        } catch (IOException e) {
            throw Messages.DATABASE_FILE_ERROR.create(e, path, e.getMessage());
        }
        recordPage = page;
        recordLength = len;
    }

    /**
     * On a hit the cached array itself is returned, so any change a caller makes to it changes the
     * cached page.
     */
    synchronized byte[] read(int phys) {
        byte[] b = cache.get(phys);
        if (b == null) {
            b = new byte[PAGE_SIZE];
            try {
                channel.read(ByteBuffer.wrap(b), (long) phys * PAGE_SIZE);
            } catch (IOException e) {
                throw Messages.DATABASE_FILE_ERROR.create(e, path, e.getMessage());
            }
            cache.put(phys, b);
        }
        return b;
    }

    synchronized void write(int phys, byte[] b) {
        try {
            // Only the first PAGE_SIZE bytes are written, and the caller's array becomes the
            // cached copy of the page.
            channel.write(ByteBuffer.wrap(b, 0, PAGE_SIZE), (long) phys * PAGE_SIZE);
        } catch (IOException e) {
            throw Messages.DATABASE_FILE_ERROR.create(e, path, e.getMessage());
        }
        cache.put(phys, b);
    }

    synchronized int allocate() {
        // Searching from 1 keeps page 0 from ever being handed out; with no free page the file
        // grows by one page.
        int p = free.nextSetBit(1);
        if (p < 0) {
            return (int) pageCount++;
        }
        free.clear(p);
        return p;
    }

    synchronized void release(IntArrayList pages) {
        for (int i = 0; i < pages.size(); i++) {
            free.set(pages.get(i));
            // A freed page leaves the cache, so its old bytes are not kept in memory once the
            // number is free.
            cache.remove(pages.get(i));
        }
    }

    /** Returns the physical pages of the current snapshot record. */
    IntArrayList recordPages() {
        IntArrayList pages = new IntArrayList(4);
        // Follows the link in the first int of each page; 0 ends the chain, which works because
        // page 0 is never allocated.
        for (int p = recordPage; p != 0; p = ByteReader.readInt(read(p), 0)) {
            pages.add(p);
        }
        return pages;
    }

    /** Reads the current snapshot record. */
    ByteReader readRecord() {
        byte[] data = new byte[recordLength];
        int off = 0;
        // Each page holds 4092 data bytes after its 4-byte link: a 5000-byte record takes 4092
        // bytes from the first page and 908 from the second.
        for (int p = recordPage; p != 0 && off < data.length; off += PAGE_SIZE - 4) {
            byte[] b = read(p);
            System.arraycopy(b, 4, data, off, Math.min(PAGE_SIZE - 4, data.length - off));
            p = ByteReader.readInt(b, 0);
        }
        return new ByteReader(data);
    }

    /** Writes a snapshot record to new pages, then points the superblock at it; returns the pages it replaced. */
    IntArrayList writeRecord(byte[] data) {
        IntArrayList old = recordPage != 0 ? recordPages() : new IntArrayList(0);
        // A ceiling division by 4092: 5000 bytes give (5000 + 4091) / 4092 = 2 pages, 4092 bytes
        // give 1; an empty record still gets one page.
        int n = Math.max(1, (data.length + PAGE_SIZE - 5) / (PAGE_SIZE - 4));
        int[] pages = new int[n];
        // All pages are allocated before any is written, so each page can store the number of the
        // next one.
        for (int i = 0; i < n; i++) {
            pages[i] = allocate();
        }
        for (int i = 0; i < n; i++) {
            byte[] b = new byte[PAGE_SIZE];
            ByteWriter.writeInt(b, 0, i + 1 < n ? pages[i + 1] : 0);
            int off = i * (PAGE_SIZE - 4);
            System.arraycopy(data, off, b, 4, Math.max(0, Math.min(PAGE_SIZE - 4, data.length - off)));
            write(pages[i], b);
        }
        // The superblock is written only after every record page, so until it is written the
        // previous record stays in effect.
        writeSuper(pages[0], data.length);
        // The replaced pages are returned to the caller for release and are not freed here.
        return old;
    }

    /** Marks every page free but page 0, the given used ones and those of the snapshot record. */
    synchronized void resetFree(int[] used) {
        // Starts with pages 1 to pageCount - 1 free, then clears the used ones (a 0 is skipped, as
        // page 0 is never in the set) and the pages of the current record chain.
        free.clear();
        if (pageCount > 1) {
            free.set(1, (int) pageCount);
        }
        for (int p : used) {
            if (p != 0) {
                free.clear(p);
            }
        }
        IntArrayList rec = recordPages();
        for (int i = 0; i < rec.size(); i++) {
            free.clear(rec.get(i));
        }
    }

    void close() {
        try {
            if (lock.isValid()) {
                lock.release();
            }
            file.close();
        } catch (IOException e) {
            throw Messages.DATABASE_FILE_ERROR.create(e, path, e.getMessage());
        }
    }
}
