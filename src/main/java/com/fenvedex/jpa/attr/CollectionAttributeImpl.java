/*
 * Plural attribute whose value is a java.util.Collection. All state comes from the plural base
 * constructor, and the class adds only the COLLECTION kind, so callers can tell it apart from
 * list, set and map attributes.
 */
package com.fenvedex.jpa.attr;

import com.fenvedex.cache.FieldMapping;
import com.fenvedex.jpa.MetamodelImpl;

import java.util.Collection;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.Type;

public final class CollectionAttributeImpl<X, V> extends PluralAttributeImpl<X, Collection<V>, V> implements CollectionAttribute<X, V> {

    public CollectionAttributeImpl(ManagedType<X> declaringType, FieldMapping fieldMap, Type<V> elementType, MetamodelImpl metamodel) {
        super(declaringType, fieldMap, elementType, metamodel);
    }

    public PluralAttribute.CollectionType getCollectionType() {
        return PluralAttribute.CollectionType.COLLECTION;
    }
}
