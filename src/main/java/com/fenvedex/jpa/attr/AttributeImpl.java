/*
 * Builds a JPA metamodel attribute from a field mapping: it resolves the Java class of the
 * attribute's value, looks up the reflective field or getter on the declaring class, and
 * classifies the persistent attribute kind from the mapped type. All state is fixed in the
 * constructor and the getters only read it. isAssociation and isCollection are both derived from
 * the classified kind, and subclasses add singular or plural details on top.
 */
package com.fenvedex.jpa.attr;

import com.fenvedex.cache.FieldMapping;
import com.fenvedex.cache.MemberDef;
import com.fenvedex.cache.TypeRef;
import com.fenvedex.cache.TypeUtil;
import com.fenvedex.jpa.MetamodelImpl;
import com.fenvedex.spi.OType;

import java.io.Serializable;
import java.lang.reflect.Member;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;

public abstract class AttributeImpl<X, T> implements Attribute<X, T>, Serializable {

    final ManagedType<X> m_declaringType;
    final Member m_member;
    final String m_name;
    final Class m_sysType;
    final Attribute.PersistentAttributeType m_attrType;

    AttributeImpl(ManagedType<X> declaringType, FieldMapping fieldMap, MetamodelImpl metamodel) {
        m_declaringType = declaringType;
        MemberDef attr = fieldMap.getMemberDef();
        m_name = attr.getName();

        TypeRef tref = attr.getTypeRef();
        Class sysType = tref.getJavaClass();
        // When the type reference carries no loaded class, the class name is resolved through the
        // metamodel's schema, and any runtime failure there falls back to Object.class.
        if (sysType == null) {
            try {
                sysType = metamodel.getSchema().loadClass(tref.getClassName());
            }
            catch (RuntimeException x) {
                sysType = Object.class;
            }
        }
        m_sysType = sysType;

        // A getter-backed attribute is looked up as a no-argument declared method, any other as a
        // declared field with the attribute's name. Only members declared directly on the
        // declaring class are found, and any failure leaves the member null.
        Member mbr = null;
        try {
            Class clazz = m_declaringType.getJavaType();
            if (attr.isMethod()) {
                mbr = clazz.getDeclaredMethod(attr.getMethodName(), TypeUtil.EMPTY_CLASSES);
            }
            else {
                mbr = clazz.getDeclaredField(m_name);
            }
        }
        catch (Throwable x) {
        }
        m_member = mbr;

        // The checks run in order: embeddable before entity, and entity before multi-valued. For
        // example, an entity reference marked inverse becomes ONE_TO_ONE, and a multi-valued field
        // whose element is an entity and not inverse becomes MANY_TO_MANY. Everything else falls
        // through to BASIC.
        OType ctype = fieldMap.getType();
        OType etype = fieldMap.getElementType();
        if (ctype.isEmbeddable()) {
            m_attrType = Attribute.PersistentAttributeType.EMBEDDED;
        }
        else if (ctype.isEntity()) {
            if (attr.isInverse()) {
                m_attrType = Attribute.PersistentAttributeType.ONE_TO_ONE;
            }
            else {
                m_attrType = Attribute.PersistentAttributeType.MANY_TO_ONE;
            }
        }
        else if (ctype.isMulti()) {
            if (!etype.isEntity()) {
                m_attrType = Attribute.PersistentAttributeType.ELEMENT_COLLECTION;
            }
            else if (attr.isInverse()) {
                m_attrType = Attribute.PersistentAttributeType.ONE_TO_MANY;
            }
            else {
                m_attrType = Attribute.PersistentAttributeType.MANY_TO_MANY;
            }
        }
        else {
            m_attrType = Attribute.PersistentAttributeType.BASIC;
        }
    }

    public final ManagedType<X> getDeclaringType() {
        return m_declaringType;
    }

    public final Member getJavaMember() {
        return m_member;
    }
    
    public final Class<T> getJavaType() {
        return m_sysType;
    }

    public final String getName() {
        return m_name;
    }
    
    public final Attribute.PersistentAttributeType getPersistentAttributeType() {
        return m_attrType;
    }

    /**
     * True only for the four relationship kinds; EMBEDDED, ELEMENT_COLLECTION and BASIC are not
     * associations.
     */
    public final boolean isAssociation() {
        switch (m_attrType) {
            case MANY_TO_MANY:
            case MANY_TO_ONE:
            case ONE_TO_MANY:
            case ONE_TO_ONE:
                return true;
            default:
                return false;
        }
    }

    /**
     * ELEMENT_COLLECTION counts as a collection though not as an association, while MANY_TO_ONE
     * and ONE_TO_ONE are associations that are not collections.
     */
    public final boolean isCollection() {
        switch (m_attrType) {
            case MANY_TO_MANY:
            case ONE_TO_MANY:
            case ELEMENT_COLLECTION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Equality and hash depend on the Java member alone, so attributes built for the same field or
     * method compare equal. An attribute whose member was not found equals only itself.
     */
    public boolean equals(Object other) {
        return other == this || m_member != null && other instanceof Attribute
                && m_member.equals(((Attribute) other).getJavaMember());
    }

    public int hashCode() {
        return m_member != null ? m_member.hashCode() : super.hashCode();
    }

    public String toString() {
        return "Attribute " + m_name;
    }
}
