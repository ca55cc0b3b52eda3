package com.fenvedex.cache;

/**
 * A named logger that prints the entries at or above its level to the standard error stream.
 * Levels: 100 debug, 200 trace, 300 info, 400 warning, 500 error.
 */
public final class Logger {

	final String name;
	final int level;

	public Logger(String name, int level) {
		this.name = name;
		this.level = level;
	}

	public boolean isLoggable(int lvl) {
		// Higher levels are more severe: a logger at 300 prints info, warning and error but not
		// debug or trace.
		return lvl >= level;
	}

	public boolean isEnabled(int lvl) {
		return isLoggable(lvl);
	}

	void print(int lvl, Object text) {
		if (isLoggable(lvl)) {
			System.err.println("[" + name + "] " + text);
		}
	}

	public void log(String text) {
		// Always at error level 500.
		print(500, text);
	}

	public void logText(String text) {
		// These print at the logger's own level, so they always pass its threshold.
		print(level, text);
	}

	public void logLine(String text) {
		print(level, text);
	}

	public void logNode(LogNode node) {
		print(level, node);
	}

	public void logException(Throwable e) {
		print(level, StackTraceFormatter.formatStackTrace(e));
	}

	public void info(String text) {
		print(300, text);
	}

	public void warning(String text) {
		print(400, text);
	}

	public void debug(Object o) {
		print(100, o instanceof Throwable ? StackTraceFormatter.formatStackTrace((Throwable) o) : o);
	}
}
