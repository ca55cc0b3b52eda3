package com.fenvedex.o;

/**
 * An iterator over a system B-tree, whose entries are not locked.
 */
public final class SBI extends OBI {

    public SBI(SNP snp, int treeId, VSP range, boolean reverse, CNS result, boolean locking) {
        super(snp, treeId, range, reverse, result, locking);
    }

    @Override
    LKM lockManager() {
        return null;
    }
}
