/*
 * A singleton value that sorts after every key, usable as an upper search bound; writing it
 * throws.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.Value;

/**
 * The value above every key.
 */
public final class MaxValue extends Value {

    public static final Value MAX = new MaxValue();

    private MaxValue() {
    }

    @Override
    public int getTypeOrder() {
        // The largest type order puts it after values of every other type, and compareSame returns
        // 0 because the private constructor leaves MAX the only instance.
        return Integer.MAX_VALUE;
    }

    @Override
    protected int compareSame(Value other) {
        return 0;
    }

    @Override
    public void writeTo(ByteWriter bw) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "MAX";
    }
}
