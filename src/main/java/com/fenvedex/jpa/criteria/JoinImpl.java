/*
 * Join and fetch nodes: each links a parent source to one of its attribute paths and writes itself
 * as a JOIN clause. writeJpqlJoin writes the join type when it is not INNER, then JOIN, then FETCH
 * for fetch nodes. writeJpqlFrom then writes the parent's variable, a dot, the attribute name and
 * this node's variable, and recurses through FromImpl into the node's own joins and fetches.
 * Subclasses for collection, set, list and map joins narrow getModel, and the list and map kinds
 * add index, entry, key and value accessors. Copy constructors make correlated copies with no
 * parent and the fetch flag cleared, and every on and getOn throws UnsupportedOperationException.
 */
package com.fenvedex.jpa.criteria;

import java.util.Map;

import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.SetJoin;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.SetAttribute;

/**
 * The implementation of Join and Fetch, and also a base class for the implementations of
 * CollectionJoin, SetJoin, ListJoin and MapJoin.
 */
class JoinImpl<Z,T> extends FromImpl<Z,T> implements Join<Z,T>, Fetch<Z,T> {

    final JoinType      m_joinType;
    final FromImpl<?,Z> m_parent;
    final boolean       m_isFetch;

    JoinImpl(Metamodel metamodel, FromImpl<?,Z> parent, Path<?> from, JoinType joinType, boolean isFetch) {
        // The node's parent path is the attribute path taken from the parent, and its model is
        // that path's model, which getAttribute later casts to an Attribute.
        super(metamodel, from, from.getModel());
        m_parent = parent;
        m_joinType = joinType;
        m_isFetch = isFetch;
    }

    // Copy constructor
    public JoinImpl(JoinImpl<Z, T> join) {
        super(join);
        // A copy has no parent, so getParent returns null; it keeps the join type but is never a
        // fetch.
        m_parent = null;
        m_joinType = join.m_joinType;
        m_isFetch = false;
    }

    // Join

    @Override
    public Join<Z, T> on(Expression<Boolean> expression) {
        // ON conditions are rejected for every join kind, so a caller gets an exception instead of
        // a condition that is silently dropped.
        throw new UnsupportedOperationException();
    }

    @Override
    public Join<Z, T> on(Predicate... restrictions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Predicate getOn() {
        throw new UnsupportedOperationException();
    }

    public final From<?, Z> getParent() {
        return m_parent;
    }

    public final Attribute<? super Z, ?> getAttribute() {
        // An unchecked cast of the model supplied at construction.
        return (Attribute<? super Z, ?>)getModel();
    }

    public final JoinType getJoinType() {
        return m_joinType;
    }

    // FromImpl

    @Override
    final void writeJpqlFrom(JpqlWriter out) {
        // If the parent writes as $0 and this join's name is $1, a plain join on attribute orders
        // writes $0.orders $1.
        m_parent.writeJpql(out);
        out.write(".").write(getAttribute().getName());
        // A fetch that has nothing fetched through it writes no variable, for example $0.items.
        // Once another fetch hangs from it, the variable is needed because the nested fetch writes
        // it as its parent: $0.items $1 followed by the nested JOIN FETCH $1.x.
        if (!m_isFetch || !m_fetchList.isEmpty()) {
            out.write(" "); // the variable is omitted for a fetch join that has no fetches of its own
            writeJpql(out);
        }
        // Nested joins and then nested fetches follow this node's own clause.
        super.writeJpqlFrom(out);
    }

    final void writeJpqlJoin(JpqlWriter out) {
        // INNER is the default and is left out; other types write their enum name, so LEFT gives
        // LEFT JOIN.
        if (m_joinType != JoinType.INNER)
            out.write(" ").write(m_joinType.toString());
        out.write(" JOIN ");
        if (m_isFetch)
            out.write("FETCH ");
        writeJpqlFrom(out);
    }

    static final class CollectionJoinImpl<Z, E> extends JoinImpl<Z, E> implements CollectionJoin<Z,E> {

        CollectionJoinImpl(
                Metamodel metamodel, FromImpl<?, Z> parent, Path<?> from, JoinType joinType) {
            // The typed join kinds are always plain joins, never fetches.
            super(metamodel, parent, from, joinType, false);
        }

        // Copy constructor
        public CollectionJoinImpl(CollectionJoinImpl<Z, E> join) {
            super(join);
        }

        @Override
        public CollectionAttribute<? super Z, E> getModel() {
            // Narrows the model to the collection attribute with an unchecked cast; the list, set
            // and map kinds do the same for their own attribute types.
            return (CollectionAttribute<? super Z, E>)super.getModel();
        }

        @Override
        public CollectionJoin<Z, E> on(Expression<Boolean> expression) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CollectionJoin<Z, E> on(Predicate... restrictions) {
            throw new UnsupportedOperationException();
        }
    }

    static final class SetJoinImpl<Z, E> extends JoinImpl<Z, E> implements SetJoin<Z,E> {

        SetJoinImpl(Metamodel metamodel, FromImpl<?, Z> parent, Path<?> from, JoinType joinType) {
            super(metamodel, parent, from, joinType, false);
        }

        // Copy constructor
        public SetJoinImpl(SetJoinImpl<Z, E> join) {
            super(join);
        }

        @Override
        public SetAttribute<? super Z, E> getModel() {
            return (SetAttribute<? super Z, E>)super.getModel();
        }

        @Override
        public SetJoin<Z, E> on(Expression<Boolean> expression) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SetJoin<Z, E> on(Predicate... restrictions) {
            throw new UnsupportedOperationException();
        }
    }

    static final class ListJoinImpl<Z, E> extends JoinImpl<Z, E> implements ListJoin<Z,E> {

        ListJoinImpl(Metamodel metamodel, FromImpl<?, Z> parent, Path<?> from, JoinType joinType) {
            super(metamodel, parent, from, joinType, false);
        }

        // Copy constructor
        public ListJoinImpl(ListJoinImpl<Z, E> join) {
            super(join);
        }

        @Override
        public ListAttribute<? super Z, E> getModel() {
            return (ListAttribute<? super Z, E>)super.getModel();
        }

        @Override
        public Expression<Integer> index() {
            // Wraps this join in an INDEX function call typed Integer.
            return Expressions.function(Integer.class, "INDEX", this);
        }

        @Override
        public ListJoin<Z, E> on(Expression<Boolean> expression) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ListJoin<Z, E> on(Predicate... restrictions) {
            throw new UnsupportedOperationException();
        }
    }

    static final class MapJoinImpl<Z, K, V> extends JoinImpl<Z, V> implements MapJoin<Z, K ,V> {

        MapJoinImpl(Metamodel metamodel, FromImpl<?, Z> parent, Path<?> from, JoinType joinType) {
            super(metamodel, parent, from, joinType, false);
        }

        // Copy constructor
        public MapJoinImpl(MapJoinImpl<Z, K, V> join) {
            super(join);
        }

        @Override
        public MapAttribute<? super Z, K, V> getModel() {
            return (MapAttribute<? super Z, K, V>)super.getModel();
        }

        @Override
        public Expression<Map.Entry<K, V>> entry() {
            // Typed Object.class because Map.Entry<K,V> has no class literal; the raw return type
            // of Expressions.function lets the result be returned as an expression of entries.
            return Expressions.function(Object.class, "ENTRY", this);
        }

        @Override
        public Path<K> key() {
            // A child path of this join with a null model, so the key carries no metamodel
            // attribute.
            return new PathImpl<K>(m_metamodel, this, null /* return unknown model */);
        }

        @Override
        public Path<V> value() {
            // The map join itself stands for the map's value, so no separate path is made.
            return this;
        }

        @Override
        public MapJoin<Z, K, V> on(Expression<Boolean> expression) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MapJoin<Z, K, V> on(Predicate... restrictions) {
            throw new UnsupportedOperationException();
        }
    }
}
