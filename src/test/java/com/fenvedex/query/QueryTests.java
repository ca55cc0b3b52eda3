package com.fenvedex.query;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/** Opens the test unit on a database file of a temporary directory. */
final class QueryTests {

    static EntityManagerFactory open(Path dir) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Each test's temporary directory holds its own query.db, and reopening the same directory
        // reaches the same file.
        map.put("javax.persistence.jdbc.url", dir.resolve("query.db").toString());
        return Persistence.createEntityManagerFactory("test", map);
    }
}
