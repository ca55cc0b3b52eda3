package com.fenvedex.cache;

/**
 * Maps engine exceptions to JDO exceptions.
 */
public final class JdoExceptionBuilder extends ErrorHandler {

	final Configuration config;

	public JdoExceptionBuilder(Configuration config) {
		this.config = config;
	}

	@Override
	public RuntimeException wrap(RuntimeException e) {
		throw new UnsupportedOperationException("unfilled");
	}
}
