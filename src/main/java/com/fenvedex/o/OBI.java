package com.fenvedex.o;

/**
 * An iterator over a key range of one B-tree.
 */
public abstract class OBI extends TreeCursor implements BTI {

    final CNS result;
    final boolean locking;
    /** Whether the iterator stands at an entry not reported yet (as MBI moves it). */
    boolean has;

    OBI(SNP snp, int treeId, VSP range, boolean reverse, CNS result, boolean locking) {
        super(snp, treeId, range, reverse);
        this.result = result;
        this.locking = locking;
    }

    @Override
    public boolean next() {
        if (!advance()) {
            return false;
        }
        report();
        return true;
    }

    void report() {
        report(result, null, locking ? lockManager() : null);
    }

    /** Returns the lock manager that entries are locked with, or null for none. */
    abstract LKM lockManager();

    @Override
    public void close() {
        release();
    }
}
