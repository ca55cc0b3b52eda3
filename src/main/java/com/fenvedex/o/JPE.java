package com.fenvedex.o;

import com.fenvedex.cache.ErrorHandler;
import com.fenvedex.cache.PersistenceExceptions;

/**
 * Turns engine exceptions into JPA exceptions.
 */
public class JPE extends ErrorHandler {

    final CFG config;

    public JPE(CFG config) {
        this.config = config;
    }

    /**
     * Maps an engine exception to its JPA exception (see PersistenceExceptions).
     */
    @Override
    public RuntimeException wrap(RuntimeException e) {
        return PersistenceExceptions.wrap(e);
    }
}
