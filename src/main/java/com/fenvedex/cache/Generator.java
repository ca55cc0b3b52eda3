/*
 * Implements a JDO Sequence on a counter slot in the store's allocator: it reserves a range of
 * values with addToCounter and hands them out one at a time, reserving a new range once next
 * passes end. current, next and end describe the reserved range. A batch count lets allocateAll
 * reserve ranges for many generators in one addToCounters call and reset each range to the size
 * reserved.
 */
package com.fenvedex.cache;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jdo.datastore.Sequence;

public final class Generator implements Sequence, Comparable, Exportable {
    final ObjectStore store;
    final Storage allocator;
    final String name;
    long initialValue;
    long allocSize;
    int slotIx;
    Object customValue;
    FetchGroup group; // the definition this generator was created from, if any
    /**
     * -1 means no range has been reserved yet; getCurrent then reserves one.
     */
    long current = -1;
    long next;
    /**
     * With next 0 and end -1 the first advanceNext reserves a range, since 0 is greater than -1.
     */
    long end = -1;
    final AtomicInteger batch = new AtomicInteger();

    public Generator(ObjectStore store, String name, int slotIx,
                     long initialValue, long size) {
        this.store = store;
        this.allocator = store.getAllocator();
        this.name = name;
        this.slotIx = slotIx;
        this.initialValue = initialValue;
        this.allocSize = size;
    }

    public Generator(ObjectStore store, String name, FetchGroup group) {
        // The slot stays -1 until setSlotIx assigns one.
        this(store, name, -1, group.getInitialValue(), group.getAllocSize());
        this.group = group;
    }

    public void setInitialValue(long initialValue) {
        this.initialValue = initialValue;
    }

    public long getInitialValue() {
        return initialValue;
    }

    public void setAllocSize(long size) {
        this.allocSize = size;
    }

    public long getAllocSize() {
        return allocSize;
    }

    public void setSlotIx(int slotIx) {
        this.slotIx = slotIx;
        // Writes the slot through to the definition, so FetchGroup.write with withSlot records it.
        if (group != null)
            group.setSlotIx(slotIx);
    }

    public int getSlotIx() {
        return slotIx;
    }

    public void setCustomValue(Object value) {
        customValue = value;
    }

    public Object getCustomValue() {
        return customValue;
    }

    public void setGroup(FetchGroup group) {
        this.group = group;
    }

    public long getCurrent() {
        if (current < 0)
            allocateRange(allocSize);
        return current;
    }

    public long advanceNext() {
        long value;
        synchronized (store) {
            // For example, after setRange(100, 10) calls return 101 through 110, and the next call
            // reserves a new range; the base 100 is only reported by getCurrent.
            if (next > end)
                allocateRange(allocSize);
            value = next++;
            // current follows the value last handed out.
            current = value;
        }
        return value;
    }

    public void allocateRange(long size) {
        synchronized (store) {
            setRange(allocator.addToCounter(slotIx, size), size);
        }
    }

    void setRange(long current, long allocSize) {
        this.current = current;
        this.next = this.current + 1;
        // The range gives allocSize values after the base, from current + 1 to end inclusive.
        this.end = this.current + allocSize;
    }

    public int incrementBatch() {
        return batch.incrementAndGet();
    }

    public int addBatch(int value) {
        return batch.addAndGet(value);
    }

    public int getBatch() {
        return batch.get();
    }

    public static void allocateAll(ObjectArrayList generators, Storage allocator) {
        int ns = generators.size();
        int[] slotIxs = new int[ns];
        long[] batches = new long[ns];
        // All batch counts and slots are read first so one addToCounters call reserves every
        // range; value i becomes the new base for generator i.
        for (int i = ns; i-- > 0; ) {
            Generator g = (Generator) generators.get(i);
            batches[i] = g.getBatch();
            slotIxs[i] = g.getSlotIx();
        }
        final long[] values = allocator.addToCounters(slotIxs, batches);
        for (int i = ns; i-- > 0; )
            ((Generator) generators.get(i)).resetRange(values[i], batches[i]);
    }

    /**
     * The new range has the size that was reserved; increments made since the batch count was
     * read stay pending for the next reservation.
     */
    public synchronized void resetRange(long base, long size) {
        setRange(base, size);
        batch.addAndGet((int) -size);
    }

    // Implementation of the javax.jdo.datastore.Sequence interface:

    public String getName() {
        return name;
    }

    public long currentValue() {
        try {
            // Locks this generator first and then, inside getCurrent, possibly the store, so the
            // lock order is generator before store.
            synchronized (this) {
                return getCurrent();
            }
        } catch (RuntimeException e) {
            throw store.getErrorHandler().wrap(e);
        }
    }

    public long nextValue() {
        try {
            synchronized (this) {
                return advanceNext();
            }
        } catch (RuntimeException e) {
            throw store.getErrorHandler().wrap(e);
        }
    }

    public void allocate(int size) {
        try {
            synchronized (this) {
                // Replaces the current range, so values left in the old range are not handed out
                // by this generator.
                allocateRange(size);
            }
        } catch (RuntimeException e) {
            throw store.getErrorHandler().wrap(e);
        }
    }

    public Object current() {
        // The long result is boxed to a Long.
        return currentValue();
    }

    public Object next() {
        return nextValue();
    }

    public int compareTo(Object o) {
        return slotIx - ((Generator) o).slotIx;
    }

    public ExplainNode export() {
        return new ExplainNode("Generator", name,
                            new ExplainNode("Name", name), new ExplainNode("Initial-Value", initialValue),
                            new ExplainNode("Alloc-Size", allocSize), new ExplainNode("Slot-Ix", slotIx),
                            new ExplainNode("Current", current), new ExplainNode("Next", next),
                            new ExplainNode("End", end), new ExplainNode("Batch", batch.get()));
    }

    /**
     * Same fields as export, with the range and batch grouped under a status child.
     */
    public LogNode describe() {
        LogNode log = new LogNode("generator");
        log.add("name", name);
        log.add("initialValue", initialValue);
        log.add("allocSize", allocSize);
        log.add("slotIx", slotIx);
        LogNode status = log.addChild("status");
        status.add("current", current);
        status.add("next", next);
        status.add("end", end);
        status.add("batch", batch.get());
        return log;
    }
}
