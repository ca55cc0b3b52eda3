/*
 * Merges several single-tree iterators into one key-ordered stream: every iterator holds one
 * pending entry, each call reports the best pending one, and only that iterator advances on the
 * following call.
 */
package com.fenvedex.o;

/**
 * Merges the iterators of several B-trees in key order.
 */
public final class MergingBTreeIterator implements BTreeIterator {

    final SingleBTreeIterator[] iterators;
    boolean primed;
    SingleBTreeIterator current;

    public MergingBTreeIterator(SingleBTreeIterator[] iterators) {
        this.iterators = iterators;
    }

    @Override
    public boolean next() {
        if (!primed) {
            for (SingleBTreeIterator it : iterators) {
                it.hasPendingEntry = it.advance();
            }
            primed = true;
        } else if (current != null) {
            current.hasPendingEntry = current.advance();
        }
        current = null;
        for (SingleBTreeIterator it : iterators) {
            // Reverse negates the comparison so the largest key wins; on equal keys the earlier
            // iterator in the array stays chosen, since only a strictly better key replaces it.
            if (it.hasPendingEntry && (current == null || (it.reverse ? -1 : 1) * it.key.compareTo(current.key) < 0)) {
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
        for (SingleBTreeIterator it : iterators) {
            it.close();
        }
    }
}
