/*
 * Base of the metamodel types, holding the Java class each one reports. toString joins the
 * subclass's persistence type and class name, giving for example BASIC:java.lang.String.
 */
package com.fenvedex.jpa.type;

import javax.persistence.metamodel.Type;

/**
 * The base of the metamodel types.
 */
public abstract class TypeImpl<X> implements Type<X> {

	final Class<X> javaType;

	TypeImpl(Class<X> javaType) {
		this.javaType = javaType;
	}

	@Override
	public Class<X> getJavaType() {
		return javaType;
	}

	@Override
	public String toString() {
		return getPersistenceType() + ":" + javaType.getName();
	}
}
