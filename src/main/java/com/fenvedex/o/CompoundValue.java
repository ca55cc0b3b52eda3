/*
 * An ordered tuple of values that sorts third among value types, is written as a tag, its part
 * count and each part, and compares part by part.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.Value;

/**
 * A record of several values, such as an event.
 */
public final class CompoundValue extends Value {

    final Value[] parts;

    /**
     * The array is kept as passed, so later changes to it show through.
     */
    public CompoundValue(Value... parts) {
        this.parts = parts;
    }

    public Value[] getParts() {
        return parts;
    }

    @Override
    public int getTypeOrder() {
        return 3;
    }

    @Override
    public void writeTo(ByteWriter bw) {
        // The packed count tells a reader how many parts follow.
        bw.writeByte(StoredValues.COMPOUND_VALUE_TAG);
        bw.writePackedInt(parts.length);
        for (Value v : parts) {
            v.writeTo(bw);
        }
    }

    @Override
    protected int compareSame(Value other) {
        Value[] o = ((CompoundValue) other).parts;
        for (int i = 0; i < parts.length && i < o.length; i++) {
            int d = parts[i].compareTo(o[i]);
            if (d != 0) {
                return d;
            }
        }
        // When one tuple is a prefix of the other, the shorter sorts first: (1,2) before (1,2,3).
        return Integer.compare(parts.length, o.length);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(parts);
    }
}
