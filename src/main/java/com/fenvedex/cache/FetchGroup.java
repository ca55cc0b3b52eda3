/*
 * Holds a named definition with an initial value, allocation size, optional factory class name and
 * storage slot index. write and readOne use one fixed field order, readAll reads a count followed
 * by that many records, and instances sort by name and can be exported or logged.
 */
package com.fenvedex.cache;

public final class FetchGroup extends SerializableDef implements Comparable {
    /**
     * Returned by readAll for a zero count, so all empty results share this instance.
     */
    public static final FetchGroup[] EMPTY = new FetchGroup[0];

    final String name;
    final long initialValue;
    final long allocSize;
    final String factory; // a factory class name, may be null
    int slotIx = -1; // -1 if not assigned

    public FetchGroup(String name, long initialValue, long allocSize, String factory) {
        this.name = name;
        this.initialValue = initialValue;
        this.allocSize = allocSize;
        this.factory = factory;
    }

    public String getName() {
        return name;
    }

    public long getInitialValue() {
        return initialValue;
    }

    public long getAllocSize() {
        return allocSize;
    }

    public String getFactory() {
        return factory;
    }

    public void setSlotIx(int slotIx) {
        this.slotIx = slotIx;
    }

    public int getSlotIx() {
        return slotIx;
    }

    /**
     * With withSlot false the slot is written as -1, so a group with slot 3 reads back unassigned.
     */
    public void write(ByteWriter writer, boolean withSlot) {
        // This leading byte and the zero int before the slot are skipped by readOne, which must
        // keep the same field order as this method.
        writer.writeByte(0x00);
        writer.writeString(name);
        writer.writeLong(initialValue);
        writer.writeLong(allocSize);
        writer.writeString(factory);
        writer.writeInt(0);
        writer.writeSignedInt(withSlot ? slotIx : -1);
    }

    static FetchGroup readOne(ByteReader reader) {
        reader.skip(1);
        final String name = reader.readString();
        final long initialValue = reader.readLong();
        final long allocSize = reader.readLong();
        final String factory = reader.readString();
        // Skips the zero int that write puts before the slot.
        reader.skip(4);
        final int slotIx = reader.readSignedInt();
        final FetchGroup generator = new FetchGroup(name, initialValue, allocSize, factory);
        generator.setSlotIx(slotIx);
        return generator;
    }
    public static FetchGroup[] readAll(ByteReader reader) {
        // A negative count fails at array creation with NegativeArraySizeException.
        final int count = reader.readSignedInt();
        if (count == 0)
            return EMPTY;
        final FetchGroup[] gens = new FetchGroup[count];
        for (int i = 0; i < count; i++)
            gens[i] = readOne(reader);
        return gens;
    }

    /**
     * Throws ClassCastException for a non-FetchGroup argument; the ordering ignores the factory,
     * initial value and size.
     */
    public int compareTo(Object o) {
        final FetchGroup other = (FetchGroup) o;
        return name.compareTo(other.name);
    }

    /**
     * Compares only the name and factory; the initial value, size and slot are ignored, and the
     * hash code is that of the name.
     */
    public boolean equals(Object o) {
        if (!(o instanceof FetchGroup)) {
            return false;
        }
        final FetchGroup other = (FetchGroup) o;
        return name.equals(other.name) && ObjectHelper.equal(factory, other.factory);
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * The slot is reported even when it is -1; the factory only when set.
     */
    public ExplainNode export() {
        ExplainNode node = new ExplainNode("Fetch-Group", name);
        node.add("Name", name);
        node.add("Initial-Value", initialValue);
        node.add("Alloc-Size", allocSize);
        if (factory != null)
            node.add("Factory", factory);
        node.add("Slot-Ix", slotIx);
        return node;
    }

    public LogNode toLogNode() {
        LogNode log = new LogNode("generator");
        log.add("name", name);
        log.add("initialValue", Long.valueOf(initialValue));
        log.add("size", Long.valueOf(allocSize));
        if (factory != null)
            log.add("factory", factory);
        log.add("slotIx", slotIx);
        return log;
    }
}
