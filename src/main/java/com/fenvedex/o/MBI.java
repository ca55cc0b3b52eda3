package com.fenvedex.o;

/**
 * Merges the iterators of several B-trees in key order.
 */
public final class MBI implements BTI {

    final OBI[] iterators;
    boolean primed;
    OBI current;

    public MBI(OBI[] iterators) {
        this.iterators = iterators;
    }

    @Override
    public boolean next() {
        if (!primed) {
            for (OBI it : iterators) {
                it.has = it.advance();
            }
            primed = true;
        } else if (current != null) {
            current.has = current.advance();
        }
        current = null;
        for (OBI it : iterators) {
            if (it.has && (current == null || (it.reverse ? -1 : 1) * it.key.compareTo(current.key) < 0)) {
                current = it;
            }
        }
        if (current == null) {
            return false;
        }
        current.report();
        return true;
    }

    @Override
    public void close() {
        for (OBI it : iterators) {
            it.close();
        }
    }
}
