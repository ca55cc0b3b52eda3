package com.fenvedex.cache;

import com.fenvedex.spi.OType;

/**
 * 
 * Resolves simple class names using the collected imports and package prefixes.
 * 
 */
public final class TypeNameResolver {

	final ObjectStore loader;
	
	/* Collection of package prefixes ready for use in classNames. */
	ArrayListSet packagePrefixes = new ArrayListSet(4);

	/* Collection of simple names that are mapped to full class names. */
	FastHashMap aliases;
	
	public TypeNameResolver (ObjectStore loader) {
		this.loader = loader;
	}
	
	/**
	 * Registers java.lang first, then every import, then the unit's own package. Wildcard imports
	 * and the package become "pkg." prefixes, and single-type imports become aliases.
	 */
	void collectImports (Token root) {
		packagePrefixes.add("java.lang.".intern());

		// Collect import names for faster class resolution.
		Token ch = root.getChild(Token.IMPORTS);
		if (ch != null) {
			ch = ch.getFirstChild(); // first import

			// A present import list is assumed to have at least one child, because getFirstChild's
			// result is used without a null check.
			do {
				addImport(ch);
			} while ((ch = ch.getNextSibling()) != null);
		}
		
		// Collect package name as well (can be null for empty package).
		ch = root.getChild(Token.PACKAGE);
		if (ch != null) {
			Token nm = ch.getChild(Token.NAME);
			if (nm != null) {
				String pkg = nm.getFirstChild().getText();
				// addIfAbsent stops a package that is also wildcard-imported from being listed
				// twice. A duplicate prefix would load the same class twice and report it as
				// ambiguous.
				packagePrefixes.addIfAbsent((StringHelper.normalize(pkg) + '.').intern());
			}
		}
	}
	
	void addImport (Token imp) {
		String impName = imp.getText();
		if (impName.endsWith(".*")) {
			// Only the '*' is dropped, so the prefix keeps its trailing dot: "java.util.*" becomes
			// "java.util.".
			impName = StringHelper.head(impName, impName.length() - 1);
			packagePrefixes.addIfAbsent(impName.intern());
		} else {
			String simple = StringHelper.simpleName(impName);
			// Identity comparison: an alias is stored only when simpleName returned a different
			// string instance.
			if (simple != impName) {
				if (aliases == null) {
					aliases = new FastHashMap(11, 0.5f);
				}
				// Importing the same full name twice is accepted. Two different full names for one
				// simple name raise IMPORT_CONFLICT.
				String oldValue = (String) aliases.get(simple);
				if (oldValue == null) {
					aliases.put(simple.intern(), impName.intern());
				} else if (!impName.equals(oldValue)) {
					throw Messages.IMPORT_CONFLICT.create(impName, oldValue);
				}
			}
		}
	}
	
	public boolean isComplete () {
		return packagePrefixes.isEmpty() && aliases.isEmpty();
	}
	
	/**
	 * Lookup order: dotted names load directly, then single-type imports, then the bare name, then
	 * each package prefix. Only the prefix stage detects ambiguity.
	 */
	public Class resolveClass (String className, Token node) {
		
		ObjectStore loader = this.loader;
		
		// Try to load with a full name, the fastest way.
		if (className.indexOf('.') >= 0) {
			return load(className);
		}

		String fullName;
		
		if (aliases != null) {
			fullName = (String) aliases.get(className);
			if (fullName != null) {
				return load(fullName);
			}
		}
		
		Class ret;

		try {
			// Try to load with a simple name.
			return load(className);
		} catch (RuntimeException e) {
			// Only FATAL_ERROR escapes here. Any other failure of the bare-name load falls through
			// to the prefix search.
			if (Messages.FATAL_ERROR.matches(e)) {
				throw e;
			}
		}

		// If class cannot be loaded try with one package import at a time.
		ArrayListSet prefixes = this.packagePrefixes;
		ret = null;

		StringBuilder sb = new StringBuilder(32);
		// Every prefix is tried even after a hit, so a name found under two prefixes is reported
		// as ambiguous instead of resolving to the first.
		for (int i = prefixes.size(); i-- > 0;) {
			sb.setLength(0);
			sb.append(prefixes.get(i)).append(className);
			fullName = sb.toString();
			try {
				// Successfully loaded new class to resolve the type.
				Class c = load(fullName);
				if (ret != null) {
					// Found more than one class with the same name.
					throw node.withPosition(Messages.AMBIGUOUS_CLASS_NAME.create(className, c.getName(), ret.getName()));
				}
				ret = c;
			} catch (RuntimeException e) {
				// Other exceptions are accepted, ambiguity errors are rethrown.
				if (Messages.AMBIGUOUS_CLASS_NAME.matches(e)) {
					throw e;
				}
			}
		}
		
		if (ret == null) {
			// Cannot resolve the class.
			throw ErrorFactory.classNotFound(className, null);
		}
			
		return ret;
	}
	
	/** Loads a class by its full name; a missing class throws, as resolveClass expects. */
	Class load(String name) {
		Class c = loader.loadClass(name);
		if (c == null)
			throw ErrorFactory.classNotFound(name, null);
		return c;
	}

	public OType getOType(Class c) {
		return loader.getType (c);
	}
	
	public TypeIdValue getTypeId (Class c) {
		return TypeIdValue.valueOf (loader.getType (c).getId());
	}
	
	/**
	 * Layout is the prefix array, then the alias map, or an int 0 when there is no map. read
	 * consumes the same order.
	 */
	public void writeTo(ByteWriter w) {
		w.writeArray (packagePrefixes.toArray());
		if (aliases != null) {
			aliases.writeTo(w);
		} else {
			w.writeInt(0);
		}
	}
	
	public static  TypeNameResolver read(SchemaReader r, ObjectStore store) {
		TypeNameResolver ret = new TypeNameResolver(store);
		ret.packagePrefixes = new ArrayListSet (r.readArray());
		ret.aliases = FastHashMap.read (r);
		return ret;
	}

}
