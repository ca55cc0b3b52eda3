/*
 * Metamodel type for an embeddable class, built from a cache EntityType, with its attributes
 * handled by ManagedTypeImpl.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.cache.EntityType;

import javax.persistence.metamodel.EmbeddableType;

/**
 * An embeddable type of the metamodel.
 */
public final class EmbeddableTypeImpl<X> extends ManagedTypeImpl<X> implements EmbeddableType<X> {

	public EmbeddableTypeImpl(EntityType type) {
		super(type);
	}

	@Override
	public PersistenceType getPersistenceType() {
		return PersistenceType.EMBEDDABLE;
	}
}
