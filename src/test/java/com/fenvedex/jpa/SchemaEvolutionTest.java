/*
 * Tests that stored data survives changes to its class. version writes and compiles a Pet entity
 * with a given field list into its own directory and returns a class loader for it, so two
 * versions of evo.Pet can exist side by side. roundTrip makes that loader the thread's context
 * loader, opens pets.db, optionally stores a Pet built from name/value pairs, reads Pet 1 back,
 * and always restores the previous loader and closes the factory. The test writes with one version
 * and reads with the other in both directions.
 */
package com.fenvedex.jpa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file written with one version of a class is read after the class gains and loses fields.
 */
class SchemaEvolutionTest {

	@TempDir
	Path dir;

	ClassLoader version(String name, String body) throws Exception {
		Path src = dir.resolve(name + "/evo/Pet.java");
		Files.createDirectories(src.getParent());
		// Every version shares the public int id field with @Id; body supplies the rest.
		Files.write(src, ("package evo; @javax.persistence.Entity public class Pet {"
				+ " @javax.persistence.Id public int id; " + body + " }").getBytes());
		// A compiler result of 0 means the source compiled; the test classpath is passed so the
		// persistence annotations resolve.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), "-d", dir.resolve(name).toString(), src.toString()));
		// The test loader is the parent so javax.persistence classes are shared, while evo.Pet
		// comes from this version's directory.
		return new URLClassLoader(new URL[] { dir.resolve(name).toUri().toURL() }, getClass().getClassLoader());
	}

	Object[] roundTrip(ClassLoader loader, Object[] store, String... read) throws Exception {
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		// The file path itself is given as the unit name.
		EntityManagerFactory emf = Persistence.createEntityManagerFactory(dir.resolve("pets.db").toString());
		try {
			EntityManager em = emf.createEntityManager();
			Class<?> c = loader.loadClass("evo.Pet");
			if (store != null) {
				Object pet = c.getConstructor().newInstance();
				// store alternates field name and value, so pairs sit at indices 0/1, 2/3 and so
				// on.
				for (int i = 0; i < store.length; i += 2) {
					c.getField((String) store[i]).set(pet, store[i + 1]);
				}
				em.getTransaction().begin();
				em.persist(pet);
				em.getTransaction().commit();
			}
			// Always reads the Pet with id 1, whatever was stored in this call.
			Object pet = em.find(c, 1);
			Object[] values = new Object[read.length];
			for (int i = 0; i < read.length; i++) {
				values[i] = c.getField(read[i]).get(pet);
			}
			return values;
		} finally {
			emf.close();
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	void fieldAddedAndRemoved() throws Exception {
		ClassLoader v1 = version("v1", "public String name; public int legs; public java.util.Set<String> tags;");
		ClassLoader v2 = version("v2", "public String name; public String color = \"none\"; public long legs; public java.util.List<String> tags;");
		roundTrip(v1, new Object[] { "id", 1, "name", "Rex", "legs", 4, "tags", new java.util.HashSet<>(java.util.List.of("a")) });
		// Read with v2: name is kept, color has no stored value so its initializer gives "none",
		// int legs 4 reads as long 4, and the stored set reads as a list.
		assertArrayEquals(new Object[] { "Rex", "none", 4L, java.util.List.of("a") }, roundTrip(v2, null, "name", "color", "legs", "tags"));
		roundTrip(v2, new Object[] { "id", 2, "name", "Tom", "color", "grey" });
		// After v2 stored Pet 2, v1 still reads Pet 1 with its int legs.
		assertArrayEquals(new Object[] { "Rex", 4 }, roundTrip(v1, null, "name", "legs"));
		// the class of a stored type from another class loader is refused, not stored over it
		Thread.currentThread().setContextClassLoader(v1);
		EntityManagerFactory emf = Persistence.createEntityManagerFactory(dir.resolve("pets.db").toString());
		try {
			EntityManager em = emf.createEntityManager();
			// The find loads v1's Pet class into this factory before the v2 instance is offered.
			em.find(v1.loadClass("evo.Pet"), 1);
			Object other = v2.loadClass("evo.Pet").getConstructor().newInstance();
			assertThrows(IllegalArgumentException.class, () -> em.persist(other));
		} finally {
			emf.close();
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		}
	}
}
