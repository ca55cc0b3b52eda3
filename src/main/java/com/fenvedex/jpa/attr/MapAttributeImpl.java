/*
 * Plural attribute for Map-valued members that stores a key type beside the element type kept by
 * the plural base. The base's element type is the map's value type, so getBindableJavaType reports
 * the value class, while getKeyJavaType reads the class through the stored key type.
 */
package com.fenvedex.jpa.attr;

import com.fenvedex.cache.FieldMapping;
import com.fenvedex.jpa.MetamodelImpl;

import java.util.Map;

import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.Type;

public final class MapAttributeImpl<X, K, V> extends PluralAttributeImpl<X, Map<K, V>, V> implements MapAttribute<X, K, V> {

    final Type<K> m_keyType;

    public MapAttributeImpl(ManagedType<X> declaringType, FieldMapping fieldMap, Type<V> elementType, Type<K> keyType, MetamodelImpl metamodel) {
        super(declaringType, fieldMap, elementType, metamodel);
        m_keyType = keyType;
    }

    public PluralAttribute.CollectionType getCollectionType() {
        return PluralAttribute.CollectionType.MAP;
    }

    public final Type<K> getKeyType() {
        return m_keyType;
    }

    public Class<K> getKeyJavaType() {
        return m_keyType.getJavaType();
    }
}
