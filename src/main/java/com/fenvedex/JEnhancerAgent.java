package com.fenvedex;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import javax.persistence.spi.ClassTransformer;

/**
 * Stand-in for the bytecode enhancer: a class transformer that leaves every class as it is.
 * Entity classes are handled through reflection, as the engine's unenhanced path does; a real
 * enhancer would outgrow its one caller.
 */
public final class JEnhancerAgent implements ClassTransformer, ClassFileTransformer {

	/**
	 * The transformer holds no state, so one shared instance serves every caller.
	 */
	public static final JEnhancerAgent THIS = new JEnhancerAgent();

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		// Returning null tells the instrumentation that the class file is left unchanged.
		return null;
	}
}
