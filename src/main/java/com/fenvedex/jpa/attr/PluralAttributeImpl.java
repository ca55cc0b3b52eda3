/*
 * Common base for collection, list, set and map attributes. It runs the shared attribute setup and
 * stores the element metamodel type. That element type drives getBindableJavaType, so a plural
 * attribute binds to its element class rather than its container class.
 */
package com.fenvedex.jpa.attr;

import com.fenvedex.cache.FieldMapping;
import com.fenvedex.jpa.MetamodelImpl;

import javax.persistence.metamodel.Bindable;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.Type;

public abstract class PluralAttributeImpl<X, C, V> extends AttributeImpl<X, C> implements PluralAttribute<X, C, V> {

    final Type<V> m_elementType;

    PluralAttributeImpl(ManagedType<X> declaringType, FieldMapping fieldMap, Type<V> elementType, MetamodelImpl metamodel) {
        super(declaringType, fieldMap, metamodel);
        m_elementType = elementType;
    }

    public final Type<V> getElementType() {
        return m_elementType;
    }

    public final Bindable.BindableType getBindableType() {
        return Bindable.BindableType.PLURAL_ATTRIBUTE;
    }

    public final Class getBindableJavaType() {
        return m_elementType.getJavaType();
    }
}
