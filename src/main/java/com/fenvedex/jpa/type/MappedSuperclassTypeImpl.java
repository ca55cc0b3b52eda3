/*
 * Metamodel type for a mapped superclass, whose persistence type is MAPPED_SUPERCLASS; id, version
 * and supertype handling come from IdentifiableTypeImpl.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.cache.EntityType;

import javax.persistence.metamodel.MappedSuperclassType;

/**
 * A mapped superclass type of the metamodel.
 */
public final class MappedSuperclassTypeImpl<X> extends IdentifiableTypeImpl<X> implements MappedSuperclassType<X> {

	public MappedSuperclassTypeImpl(EntityType type, ManagedTypeImpl parent) {
		super(type, parent);
	}

	@Override
	public PersistenceType getPersistenceType() {
		return PersistenceType.MAPPED_SUPERCLASS;
	}
}
