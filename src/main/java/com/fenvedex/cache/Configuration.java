package com.fenvedex.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of a database: its properties and its named loggers. The logging level is
 * taken from the property "com.fenvedex.log-level" (default 400, warnings).
 */
public class Configuration {

	/**
	 * The default has its own empty properties, so its loggers get level 400.
	 */
	static final Configuration DEFAULT = new Configuration(null);

	final Map<String, Object> properties;
	final HashMap<String, Logger> loggers = new HashMap<>();

	public Configuration(Map<String, Object> properties) {
		this.properties = properties != null ? properties : new HashMap<>();
	}

	/**
	 * Returns the given configuration, or the default one for null.
	 */
	public static Configuration get(Object source) {
		// Anything that is not a Configuration, null included, gets the shared default.
		return source instanceof Configuration ? (Configuration) source : DEFAULT;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Configuration getLoggerFactory() {
		return this;
	}

	public Logger getLogger() {
		return getLogger("common");
	}

	/**
	 * Synchronized, so concurrent callers share one logger per name. The level is read only when
	 * that logger is first made.
	 */
	public synchronized Logger getLogger(String name) {
		Logger l = loggers.get(name);
		if (l == null) {
			Object level = properties.get("com.fenvedex.log-level");
			// The level may be any object, but its string form must parse as an int, or
			// NumberFormatException is thrown.
			l = new Logger(name, level != null ? Integer.parseInt(level.toString()) : 400);
			loggers.put(name, l);
		}
		return l;
	}
}
