package com.fenvedex.cache;

/**
 * A type whose instances can be visited for their references.
 */
public interface TypeVisitable {
}
