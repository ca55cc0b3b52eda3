/*
 * Holds the clauses shared by criteria queries: selection, distinct flag, roots, where, group by
 * and having, and renders them as JPQL text through writeJpql. Each builder method replaces its
 * clause instead of adding to it, except from, which appends a new root. Rendering always follows
 * the order SELECT, FROM, WHERE, GROUP BY, HAVING. Subclasses can append more clauses, or change
 * which from items are written by overriding collectDeFactoRoots.
 */
package com.fenvedex.jpa.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

abstract class AbstractQueryImpl<T> extends CriteriaElement<T> implements AbstractQuery<T> {

    final Metamodel m_metamodel;
    boolean m_distinct;
    CriteriaElement m_selection;
    final List<RootImpl<?>> m_rootList = new ArrayList(4);
    Predicate m_where;
    Expression<?>[] m_grouping;
    Predicate m_having;

    AbstractQueryImpl(Metamodel metamodel, Class<T> clazz) {
        super(clazz);
        m_metamodel = metamodel;
    }

    public final void setSelection(Selection<? extends T> item) {
        m_selection = (CriteriaElement) item;
    }

    public Selection<T> getSelection() {
        return m_selection;
    }

    /**
     * With an Object result type, a compound selection yields Object[] rows. In that case
     * m_selection is read, so a selection must already be set.
     */
    public final Class<T> getResultType() {
        Class clazz = getJavaType();
        if (clazz == Object.class && m_selection.isCompoundSelection()) {
            clazz = Object[].class;
        }
        return clazz;
    }

    public AbstractQuery<T> distinct(boolean distinct) {
        m_distinct = distinct;
        return this;
    }

    public final boolean isDistinct() {
        return m_distinct;
    }

    public final <X> Root<X> from(EntityType<X> type) {
        final RootImpl<X> result = new RootImpl<X>(m_metamodel, type);
        m_rootList.add(result);
        return result;
    }

    public final <X> Root<X> from(Class<X> clazz) {
        return from(m_metamodel.entity(clazz));
    }

    /**
     * Returns a new set holding the roots in the order they were added, so changing it does not
     * change the query.
     */
    public final Set<Root<?>> getRoots() {
        return new LinkedHashSet(m_rootList);
    }

    /**
     * A null expression clears the restriction; any other boolean expression is wrapped as a
     * predicate.
     */
    public AbstractQuery<T> where(Expression<Boolean> expr) {
        m_where = (expr == null ? null : Expressions.predicate(expr));
        return this;
    }

    /**
     * Each call replaces the earlier restriction with a single AND of the given predicates instead
     * of combining with it.
     */
    public AbstractQuery<T> where(Predicate... preds) {
        m_where = new Expressions.LogPredicateImpl(Predicate.BooleanOperator.AND, preds);
        return this;
    }

    public final Predicate getRestriction() {
        return m_where;
    }

    /**
     * The array is cloned so that later changes to the caller's array do not alter the grouping,
     * and null clears it.
     */
    public AbstractQuery<T> groupBy(Expression<?>... exprs) {
        m_grouping = (exprs == null ? null : exprs.clone());
        return this;
    }

    public AbstractQuery<T> groupBy(List<Expression<?>> exprs) {
        return groupBy(exprs == null ? null : exprs.toArray(new Expression[0]));
    }

    public final List<Expression<?>> getGroupList() {
        List<Expression<?>> result = new ArrayList();
        if (m_grouping != null) {
            result.addAll(Arrays.asList(m_grouping));
        }
        return result;
    }

    public AbstractQuery<T> having(Expression<Boolean> expr) {
        m_having = (expr == null ? null : Expressions.predicate(expr));
        return this;
    }

    public AbstractQuery<T> having(Predicate... preds) {
        m_having = new Expressions.LogPredicateImpl(Predicate.BooleanOperator.AND, preds);
        return this;
    }

    public final Predicate getGroupRestriction() {
        return m_having;
    }

    public final <U> Subquery<U> subquery(Class<U> clazz) {
        return new SubqueryImpl<U>(this, clazz);
    }

    /**
     * Each clause is written only when it is set, and an empty grouping array is skipped. For
     * example, two roots and a where predicate give text shaped like "SELECT ... FROM r1, r2 WHERE
     * ...".
     */
    void writeJpql(JpqlWriter jpql) {
        Selection sel = getSelection();
        if (sel != null) {
            jpql.write("SELECT ");
            if (m_distinct) {
                jpql.write("DISTINCT ");
            }
            ((CriteriaElement) sel).writeJpqlSelect(jpql);
        }

        final List<FromImpl> froms = new ArrayList();
        collectDeFactoRoots(froms);
        if (!froms.isEmpty()) {
            jpql.write(" FROM ");
            final int size = froms.size();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    jpql.write(", ");
                }
                final FromImpl root = froms.get(i);
                root.writeJpqlFrom(jpql);
            }
        }
        if (m_where != null) {
            jpql.write(" WHERE ").write(m_where, false);
        }
        if (m_grouping != null && m_grouping.length > 0) {
            jpql.write(" GROUP BY ").writeList(m_grouping, true);
        }
        if (m_having != null) {
            jpql.write(" HAVING ").write(m_having, false);
        }
    }

    /**
     * Overridable hook; here it adds exactly the roots created by from, in creation order.
     */
    void collectDeFactoRoots(List<FromImpl> froms) {
        froms.addAll(m_rootList);
    }
}
