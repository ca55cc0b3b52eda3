/*
 * Wraps a lookup key so it stands in for the stored key when entries are reported; it writes,
 * sorts, hashes and converts exactly as the wrapped key, with no tag of its own.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.Value;

/**
 * A lookup key that is reported in place of the stored key.
 */
public final class ReportedKey extends Value {

    final Value key;

    public ReportedKey(Value key) {
        this.key = key;
    }

    public Value getKey() {
        return key;
    }

    @Override
    public int getTypeOrder() {
        return key.getTypeOrder();
    }

    @Override
    public void writeTo(ByteWriter bw) {
        key.writeTo(bw);
    }

    @Override
    public Object toObject() {
        return key.toObject();
    }

    @Override
    public int compareTo(Object o) {
        // Another ReportedKey is unwrapped, so two wrappers compare by their inner keys.
        return key.compareTo(o instanceof ReportedKey ? ((ReportedKey) o).key : o);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
