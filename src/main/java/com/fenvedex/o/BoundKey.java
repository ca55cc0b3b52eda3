package com.fenvedex.o;

import java.util.Arrays;

import com.fenvedex.cache.CompositeKeyValue;
import com.fenvedex.cache.Value;

/**
 * A key used as a range bound.
 */
public final class BoundKey {

    final Value value;

    public BoundKey(Value value) {
        // The bound is kept through StoredValues.plain, as every compared key is, so both compare
        // in one form.
        this.value = StoredValues.plain(value);
    }

    public Value getValue() {
        return value;
    }

    /**
     * Compares a key with this bound; a composite key is compared by its parts [part, part +
     * parts) when the bound is not composite.
     */
    int compareKey(Value key, int part, int parts) {
        Value k = StoredValues.plain(key);
        if (k instanceof CompositeKeyValue && !(value instanceof CompositeKeyValue)) {
            Value[] all = ((CompositeKeyValue) k).getValues();
            // Example: parts [a, b, c] with part 1 and parts 0 compare b alone; part 5 gives an
            // empty composite.
            int from = Math.min(part, all.length), to = Math.min(part + Math.max(parts, 1), all.length);
            k = to - from == 1 ? all[from] : new CompositeKeyValue(Arrays.copyOfRange(all, from, to));
        }
        return k.compareTo(value);
    }
}
