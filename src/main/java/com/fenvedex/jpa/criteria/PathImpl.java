/*
 * Builds JPA criteria path expressions. Each PathImpl holds the metamodel, its parent path and the
 * attribute it navigates, and writes itself as JPQL "parent.name", or as "KEY(parent)" when the
 * model is null. The get overloads chain a new PathImpl below this one, so writing a path first
 * writes its parent, recursively up to a root. javaTypeOf picks the Java type handed to the
 * superclass.
 */
package com.fenvedex.jpa.criteria;

import java.util.Collection;
import java.util.Map;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.Bindable;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

/**
 * A path: an attribute of a parent path, written as parent.attribute (a null model is the key of
 * a map join, written as KEY(parent)).
 */
class PathImpl<T> extends CriteriaElement<T> implements Path<T> {

    final javax.persistence.metamodel.Metamodel m_metamodel;
    final Path<?> m_parent;
    /**
     * Null only for the KEY path of a map join; writeJpql and get branch on this.
     */
    final Bindable<T> m_model;

    PathImpl(javax.persistence.metamodel.Metamodel metamodel, Path<?> parent, Bindable model) {
        // javaTypeOf is static and runs inside the super call, before any field is set, so it can
        // work only from the arguments.
        super(javaTypeOf(model, parent));
        m_metamodel = metamodel;
        m_parent = parent;
        m_model = model;
    }

    /**
     * A join (whose parent is the path of its own attribute) and a root have the bindable type; a
     * plain path has the attribute's type.
     */
    static Class javaTypeOf(Bindable model, Path<?> parent) {
        if (model == null)
            return Object.class;
        // A join whose parent is a PathImpl with the same model takes the bindable type, which for
        // a collection join is the element class. A plain path to the same collection attribute
        // takes getJavaType, the collection class.
        if (model instanceof Attribute && !(parent instanceof PathImpl && ((PathImpl) parent).m_model == model))
            return ((Attribute) model).getJavaType();
        return model.getBindableJavaType();
    }

    public Bindable<T> getModel() {
        return m_model;
    }

    public Path<?> getParentPath() {
        return m_parent;
    }

    public <Y> Path<Y> get(SingularAttribute<? super T, Y> attribute) {
        return new PathImpl<Y>(m_metamodel, this, attribute);
    }

    public <E, C extends Collection<E>> Expression<C> get(PluralAttribute<T, C, E> collection) {
        return new PathImpl<C>(m_metamodel, this, collection);
    }

    public <K, V, M extends Map<K, V>> Expression<M> get(MapAttribute<T, K, V> map) {
        return new PathImpl<M>(m_metamodel, this, map);
    }

    public <Y> Path<Y> get(String attributeName) {
        // Finds the managed type to look the name up in: the model itself for a root or
        // embeddable, the attribute's type for a singular attribute, the element type for a plural
        // attribute, or the key type for KEY of a map join.
        Type type = null;
        Bindable model = getModel();
        if (model instanceof ManagedType)
            type = (ManagedType) model;
        else if (model instanceof SingularAttribute)
            type = ((SingularAttribute) model).getType();
        else if (model instanceof PluralAttribute)
            type = ((PluralAttribute) model).getElementType();
        else if (model == null && m_parent instanceof JoinImpl.MapJoinImpl) // KEY(join): the key type
            type = ((JoinImpl.MapJoinImpl) m_parent).getModel().getKeyType();
        // A basic type, or a null model whose parent is not a map join, leaves no managed type, so
        // the lookup is rejected here.
        if (!(type instanceof ManagedType))
            throw new IllegalArgumentException("Attribute " + attributeName + " is not found");
        // getAttribute also throws IllegalArgumentException for a name the type does not have.
        return new PathImpl<Y>(m_metamodel, this, (Bindable) ((ManagedType) type).getAttribute(attributeName));
    }

    public Expression<Class<? extends T>> type() {
        // Written as the JPQL function TYPE(path).
        return Expressions.function(Class.class, "TYPE", this);
    }

    @Override
    void writeJpql(JpqlWriter out) {
        if (m_model == null) {
            // The parent is the map join itself, so this yields KEY(variable).
            out.write("KEY(").write(m_parent, false).write(")");
        } else {
            out.write(m_parent, false).write(".").write(((Attribute) m_model).getName());
        }
    }
}
