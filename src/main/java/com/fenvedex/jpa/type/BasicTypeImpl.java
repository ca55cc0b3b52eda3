/*
 * Metamodel type for a basic Java class, whose persistence type is always BASIC.
 */
package com.fenvedex.jpa.type;

import javax.persistence.metamodel.BasicType;

/**
 * A basic type of the metamodel.
 */
public final class BasicTypeImpl<X> extends TypeImpl<X> implements BasicType<X> {

	public BasicTypeImpl(Class<X> javaType) {
		super(javaType);
	}

	@Override
	public PersistenceType getPersistenceType() {
		return PersistenceType.BASIC;
	}
}
