/*
 * Single-valued attribute that adds its metamodel type and the id, version and optional flags to
 * the shared attribute setup. The flags are copied from the member definition once, at
 * construction, and are only read afterwards.
 */
package com.fenvedex.jpa.attr;

import com.fenvedex.cache.FieldMapping;
import com.fenvedex.cache.MemberDef;
import com.fenvedex.jpa.MetamodelImpl;

import javax.persistence.metamodel.Bindable;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

public final class SingularAttributeImpl<X, T> extends AttributeImpl<X, T> implements SingularAttribute<X, T> {

    final Type<T> m_type;
    final boolean m_isId;
    final boolean m_isVersion;
    final boolean m_isOptional;

    public SingularAttributeImpl(ManagedType<X> declaringType, FieldMapping fieldMap, Type<T> type, MetamodelImpl metamodel) {
        super(declaringType, fieldMap, metamodel);
        m_type = type;
        MemberDef member = fieldMap.getMemberDef();
        m_isId = member.isPrimaryKey();
        m_isVersion = member.isVersion();
        m_isOptional = member.isOptional();
    }

    public Type<T> getType() {
        return m_type;
    }

    public boolean isId() {
        return m_isId;
    }

    public boolean isVersion() {
        return m_isVersion;
    }

    public boolean isOptional() {
        return m_isOptional;
    }

    public Bindable.BindableType getBindableType() {
        return Bindable.BindableType.SINGULAR_ATTRIBUTE;
    }

    /**
     * Unlike plural attributes, the bindable class is the attribute's own resolved Java type,
     * which is Object.class when the constructor could not load the named class.
     */
    public Class getBindableJavaType() {
        return getJavaType();
    }
}
