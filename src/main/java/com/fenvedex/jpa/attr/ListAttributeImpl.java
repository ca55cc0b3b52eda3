/*
 * Plural attribute whose value is a java.util.List. Construction is delegated wholly to the plural
 * base, and the class only reports the LIST kind, which separates it from collection, set and map
 * attributes.
 */
package com.fenvedex.jpa.attr;

import com.fenvedex.cache.FieldMapping;
import com.fenvedex.jpa.MetamodelImpl;

import java.util.List;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.Type;

public final class ListAttributeImpl<X, V> extends PluralAttributeImpl<X, List<V>, V> implements ListAttribute<X, V> {

    public ListAttributeImpl(ManagedType<X> declaringType, FieldMapping fieldMap, Type<V> elementType, MetamodelImpl metamodel) {
        super(declaringType, fieldMap, elementType, metamodel);
    }

    public PluralAttribute.CollectionType getCollectionType() {
        return PluralAttribute.CollectionType.LIST;
    }
}
