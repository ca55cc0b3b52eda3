package com.fenvedex.cache;

/**
 * A placeholder for an instance that is not loaded yet.
 */
public interface InstanceProxy {
}
