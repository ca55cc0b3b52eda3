package com.fenvedex.o;

/**
 * An iterator over a B-tree of user objects, locking entries as its result asks.
 */
public final class PBI extends OBI {

    public PBI(SNP snp, int treeId, VSP range, boolean reverse, CNS result, boolean locking) {
        super(snp, treeId, range, reverse, result, locking);
    }

    @Override
    LKM lockManager() {
        return snp.owner.lockManager;
    }
}
