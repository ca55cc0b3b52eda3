package com.fenvedex.o;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.FieldUpdate;
import com.fenvedex.cache.Value;

/**
 * Reads stored values, including the store's own kinds: an OverflowKey (tag 21) and a CompoundValue (tag 23).
 */
public final class StoredValues {

    static final int OVERFLOW_KEY_TAG = 21, COMPOUND_VALUE_TAG = 23;

    public static Value read(ByteReader r) {
        int pos = r.getPosition();
        int tag = r.readByte();
        // An overflow key is its tag followed by an ordinary value.
        if (tag == OVERFLOW_KEY_TAG) {
            return new OverflowKey(Value.read(r));
        } else if (tag == COMPOUND_VALUE_TAG) {
            // A compound value is a packed part count followed by its parts. The parts are read
            // recursively, so they may be store kinds too.
            Value[] parts = new Value[r.readPackedInt()];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = read(r);
            }
            return new CompoundValue(parts);
        }
        // Any other tag belongs to Value.read, so the position is rewound to let it see the tag.
        r.setPosition(pos);
        return Value.read(r);
    }

    /** Returns the key that a lookup value stands for. */
    static Value plain(Value v) {
        // Unwraps one layer only; a FieldUpdate yields its key.
        if (v instanceof ReportedKey) {
            return ((ReportedKey) v).key;
        } else if (v instanceof OverflowKey) {
            return ((OverflowKey) v).key;
        } else if (v instanceof FieldUpdate) {
            return ((FieldUpdate) v).getKey();
        }
        return v;
    }
}
