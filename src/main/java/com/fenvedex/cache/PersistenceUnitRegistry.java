/*
 * Finds persistence units by parsing every META-INF/persistence.xml a class loader returns, and
 * caches the resulting units per loader. lookup scans that cache by name. If no unit matches, it
 * builds a one-off unit whose JDBC URL property is the name itself, when the name looks like a
 * database file. unitsOf loads lazily under the registry lock, read turns one XML resource into
 * units, and Unit exposes the parsed settings as PersistenceUnitInfo.
 */
package com.fenvedex.cache;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The persistence units of the META-INF/persistence.xml resources of a class loader. A name that
 * no unit has but that names a database file (a path, a "file:" URL, or a name ending with .db) gives a unit
 * of that file.
 */
public final class PersistenceUnitRegistry {

	public static final PersistenceUnitRegistry instance = new PersistenceUnitRegistry();

	/**
	 * Keyed weakly, so the cached units of a loader that is otherwise unreachable can be dropped;
	 * only touched inside the synchronized unitsOf.
	 */
	final WeakHashMap<ClassLoader, List<Unit>> units = new WeakHashMap<>();

	/**
	 * Returns the unit of a name, or null.
	 */
	public PersistenceUnitInfo lookup(ClassLoader loader, String name) {
		// Units are searched in the order they were read, so when two units share a name the first
		// one found wins.
		for (Unit u : unitsOf(loader)) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		// A null name never equals a parsed unit name, which is at worst empty, so it reaches here
		// and gives null. "data/app.db" or "file:app" yields a new, uncached unit with no root
		// URL; a plain "app" gives null.
		if (name != null && (name.endsWith(".db") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
				|| name.startsWith("file:"))) {
			Unit u = new Unit(name, loader, null);
			u.properties.setProperty("javax.persistence.jdbc.url", name);
			return u;
		}
		return null;
	}

	synchronized List<Unit> unitsOf(ClassLoader loader) {
		List<Unit> list = units.get(loader);
		if (list == null) {
			list = new ArrayList<>();
			try {
				Enumeration<URL> resources = loader.getResources("META-INF/persistence.xml");
				while (resources.hasMoreElements()) {
					read(resources.nextElement(), loader, list);
				}
			} catch (Exception e) {
				// A read or parse failure becomes a fatal error before the put below, so nothing
				// is cached and a later call tries again.
				throw Messages.FATAL_ERROR.create(e, "reading META-INF/persistence.xml: " + e.getMessage());
			}
			units.put(loader, list);
		}
		return list;
	}

	static void read(URL url, ClassLoader loader, List<Unit> list) throws Exception {
		Element root;
		try (InputStream in = url.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		String s = url.toString();
		// Cutting the fixed resource path off gives the unit root, e.g.
		// jar:file:app.jar!/META-INF/persistence.xml gives jar:file:app.jar!/; jar-file entries
		// resolve against it.
		URL rootUrl = new URL(s.substring(0, s.length() - "META-INF/persistence.xml".length()));
		NodeList nodes = root.getElementsByTagName("persistence-unit");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			Unit u = new Unit(e.getAttribute("name"), loader, rootUrl);
			// Every unit of a resource takes the root element's version attribute, and an absent
			// attribute yields an empty string that replaces the default.
			u.version = root.getAttribute("version");
			if ("JTA".equals(e.getAttribute("transaction-type"))) {
				u.transactionType = PersistenceUnitTransactionType.JTA;
			}
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					String text = n.getTextContent().trim();
					switch (n.getNodeName()) {
					case "provider":
						u.provider = text;
						break;
					case "class":
						u.classes.add(text);
						break;
					case "mapping-file":
						u.mappingFiles.add(text);
						break;
					case "jar-file":
						u.jarFiles.add(new URL(rootUrl, text));
						break;
					case "exclude-unlisted-classes":
						// An empty element counts as true, so <exclude-unlisted-classes/>
						// excludes; otherwise only text that parses as true does.
						u.excludeUnlisted = text.isEmpty() || Boolean.parseBoolean(text);
						break;
					case "shared-cache-mode":
						// valueOf needs the exact constant name and throws on anything else, which
						// surfaces as the fatal error in unitsOf.
						u.sharedCacheMode = SharedCacheMode.valueOf(text);
						break;
					case "validation-mode":
						u.validationMode = ValidationMode.valueOf(text);
						break;
					case "properties":
						// Property elements are gathered at any depth under properties, and a
						// repeated name keeps its last value.
						NodeList props = ((Element) n).getElementsByTagName("property");
						for (int j = 0; j < props.getLength(); j++) {
							Element p = (Element) props.item(j);
							u.properties.setProperty(p.getAttribute("name"), p.getAttribute("value"));
						}
						break;
					default:
						break;
					}
				}
			}
			list.add(u);
		}
	}

	/**
	 * A persistence unit read from a persistence.xml resource.
	 */
	static final class Unit implements PersistenceUnitInfo {

		final String name;
		final ClassLoader loader;
		final URL rootUrl;
		String provider;
		String version = "2.2";
		PersistenceUnitTransactionType transactionType = PersistenceUnitTransactionType.RESOURCE_LOCAL;
		final List<String> classes = new ArrayList<>();
		final List<String> mappingFiles = new ArrayList<>();
		final List<URL> jarFiles = new ArrayList<>();
		boolean excludeUnlisted;
		SharedCacheMode sharedCacheMode = SharedCacheMode.UNSPECIFIED;
		ValidationMode validationMode = ValidationMode.AUTO;
		final Properties properties = new Properties();

		Unit(String name, ClassLoader loader, URL rootUrl) {
			this.name = name;
			this.loader = loader;
			this.rootUrl = rootUrl;
		}

		@Override
		public String getPersistenceUnitName() {
			return name;
		}

		@Override
		public String getPersistenceProviderClassName() {
			return provider;
		}

		@Override
		public PersistenceUnitTransactionType getTransactionType() {
			return transactionType;
		}

		@Override
		public DataSource getJtaDataSource() {
			return null;
		}

		@Override
		public DataSource getNonJtaDataSource() {
			return null;
		}

		@Override
		public List<String> getMappingFileNames() {
			return Collections.unmodifiableList(mappingFiles);
		}

		@Override
		public List<URL> getJarFileUrls() {
			return Collections.unmodifiableList(jarFiles);
		}

		@Override
		public URL getPersistenceUnitRootUrl() {
			return rootUrl;
		}

		@Override
		public List<String> getManagedClassNames() {
			return Collections.unmodifiableList(classes);
		}

		@Override
		public boolean excludeUnlistedClasses() {
			return excludeUnlisted;
		}

		@Override
		public SharedCacheMode getSharedCacheMode() {
			return sharedCacheMode;
		}

		@Override
		public ValidationMode getValidationMode() {
			return validationMode;
		}

		@Override
		public Properties getProperties() {
			// The live Properties object is returned, so a caller's changes stay in the cached
			// unit.
			return properties;
		}

		@Override
		public String getPersistenceXMLSchemaVersion() {
			return version;
		}

		@Override
		public ClassLoader getClassLoader() {
			return loader;
		}

		/**
		 * Applies no transformer: the unit's classes are loaded by the application's own loader,
		 * and the engine handles them through reflection without enhancing them.
		 */
		@Override
		public void addTransformer(ClassTransformer transformer) {
		}

		@Override
		public ClassLoader getNewTempClassLoader() {
			return loader;
		}
	}
}
