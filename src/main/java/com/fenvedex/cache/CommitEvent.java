package com.fenvedex.cache;

/**
 * The commit of a transaction, handed to the pre-commit callbacks.
 */
public final class CommitEvent {
}
