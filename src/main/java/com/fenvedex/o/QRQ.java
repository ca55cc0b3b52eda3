package com.fenvedex.o;

/**
 * A status request to the store, optionally for a plug.
 */
public class QRQ {

    /** A named plug of a status request. */
    public static final class Plug {
        public final String name;

        public Plug(String name) {
            this.name = name;
        }
    }

    final Plug plug;

    /**
     * plug may be null for a request that is not for a plug.
     */
    public QRQ(Plug plug) {
        this.plug = plug;
    }

    public Plug getPlug() {
        return plug;
    }
}
