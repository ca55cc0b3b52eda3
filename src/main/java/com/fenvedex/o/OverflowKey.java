/*
 * Wraps the key of an entry whose record lies in overflow pages; it sorts and hashes as its inner
 * key, and its stored form is a tag byte followed by that key.
 */
package com.fenvedex.o;

import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.Value;

/**
 * The stored key of an entry whose record is kept outside the leaf, in overflow pages.
 */
public final class OverflowKey extends Value {

    final Value key;

    public OverflowKey(Value key) {
        this.key = key;
    }

    public Value getKey() {
        return key;
    }

    @Override
    public int getTypeOrder() {
        // Taking the inner key's type order keeps the wrapper in the same type group as the plain
        // key.
        return key.getTypeOrder();
    }

    @Override
    public void writeTo(ByteWriter bw) {
        bw.writeByte(StoredValues.OVERFLOW_KEY_TAG);
        key.writeTo(bw);
    }

    @Override
    public Object toObject() {
        return key.toObject();
    }

    @Override
    public int compareTo(Object o) {
        return key.compareTo(StoredValues.plain((Value) o));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
