package com.fenvedex.o;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.FieldUpdate;
import com.fenvedex.cache.Value;

/**
 * Reads stored values, including the store's own kinds: an SEV (tag 21) and a CMV (tag 23).
 */
public final class VUT {

    static final int SEV_TAG = 21, CMV_TAG = 23;

    public static Value read(ByteReader r) {
        int pos = r.getPosition();
        int tag = r.readByte();
        if (tag == SEV_TAG) {
            return new SEV(Value.read(r));
        } else if (tag == CMV_TAG) {
            Value[] parts = new Value[r.readPackedInt()];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = read(r);
            }
            return new CMV(parts);
        }
        r.setPosition(pos);
        return Value.read(r);
    }

    /** Returns the key that a lookup value stands for. */
    static Value plain(Value v) {
        if (v instanceof EXV) {
            return ((EXV) v).key;
        } else if (v instanceof SEV) {
            return ((SEV) v).key;
        } else if (v instanceof FieldUpdate) {
            return ((FieldUpdate) v).getKey();
        }
        return v;
    }
}
