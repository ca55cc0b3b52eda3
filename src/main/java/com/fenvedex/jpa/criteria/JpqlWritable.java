package com.fenvedex.jpa.criteria;

/**
 * A criteria part that writes itself as JPQL text.
 */
public abstract class JpqlWritable {

    /**
     * Parts write through out, so muting and literal-parameter mode apply to them as well.
     */
    abstract void writeJpql(JpqlWriter out);

    /** Tells whether the part is wrapped in parentheses where the caller allows it. */
    boolean needsParenthesis() {
        return false;
    }
}
