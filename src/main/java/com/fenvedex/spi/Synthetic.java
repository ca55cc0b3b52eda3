package com.fenvedex.spi;

/**
 * Marks internal synthetic record classes.
 */
public interface Synthetic {
}
