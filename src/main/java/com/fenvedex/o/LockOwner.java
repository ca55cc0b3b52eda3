package com.fenvedex.o;

/**
 * The identity of a lock owner, one per persistence context; compared by identity.
 */
public final class LockOwner {

    /**
     * Carries no state and does not override equals, so two owners match only when they are the
     * same object.
     */
    public LockOwner() {
    }
}
