package com.fenvedex.cache;

/**
 * The fetch instructions attached to one member link of a fetch plan.
 */
public final class FetchContext {
}
