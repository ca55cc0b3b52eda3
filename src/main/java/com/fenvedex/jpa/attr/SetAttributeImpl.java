/*
 * Plural attribute whose value is a java.util.Set. All construction goes through the plural base,
 * and the class only reports the SET kind, which distinguishes it from collection, list and map
 * attributes.
 */
package com.fenvedex.jpa.attr;

import com.fenvedex.cache.FieldMapping;
import com.fenvedex.jpa.MetamodelImpl;

import java.util.Set;

import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.Type;

public final class SetAttributeImpl<X, V> extends PluralAttributeImpl<X, Set<V>, V> implements SetAttribute<X, V> {

    public SetAttributeImpl(ManagedType<X> declaringType, FieldMapping fieldMap, Type<V> elementType, MetamodelImpl metamodel) {
        super(declaringType, fieldMap, elementType, metamodel);
    }

    public PluralAttribute.CollectionType getCollectionType() {
        return PluralAttribute.CollectionType.SET;
    }
}
