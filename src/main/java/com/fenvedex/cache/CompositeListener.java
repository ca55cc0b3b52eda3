package com.fenvedex.cache;

/**
 * A composite listener that merges two different listeners and notifies them both on each notification.
 *
 */
public final class CompositeListener implements CacheListener, Flushable {

    CacheListener first;
    CacheListener second;

    /**
     * A null side returns the other listener unwrapped, so no composite is built for a single
     * listener.
     */
    public static CacheListener combine(CacheListener a, CacheListener b) {
        // handle NULL cases first:
        if (a == null) return b;
        if (b == null) return a;

        return new CompositeListener(a, b);
    }

    CompositeListener(CacheListener a, CacheListener b) {
        this.first = a;
        this.second = b;
    }

    @Override
    public void notifyChange(Object src) {
        // The first listener is always notified before the second; if it throws, the second is not
        // notified.
        this.first.notifyChange(src);
        this.second.notifyChange(src);
    }

    @Override
    public void flush() {
        // Only listeners that are Flushable are flushed; others are skipped.
        if (this.first instanceof Flushable) {
            ((Flushable) this.first).flush();
        }
        if (this.second instanceof Flushable) {
            ((Flushable) this.second).flush();
        }
    }
}
