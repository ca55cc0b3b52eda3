package com.fenvedex.cache;

/**
 * A node of a parsed query: a type, a text (a name, an operator or a keyword), an optional alias
 * and value, flags, its position in the query text and its children.
 */
public final class Token {

	// Statements and clauses
	public static final int SELECT_STMT = 1, UPDATE_STMT = 2, DELETE_STMT = 3, SELECT = 4, ITEM = 5, NEW = 6, FROM = 7,
			RANGE = 8, JOIN = 9, WHERE = 10, GROUP = 11, HAVING = 12, ORDER = 13, SET = 14, ASSIGN = 15;
	// Expressions
	public static final int OR = 20, AND = 21, NOT = 22, CMP = 23, BETWEEN = 24, LIKE = 25, IN = 26, IS_NULL = 27,
			IS_EMPTY = 28, MEMBER = 29, EXISTS = 30, QUANT = 31, ARITH = 32, NEG = 33, IDENT = 34, DOT = 35,
			FUNC = 36, METHOD = 37, LITERAL = 38, PARAM = 39, CAST = 40, CASE = 41, WHEN = 42;
	// JDOQL declarations (imports, package and name are read by TypeNameResolver)
	public static final int PACKAGE = 103, IMPORTS = 167, NAME = 169;

	// Flags
	public static final int NEGATED = 1, DISTINCT = 2, UNIQUE = 4, LEFT = 8, FETCH = 16, DESC = 32, POSITIONAL = 64, EXCLUDE = 128;

	public final int type;
	final String text;
	final int position;
	String alias;
	Object value;
	int flags;
	Token first, last, next;

	Token(int type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/**
	 * Appends without walking the list by keeping last; a null child is ignored, so optional parts
	 * can be added unchecked.
	 */
	Token add(Token child) {
		if (child != null) {
			if (first == null)
				first = child;
			else
				last.next = child;
			last = child;
		}
		return this;
	}

	/**
	 * True if any bit of flag is set, so has(LEFT | FETCH) matches either.
	 */
	boolean has(int flag) {
		return (flags & flag) != 0;
	}

	int count() {
		int n = 0;
		// Walks the sibling chain, so the cost grows with the number of children.
		for (Token t = first; t != null; t = t.next)
			n++;
		return n;
	}

	/** Returns the first child of a type, or null. */
	public Token getChild(int type) {
		for (Token t = first; t != null; t = t.next)
			if (t.type == type)
				return t;
		return null;
	}

	public Token getFirstChild() {
		return first;
	}

	public Token getNextSibling() {
		return next;
	}

	public String getText() {
		return text;
	}

	/** Records the position of this node in the query text on an error and returns it. */
	public RuntimeException withPosition(UserException e) {
		// The first position set is kept, so the node that reports the error first decides it.
		if (e.getProperty("position") == null)
			e.setProperty("position", position);
		return e;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Falls back to the value, then to "#" and the type, such as "#38" for a literal.
		sb.append(text != null ? text : value != null ? String.valueOf(value) : "#" + type);
		if (first != null) {
			sb.append('(');
			for (Token t = first; t != null; t = t.next)
				sb.append(t).append(t.next != null ? ", " : "");
			sb.append(')');
		}
		return sb.toString();
	}
}
