package com.fenvedex.o;

import com.fenvedex.cache.ErrorHandler;
import com.fenvedex.cache.PersistenceExceptions;

/**
 * Turns engine exceptions into JPA exceptions.
 */
public class JpaErrorHandler extends ErrorHandler {

    /**
     * Creates the handler; the mapping does not depend on the configuration.
     */
    public JpaErrorHandler(CFG config) {
    }

    /**
     * Maps an engine exception to its JPA exception (see PersistenceExceptions).
     */
    @Override
    public RuntimeException wrap(RuntimeException e) {
        // Every exception goes to PersistenceExceptions; the handler keeps no state.
        return PersistenceExceptions.wrap(e);
    }
}
