package com.fenvedex.o;

import java.util.Map;

import com.fenvedex.cache.Configuration;
import com.fenvedex.cache.TaskScheduler;

/**
 * The configuration of a database, built from the property map of its factory.
 */
public class CFG extends Configuration {

    TaskScheduler executor;

    public CFG(Map<String, Object> properties) {
        super(properties);
    }

    /** Tells whether the database runs licensed (it does not). */
    public boolean isLicensed() {
        // getLicense passes this on as the activation flag.
        return false;
    }

    /** Returns the scheduler that runs the store's tasks. */
    public synchronized TaskScheduler getExecutor() {
        if (executor == null) {
            executor = new TaskScheduler(this);
        }
        return executor;
    }
}
