/*
 * Builds the nodes of a JPA criteria expression tree that write themselves as JPQL text: literals,
 * composite token sequences, function calls, CASE and COALESCE, parameters, IN, AND/OR groups and
 * NOT. Each node extends CriteriaElement and implements writeJpql, which hands its pieces, in
 * order, to a JpqlWriter along with a boolean flag for nested elements. The builder-style nodes
 * (the two case kinds, coalesce and IN) collect their parts in lists through chained calls that
 * return this. Those lists are read only when the node is written, so parts added after the node
 * was placed in a query still appear in the output. Plain Java values are wrapped with literal()
 * before they are stored.
 */
package com.fenvedex.jpa.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;

/**
 * A helper class that holds package-level static methods for various Expression objects.
 */
public abstract class Expressions {

    /**
     * Creates and returns a literal Expression of the specified value.
     */
    static <T> Expression<T> literal(T value) {
        // The Java type comes from the value's runtime class, so literal(5) is typed
        // Integer.class, and a null value, which has no class, falls back to Object.class. The
        // cast is unchecked, so for an instance of a subclass of T the stored type is that
        // subclass.
        return new LiteralImpl<T>((Class<T>)(value != null ? value.getClass() : Object.class), value);
    }

    /** Creates and returns a composite expression of the specified components and type. */
    static <T> CompExpressionImpl<T> expression(Class<T> type, Object... components) {
        return new CompExpressionImpl<T>(type, components);
    }

    /** Creates and returns a function expression of the specified name, arguments, and type. */
    static <T> FunctionExpressionImpl function(Class<T> type, String name, Object... arguments) {
        // The raw return type lets callers return the result as any Expression type without a
        // cast, which the list INDEX and map ENTRY accessors rely on.
        return new FunctionExpressionImpl<T>(type, name, arguments);
    }

    /** Creates and returns a composite predicate of the specified components. */
    static Predicate predicate(Object... components) {
        // A single component that is already a Predicate is returned as is instead of being
        // wrapped, so predicate(p) returns p itself. Any other input, including several components
        // or none, becomes a new CompPredicateImpl over the same array.
        if (components.length == 1 && components[0] instanceof Predicate)
            return (Predicate)components[0];
        else
            return new CompPredicateImpl(components);
    }

    /**
     * A literal expression implementation.
     */
    static final class LiteralImpl<T> extends CriteriaElement<T> {
        /**
         * Held as Object because the value may be a Collection, which the collection-style methods
         * below inspect.
         */
        final Object m_value;

        LiteralImpl(Class<T> type, T value) {
            super(type);
            m_value = value;
        }

        // The following methods are not part of the Expression API.

        /** @see Collection#isEmpty() */
        public boolean isEmpty() {
            // A value that is not a Collection counts as empty, so a scalar literal reports
            // isEmpty true and size 0; for example literal(7).isEmpty() is true, while a literal
            // of Arrays.asList(7) gives false and size 1.
            return !(m_value instanceof Collection) || ((Collection)m_value).isEmpty();
        }

        /** @see Collection#size() */
        public int size() {
            return m_value instanceof Collection ? ((Collection)m_value).size() : 0;
        }

        /** @see Collection#contains(Object) */
        public boolean contains(Object o) {
            // False for every non-collection value, even one equal to o: literal(7).contains(7) is
            // false.
            return m_value instanceof Collection && ((Collection)m_value).contains(o);
        }

        @Override
        void writeJpql(JpqlWriter out) {
            // The raw value, whether null, scalar or collection, is passed straight to the writer.
            out.writeLiteral(m_value);
        }
    }

    /**
     * A package-level expression implementation.
     */
    static class CompExpressionImpl<T> extends CriteriaElement<T> {
        /**
         * Components are of mixed kinds and are interpreted only by JpqlWriter.write, once per
         * component.
         */
        final Object[] m_components;

        CompExpressionImpl(Class<T> type, Object[] components) {
            super(type);
            m_components = components;
        }

        @Override
        final void writeJpql(JpqlWriter out) {
            // Components are written in array order with no separator added here, so any spacing
            // between tokens must be part of the components themselves.
            for (Object output : m_components)
                out.write(output, true);
        }

        @Override
        final boolean needsParenthesis() {
            // True only for two or more components; a single component or an empty or null array
            // reports that no parentheses are needed.
            return m_components != null && m_components.length > 1;
        }
    }

    /**
     * A function expression implementation.
     */
    static final class FunctionExpressionImpl<T> extends CriteriaElement<T> implements Expression<T> {
        final String m_funcName;
        final Object[] m_args;

        FunctionExpressionImpl(Class<T> type, String funcName, Object[] args) {
            super(type);
            m_funcName = funcName;
            m_args = args;
        }

        @Override
        void writeJpql(JpqlWriter out) {
            // The function name and arguments are passed through unchanged, so the writer alone
            // decides how the call is rendered.
            out.writeFunction(m_funcName, m_args);
        }
    }

    /**
     * An abstract Case implementation.
     */
    static abstract class AbstractCase<R,C> extends CriteriaElement<R> {

        final Expression<C>     m_expression; // The subject of a simple case, and null in a general case
        /**
         * Each entry is a two-element array of condition then result, kept in the order addWhen
         * was called, which is the order the WHEN clauses are written.
         */
        final List<Object[]>    m_condList = new ArrayList<Object[]>(4);
        /**
         * Not final because otherwise() sets it after construction; a later call replaces an
         * earlier one, and while it is null no ELSE clause is written.
         */
        Expression<? extends R> m_elseResult;

        AbstractCase(Class<R> type, Expression<C> expression) {
            super(type);
            m_expression = expression;
        }

        public final Expression<C> getExpression() {
            return m_expression;
        }

        /**
         * The condition is a raw Expression so that it can hold a Boolean test in a general case
         * or a literal to compare with the subject in a simple case.
         */
        final void addWhen(Expression condition, Expression<? extends R> result) {
            m_condList.add(new Object[]{condition, result});
        }

        /**
         * Returning this makes the case node itself the finished expression to use in the query.
         */
        public final Expression<R> otherwise(Expression<? extends R> result) {
            m_elseResult = result;
            return this;
        }

        public final Expression<R> otherwise(R result) {
            // Even a null value becomes a non-null literal, so an ELSE clause is still written for
            // it.
            return otherwise(literal(result));
        }

        @Override
        final void writeJpql(JpqlWriter out) {
            // For a simple case on subject s with when(1, a) and otherwise(b), the output is CASE
            // s WHEN 1 THEN a ELSE b END, with each operand rendered by the writer. With no when()
            // calls, only the subject, any ELSE and END follow CASE.
            out.write("CASE");
            if (m_expression != null)
                out.write(" ").write(m_expression, false); // the subject, written only in a simple case
            for (Object[] cs : m_condList) {
                // Condition and result are both written with the flag false; the CASE and END
                // keywords already enclose them.
                out.write(" WHEN ").write(cs[0], false);
                out.write(" THEN ").write(cs[1], false);
            }
            if (m_elseResult != null)
                out.write(" ELSE ").write(m_elseResult, false);
            out.write(" END");
        }
    }

    /**
     * A general Case implementation.
     */
    static final class CaseImpl<R> extends AbstractCase<R,Object> implements CriteriaBuilder.Case<R> {

        CaseImpl(Class<R> type) {
            // A general case has no subject, so null is passed and writeJpql skips straight to the
            // WHEN clauses.
            super(type, null);
        }

        @Override
        public CriteriaBuilder.Case<R> when(Expression<Boolean> condition, Expression<? extends R> result) {
            super.addWhen(condition, result);
            return this;
        }

        @Override
        public CriteriaBuilder.Case<R> when(Expression<Boolean> condition, R result) {
            // The plain result is wrapped as a literal, then stored through the expression
            // overload.
            return when(condition, literal(result));
        }
    }

    /**
     * A simple Case implementation.
     */
    static final class SimpleCaseImpl<C,R> extends AbstractCase<R,C> implements CriteriaBuilder.SimpleCase<C,R> {

        SimpleCaseImpl(Class<R> type, Expression<C> subject) {
            super(type, subject);
        }

        @Override
        public CriteriaBuilder.SimpleCase<C, R> when(C condition, Expression<? extends R> result) {
            // In a simple case the condition is a plain value to compare with the subject, so it
            // is wrapped as a literal before it is stored.
            super.addWhen(literal(condition), result);
            return this;
        }

        @Override
        public CriteriaBuilder.SimpleCase<C, R> when(C condition, R result) {
            // Both the compared value and the result end up as literals.
            return when(condition, literal(result));
        }
    }

    /**
     * An implementation of CriteriaBuilder.Coalesce.
     */
    static final class CoalesceImpl<R> extends CriteriaElement<R> implements CriteriaBuilder.Coalesce<R> {

        /**
         * Values are kept in call order, which becomes the COALESCE argument order.
         */
        final List<Expression<? extends R>> m_valueList = new ArrayList<Expression<? extends R>>();

        CoalesceImpl(Class<R> type) {
            super(type);
        }

        @Override
        public CriteriaBuilder.Coalesce<R> value(Expression<? extends R> value) {
            m_valueList.add(value);
            return this;
        }

        @Override
        public CriteriaBuilder.Coalesce<R> value(R value) {
            return value(literal(value));
        }

        @Override
        void writeJpql(JpqlWriter out) {
            // The list is copied to an array at write time, so every value added before writing is
            // included.
            out.writeFunction("COALESCE", m_valueList.toArray());
        }
    }

    /**
     * A parameter expression implementation.
     */
    public static final class ParameterExpressionImpl<T> extends CriteriaElement<T> implements ParameterExpression<T> {

        // A parameter given by position gets a generated name when it is written
        String    m_name;
        /**
         * Null for a parameter made by name; only the index constructor sets it.
         */
        Integer   m_pos;

        // Create a parameter expression based on name (position == null)
        public ParameterExpressionImpl(Class<T> type, String name) {
            super(type);
            m_name = name;
        }

        // Create a parameter expression based on position
        public ParameterExpressionImpl(Class<T> type, int index) {
            super(type);
            // The name stays null until the first write, so getName returns null for an
            // index-based parameter until then.
            m_pos = index;
        }

        @Override
        public String getName() {
            return m_name;
        }

        @Override
        public Integer getPosition() {
            return m_pos;
        }

        @Override
        public Class<T> getParameterType() {
            // The parameter type is the element's Java type, cast without a check.
            return (Class<T>)getJavaType();
        }

        @Override
        void writeJpql(JpqlWriter out) {
            // The generated name is stored in m_name, so later writes, even through another
            // writer, reuse it and allocate no new index, and getName then returns it instead of
            // null.
            if (m_name == null) {
                // The parameter is given by index, and it must be converted into a name below
                m_name = "p" + out.allocateParameterIx();
            }
            // The parameter is registered with the writer on every write, so one used twice in a
            // query is passed to addParameter twice.
            out.addParameter(this);
            // The output is a colon before the name; if allocateParameterIx returned 3, an
            // index-based parameter writes :p3.
            out.write(":").write(m_name);
        }
    }

    /**
     * A package-level predicate implementation.
     */
    static class CompPredicateImpl extends CompExpressionImpl<Boolean> implements Predicate {

        CompPredicateImpl(Object... components) {
            // Typed Boolean but otherwise identical to CompExpressionImpl, so a composite
            // predicate is written and parenthesised the same way.
            super(Boolean.class, components);
        }
    }

    /**
     * An IN predicate implementation.
     */
    static final class InPredicateImpl<S> extends CriteriaElement<Boolean> implements CriteriaBuilder.In<S> {

        final Expression<S>                 m_expression;
        /**
         * Candidate values in call order, which is the order they are written.
         */
        final List<Expression<? extends S>> m_valueList = new ArrayList<Expression<? extends S>>();

        InPredicateImpl(Expression<S> expression) {
            super(Boolean.class);
            m_expression = expression;
        }

        @Override
        public Expression<S> getExpression() {
            return m_expression;
        }

        @Override
        public CriteriaBuilder.In<S> value(Expression<? extends S> value) {
            m_valueList.add(value);
            return this;
        }

        @Override
        public CriteriaBuilder.In<S> value(S value) {
            // The plain value is wrapped as a literal, then added through the expression overload.
            return value(literal(value));
        }

        @Override
        void writeJpql(JpqlWriter out) {
            // The tested expression is written with the flag false, then the values go through
            // writeFunction with " IN " as the name, so they are rendered like function arguments
            // after the operator.
            out.write(m_expression, false);
            out.writeFunction(" IN ", m_valueList.toArray());
        }
    }

    /**
     * A logical predicate implementation.
     */
    static class LogPredicateImpl extends CriteriaElement<Boolean> implements Predicate {
        final BooleanOperator      m_operator;
        /**
         * Operands are joined by m_operator in array order; the array is stored as given.
         */
        final Expression<Boolean>[] m_expressions;

        LogPredicateImpl(BooleanOperator operator, Expression<Boolean>... expressions) {
            super(Boolean.class);
            m_operator = operator;
            m_expressions = expressions;
        }

        public final BooleanOperator getOperator() {
            return m_operator;
        }

        public List<Expression<Boolean>> getExpressions() {
            // Each call returns a fresh modifiable list, so changes made by callers do not reach
            // the stored array.
            return new ArrayList<Expression<Boolean>>(Arrays.asList(m_expressions));
        }

        @Override
        void writeJpql(JpqlWriter out) {
            // With operator AND and operands a, b and c, the output is (a AND b AND c), each
            // operand rendered by the writer.
            out.write("(");
            // The first operand gets the flag true only when there are more operands; a lone
            // operand is written with false inside the outer parentheses. An empty array throws
            // ArrayIndexOutOfBoundsException here.
            out.write(m_expressions[0], m_expressions.length > 1);
            for (int i = 1; i < m_expressions.length; i++) {
                out.write(" ").write(m_operator.toString()).write(" ");
                out.write(m_expressions[i], true);
            }
            out.write(")");
        }
    }

    /**
     * A NOT predicate implementation.
     */
    static final class NotPredicateImpl extends CriteriaElement<Boolean> implements Predicate {

        final Predicate m_childPredicate;

        NotPredicateImpl(Predicate predicate) {
            super(Boolean.class);
            m_childPredicate = predicate;
        }

        public boolean isNegated() {
            // Always true: the node exists only to negate its child.
            return true;
        }

        @Override
        void writeJpql(JpqlWriter out) {
            // The child is written with the flag true after the NOT keyword.
            out.write("NOT ").write(m_childPredicate, true);
        }
    }
}
