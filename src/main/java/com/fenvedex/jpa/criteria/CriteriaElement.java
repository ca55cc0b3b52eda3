/*
 * Base for every criteria expression, selection and predicate node. It keeps the result class and
 * an optional alias, and turns Expression and Predicate API calls into new nodes built by
 * Expressions. Nodes render themselves through writeJpql, and writeJpqlSelect adds the alias or
 * registers a tuple key when the node sits in a SELECT list. The nested compound selection groups
 * several items into one, optionally as a constructor expression.
 */
package com.fenvedex.jpa.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.criteria.CompoundSelection;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;

abstract class CriteriaElement<T> extends JpqlWritable implements Expression<T> {

    final Class<T> m_sysType;
    protected String m_alias;

    CriteriaElement(Class<T> clazz) {
        m_sysType = clazz;
    }

    public final String getAlias() {
        return m_alias;
    }

    public final Class<? extends T> getJavaType() {
        return m_sysType;
    }

    public final Selection<T> alias(String name) {
        m_alias = name;
        return this;
    }

    public boolean isCompoundSelection() {
        return false;
    }

    /**
     * A plain element reports itself as its only item, in a new list on each call.
     */
    public List<Selection<?>> getCompoundSelectionItems() {
        return new ArrayList<Selection<?>>(Collections.singletonList((Selection<?>) this));
    }

    /**
     * For example, as(Long.class) renders "(java.lang.Long)" before this element's own JPQL.
     */
    public final <X> Expression<X> as(Class<X> clazz) {
        // always translate to a cast expression
        return Expressions.expression(clazz, "(", clazz.getName(), ")", this);
    }

    public final Predicate isNull() {
        return Expressions.predicate(this, " IS NULL");
    }

    public final Predicate isNotNull() {
        return Expressions.predicate(this, " IS NOT NULL");
    }

    /**
     * An empty value list yields a constant false predicate instead of an empty IN list. Otherwise
     * each value is added, in order, to one IN predicate.
     */
    public final Predicate in(Object... values) {
        if (values.length == 0) {
            return Expressions.predicate(Boolean.FALSE);
        }
        else {
            CriteriaBuilder.In pred = new Expressions.InPredicateImpl(this);
            for (Object value : values) {
                pred.value(value);
            }
            return pred;
        }
    }

    public final Predicate in(Collection<?> values) {
        return in(values.toArray());
    }

    public final Predicate in(Expression<?>... values) {
        CriteriaBuilder.In pred = new Expressions.InPredicateImpl(this);
        for (Expression<?> value : values) {
            pred.value(value);
        }
        return pred;
    }

    /**
     * The collection-valued expression is written as a single operand between the parentheses.
     */
    public final Predicate in(Expression<Collection<?>> values) {
        return Expressions.predicate(this, " IN (", values, ")");
    }

    public Predicate.BooleanOperator getOperator() {
        return null;
    }

    /**
     * A plain boolean element presents itself as a single-term predicate with no operator that is
     * not negated.
     */
    public List<Expression<Boolean>> getExpressions() {
        return new ArrayList(Arrays.asList(new CriteriaElement[]{this}));
    }

    public boolean isNegated() {
        return false;
    }

    /**
     * The cast requires this element to be a predicate; calling this on any other element fails at
     * runtime.
     */
    public Predicate not() {
        return new Expressions.NotPredicateImpl((Predicate) this);
    }

    /**
     * With an alias the item is written as "expr AS alias". Without one, the writer is told to
     * track it as an unnamed tuple key.
     */
    void writeJpqlSelect(JpqlWriter jpql) {
        writeJpql(jpql);
        if (getAlias() != null) {
            jpql.write(" AS ").write(getAlias());
        }
        if (getAlias() == null)
            jpql.writeTupleKey(this);
    }

    static final class CompoundSelectionImpl<T> extends CriteriaElement<T> implements CompoundSelection<T> {

        final boolean m_construct;
        final CriteriaElement<?>[] m_selections;

        CompoundSelectionImpl(Class<T> clazz, boolean construct, Selection<?>[] selections) {
            super(clazz);
            m_construct = construct;
            final int size = selections.length;
            m_selections = new CriteriaElement[size];
            System.arraycopy(selections, 0, m_selections, 0, size);
        }

        public boolean isCompoundSelection() {
            return true;
        }

        public List<Selection<?>> getCompoundSelectionItems() {
            return new ArrayList<Selection<?>>(Arrays.<Selection<?>>asList(m_selections));
        }

        /**
         * For a Tuple result the items are handed to the writer so it can map tuple elements; any
         * other type clears them. A constructor selection of class C with items a and b writes
         * "NEW C(a, b)". Item 0 is written first, with no comma, so at least one item is needed.
         */
        void writeJpqlSelect(JpqlWriter jpql) {
            jpql.m_tupleItems = getJavaType() == javax.persistence.Tuple.class ? m_selections : null;
            if (m_construct) {
                jpql.write("NEW ").write(getJavaType().getName()).write("(");
            }
            m_selections[0].writeJpqlSelect(jpql);
            for (int i = 1; i < m_selections.length; i++) {
                jpql.write(", ");
                m_selections[i].writeJpqlSelect(jpql);
            }
            if (m_construct) {
                jpql.write(")");
            }
        }

        /**
         * Rendering as a plain expression is the same as the select form, aliases included.
         */
        void writeJpql(JpqlWriter jpql) {
            writeJpqlSelect(jpql);
        }
    }
}
