package com.fenvedex.jpa.criteria;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.ParameterExpression;

/**
 * Collects the JPQL text of a criteria query, its parameters and (optionally) its literals as
 * parameters named $$cmlpN.
 */
public final class JpqlWriter {

    final StringBuilder m_text = new StringBuilder(128);
    final boolean m_literalsAsParameters;
    final boolean m_overrideVarNames;
    final List<Object> m_literals = new ArrayList<Object>();
    final Set<ParameterExpression<?>> m_parameters = new LinkedHashSet<ParameterExpression<?>>();
    int m_parameterIx;
    int m_rootIx;
    /**
     * This is a counter, so nested mute calls each need a matching resume; output resumes at 0.
     */
    int m_muted;
    /** The items of a tuple selection being written. */
    Object[] m_tupleItems;

    public JpqlWriter(boolean literalsAsParameters, boolean overrideVarNames) {
        m_literalsAsParameters = literalsAsParameters;
        m_overrideVarNames = overrideVarNames;
    }

    public JpqlWriter write(String text) {
        if (m_muted == 0)
            m_text.append(text);
        return this;
    }

    /** Writes raw text, a criteria part (in parentheses where needed and allowed) or a literal. */
    public JpqlWriter write(Object item, boolean parenAllowed) {
        // A Trimspec is written by its constant name, for example LEADING.
        if (item instanceof String || item instanceof CriteriaBuilder.Trimspec) {
            return write(item.toString());
        }
        if (item instanceof JpqlWritable) {
            JpqlWritable part = (JpqlWritable) item;
            boolean paren = parenAllowed && part.needsParenthesis();
            if (paren)
                write("(");
            part.writeJpql(this);
            if (paren)
                write(")");
            return this;
        }
        writeLiteral(item);
        return this;
    }

    public JpqlWriter writeList(Object[] items, boolean parenAllowed) {
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                write(", ");
            write(items[i], parenAllowed);
        }
        return this;
    }

    void writeLiteral(Object value) {
        if (m_literalsAsParameters) {
            m_literals.add(value);
            // The number is the list size after the add, so the first literal is $$cmlp1.
            write(":$$cmlp" + m_literals.size());
        } else if (value == null) {
            write("NULL");
        } else if (value instanceof String || value instanceof Character) {
            // Single quotes are doubled: O'Brien becomes 'O''Brien'.
            write("'" + value.toString().replace("'", "''") + "'");
        } else if (value instanceof Boolean) {
            write(((Boolean) value) ? "TRUE" : "FALSE");
        } else if (value instanceof Enum) {
            write(((Enum) value).getDeclaringClass().getName() + "." + ((Enum) value).name());
        } else if (value instanceof Date) {
            // java.sql.Date is written as {d '2020-01-31'}, Time as {t '...'}, and any other Date
            // as {ts '...'} with milliseconds, in the default time zone.
            String kind = value instanceof java.sql.Date ? "d" : value instanceof java.sql.Time ? "t" : "ts";
            String format = kind.equals("d") ? "yyyy-MM-dd" : kind.equals("t") ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
            write("{" + kind + " '" + new SimpleDateFormat(format).format((Date) value) + "'}");
        } else if (value instanceof Long) {
            // A Long gets an L suffix (5 becomes 5L); other values use toString.
            write(value + "L");
        } else {
            write(value.toString());
        }
    }

    /**
     * Names an item of a tuple selection that has no alias by a literal parameter holding the
     * item, so that Tuple.get(item) finds its value.
     */
    void writeTupleKey(Object item) {
        // This applies only in literal-parameter mode while output is on, and the item is matched
        // by identity.
        if (m_literalsAsParameters && m_tupleItems != null && m_muted == 0)
            for (Object tupleItem : m_tupleItems)
                if (tupleItem == item) {
                    m_literals.add(item);
                    write(" AS $$cmlp" + m_literals.size());
                    return;
                }
    }

    /** Writes name(arg1, arg2, ...). */
    void writeFunction(String name, Object[] args) {
        write(name).write("(").writeList(args, false).write(")");
    }

    int allocateParameterIx() {
        // Pre-increment, so the first index is 1.
        return ++m_parameterIx;
    }

    void addParameter(Expressions.ParameterExpressionImpl<?> parameter) {
        m_parameters.add(parameter);
    }

    int allocateRootIx() {
        return ++m_rootIx;
    }

    boolean shouldOverrideVarNames() {
        return m_overrideVarNames;
    }

    /** Stops or resumes text output (names are still allocated while muted). */
    void mute(boolean muted) {
        m_muted += muted ? 1 : -1;
    }

    public Set<ParameterExpression<?>> getParameters() {
        return m_parameters;
    }

    /** Returns the literals written as parameters ($$cmlp1 is the first), or null if none. */
    public Object[] getLiterals() {
        // Returns null rather than an empty array when there are no literals.
        return m_literals.isEmpty() ? null : m_literals.toArray();
    }

    @Override
    public String toString() {
        return m_text.toString();
    }
}
