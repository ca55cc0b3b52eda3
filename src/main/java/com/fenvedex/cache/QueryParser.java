/*
 * Turns query text into Token trees by recursive descent over a list of lexemes built once in the
 * constructor. All parse methods share the cursor ix: each reads the current lexeme through kind,
 * text and position, consumes it with next, accept or expect, and builds nodes with node, which
 * stamps the current source offset for error reports. Expression methods are layered by precedence
 * from OR down to primaries, each calling the next tighter level. JDOQL single-string queries are
 * cut into clause texts by splitJdoql; each JDOQL parse method reads one clause and calls end to
 * reject leftover text.
 */
package com.fenvedex.cache;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses query text into {@link Token} trees: JPQL statements (including the forms the criteria
 * writer produces: $n variables, :$$cmlpN parameters, (java.lang.X) casts, a query without SELECT)
 * and the Java-like expressions of JDOQL (==, !=, &&, ||, !, method calls).
 */
final class QueryParser {

	// Lexeme kinds
	static final int END = 0, WORD = 1, NUMBER = 2, STRING = 3, PARAM = 4, SYMBOL = 5;

	/**
	 * Words that are never taken as a bare alias or as the start of a cast operand; padded by
	 * spaces so isReserved matches whole upper-cased words only.
	 */
	static final String RESERVED = " SELECT FROM WHERE GROUP BY HAVING ORDER AND OR NOT IS NULL EMPTY MEMBER OF IN"
			+ " BETWEEN LIKE ESCAPE AS JOIN LEFT INNER OUTER FETCH ON ASC DESC WHEN THEN ELSE END DISTINCT SET ";

	final String source;
	/**
	 * tokenize always ends the list with an END lexeme at the source length, so kind and text can
	 * still be read at the last position.
	 */
	final ArrayList<Object[]> lexemes = new ArrayList<Object[]>(); // {kind, text, value, position}
	/**
	 * Index of the current lexeme, shared by all parse methods; splitJdoql resets it to 0.
	 */
	int ix;

	QueryParser(String source) {
		this.source = source;
		// Because tokenizing happens here, bad characters, unclosed strings and invalid numbers
		// throw from the constructor, before any parse method runs.
		tokenize();
	}

	/** Parses a whole statement: SELECT (or a query that starts with FROM), UPDATE or DELETE. */
	Token parseStatement() {
		Token stmt;
		if (isWord("UPDATE"))
			stmt = parseUpdate();
		else if (isWord("DELETE"))
			stmt = parseDelete();
		else
			stmt = parseSelect();
		// The statement must consume every lexeme, so leftover text such as a second statement is
		// rejected here.
		if (kind() != END)
			throw error("unexpected '" + text() + "'");
		return stmt;
	}

	// ---- statements ----

	Token parseSelect() {
		Token stmt = node(Token.SELECT_STMT, null);
		if (acceptWord("SELECT")) {
			Token select = node(Token.SELECT, null);
			// The loop repeats while either keyword was read, so DISTINCT and UNIQUE may come in
			// either order.
			for (boolean more = true; more;) {
				more = false;
				if (acceptWord("DISTINCT"))
					more = (select.flags |= Token.DISTINCT) != 0;
				if (acceptWord("UNIQUE"))
					more = (select.flags |= Token.UNIQUE) != 0;
			}
			if (!isWord("FROM")) // without results (JDOQL) the candidates are the results
				do
					select.add(parseSelectItem());
				while (accept(","));
			stmt.add(select);
		}
		// FROM is optional, so text that starts with WHERE still parses as a select statement.
		if (acceptWord("FROM"))
			stmt.add(parseFrom());
		parseClauses(stmt, true);
		return stmt;
	}

	void parseClauses(Token stmt, boolean select) {
		if (acceptWord("WHERE"))
			stmt.add(node(Token.WHERE, null).add(parseExpression()));
		// UPDATE and DELETE pass false and take only WHERE; a GROUP BY or ORDER BY after them is
		// then left over and rejected by parseStatement.
		if (!select)
			return;
		if (acceptWord("GROUP")) {
			expectWord("BY");
			Token group = node(Token.GROUP, null);
			do
				group.add(parseExpression());
			while (accept(","));
			stmt.add(group);
		}
		if (acceptWord("HAVING"))
			stmt.add(node(Token.HAVING, null).add(parseExpression()));
		if (acceptWord("ORDER")) {
			expectWord("BY");
			stmt.add(parseOrder());
		}
	}

	Token parseOrder() {
		Token order = node(Token.ORDER, null);
		do {
			Token item = node(Token.ITEM, null).add(parseExpression());
			// DESC and DESCENDING set the flag; ASC and ASCENDING are read and ignored, since
			// ascending is the default.
			if (acceptWord("DESC") || acceptWord("DESCENDING"))
				item.flags |= Token.DESC;
			else if (!acceptWord("ASC"))
				acceptWord("ASCENDING");
			order.add(item);
		} while (accept(","));
		return order;
	}

	Token parseSelectItem() {
		Token item = node(Token.ITEM, null);
		// NEW starts a constructor expression only when a word follows, so a lone identifier
		// spelled new stays an ordinary expression.
		if (isWord("NEW") && isWordAt(ix + 1)) {
			ix++;
			Token create = node(Token.NEW, parseQualifiedName());
			expect("(");
			do
				create.add(parseSelectItem());
			while (accept(","));
			expect(")");
			item.add(create);
		} else {
			item.add(parseExpression());
		}
		parseAlias(item);
		return item;
	}

	void parseAlias(Token t) {
		// Without AS, any following word that is not reserved becomes the alias: in "SELECT e.name
		// n FROM E e" n is taken, while FROM is not.
		if (acceptWord("AS") || (kind() == WORD && !isReserved(text())))
			t.alias = expectIdentifier();
	}

	Token parseFrom() {
		Token from = node(Token.FROM, null);
		from.add(parseRange());
		for (;;) {
			if (accept(","))
				from.add(parseRange());
			else if (isWord("JOIN") || isWord("LEFT") || isWord("INNER"))
				from.add(parseJoin());
			else
				return from;
		}
	}

	Token parseRange() {
		// IN(path) alias is the collection-member form of a range variable and is parsed as a JOIN
		// over the path.
		if (isWord("IN") && isSymbolAt(ix + 1, "(")) {
			ix += 2;
			Token join = node(Token.JOIN, null).add(parsePostfix());
			expect(")");
			parseAlias(join);
			return join;
		}
		Token range = node(Token.RANGE, parseQualifiedName());
		parseAlias(range);
		return range;
	}

	Token parseJoin() {
		Token join = node(Token.JOIN, null);
		// LEFT [OUTER] JOIN sets LEFT; INNER JOIN and a bare JOIN leave that flag clear.
		if (acceptWord("LEFT")) {
			acceptWord("OUTER");
			join.flags |= Token.LEFT;
		} else
			acceptWord("INNER");
		expectWord("JOIN");
		if (acceptWord("FETCH"))
			join.flags |= Token.FETCH;
		join.add(parsePostfix());
		parseAlias(join);
		if (acceptWord("ON"))
			join.add(parseExpression());
		return join;
	}

	Token parseUpdate() {
		expectWord("UPDATE");
		Token stmt = node(Token.UPDATE_STMT, null);
		stmt.add(parseRange());
		expectWord("SET");
		Token set = node(Token.SET, null);
		do {
			Token assign = node(Token.ASSIGN, null).add(parsePostfix());
			expect("=");
			set.add(assign.add(parseExpression()));
		} while (accept(","));
		stmt.add(set);
		parseClauses(stmt, false);
		return stmt;
	}

	Token parseDelete() {
		expectWord("DELETE");
		// The FROM after DELETE is optional.
		acceptWord("FROM");
		Token stmt = node(Token.DELETE_STMT, null).add(parseRange());
		parseClauses(stmt, false);
		return stmt;
	}

	// ---- expressions, from the lowest precedence up ----

	Token parseExpression() {
		Token left = parseAnd();
		// OR, || and | all build OR nodes, left-associative: a OR b OR c gives OR(OR(a, b), c).
		while (acceptWord("OR") || accept("||") || accept("|"))
			left = node(Token.OR, null).add(left).add(parseAnd());
		return left;
	}

	Token parseAnd() {
		Token left = parseNot();
		// AND binds tighter than OR because each operand of an OR is parsed here.
		while (acceptWord("AND") || accept("&&") || accept("&"))
			left = node(Token.AND, null).add(left).add(parseNot());
		return left;
	}

	Token parseNot() {
		// NOT recurses, so repeated NOTs nest.
		if (acceptWord("NOT"))
			return node(Token.NOT, null).add(parseNot());
		return parseComparison();
	}

	Token parseComparison() {
		Token left = parseAdditive();
		for (;;) {
			// The cursor is saved so that a NOT read with no predicate after it can be given back
			// to the caller.
			int start = ix;
			String op = kind() == SYMBOL ? text() : null;
			if (op != null && (op.equals("=") || op.equals("==") || op.equals("<>") || op.equals("!=") || op.equals("<")
					|| op.equals("<=") || op.equals(">") || op.equals(">="))) {
				ix++;
				// JDOQL's == and != are normalized to the JPQL operators = and <>.
				op = op.equals("==") ? "=" : op.equals("!=") ? "<>" : op;
				// A quantifier must be followed by a parenthesized subquery, which parsePrimary
				// returns as a SELECT_STMT.
				if (isWord("ALL") || isWord("ANY") || isWord("SOME")) {
					Token quant = node(Token.QUANT, text().toUpperCase());
					ix++;
					quant.add(subquery(parsePrimary()));
					left = node(Token.CMP, op).add(left).add(quant);
				} else
					left = node(Token.CMP, op).add(left).add(parseAdditive());
				continue;
			}
			// instanceof builds an INSTANCEOF function node whose value is the class name; the
			// word test ignores case.
			if (acceptWord("instanceof")) {
				Token test = node(Token.FUNC, "INSTANCEOF").add(left);
				test.value = parseQualifiedName();
				left = test;
				continue;
			}
			// NOT may precede BETWEEN, LIKE, IN or MEMBER; after a NOT, IS is refused, so "x NOT
			// IS NULL" rewinds to before the NOT.
			boolean not = acceptWord("NOT");
			Token t;
			if (acceptWord("BETWEEN")) {
				t = node(Token.BETWEEN, null).add(left).add(parseAdditive());
				expectWord("AND");
				t.add(parseAdditive());
			} else if (acceptWord("LIKE")) {
				t = node(Token.LIKE, null).add(left).add(parseAdditive());
				if (acceptWord("ESCAPE"))
					t.add(parseAdditive());
			} else if (acceptWord("IN")) {
				t = node(Token.IN, null).add(left);
				// IN takes a parenthesized subquery or list, or, without parentheses, a single
				// postfix operand such as a parameter.
				if (accept("(")) {
					if (isWord("SELECT"))
						t.add(parseSelect());
					else if (!isSymbol(")")) // an empty list matches nothing
						do
							t.add(parseAdditive());
						while (accept(","));
					expect(")");
				} else
					t.add(parsePostfix());
			} else if (acceptWord("MEMBER")) {
				acceptWord("OF");
				t = node(Token.MEMBER, null).add(left).add(parsePostfix());
			} else if (!not && acceptWord("IS")) {
				// IS NOT sets not here, and the NEGATED flag below then records it.
				not = acceptWord("NOT");
				if (acceptWord("NULL"))
					t = node(Token.IS_NULL, null).add(left);
				else {
					// Anything after IS other than NULL must be EMPTY.
					expectWord("EMPTY");
					t = node(Token.IS_EMPTY, null).add(left);
				}
			} else {
				ix = start;
				return left;
			}
			if (not)
				t.flags |= Token.NEGATED;
			left = t;
		}
	}

	Token parseAdditive() {
		Token left = parseMultiplicative();
		while (isSymbol("+") || isSymbol("-"))
			left = node(Token.ARITH, next()).add(left).add(parseMultiplicative());
		return left;
	}

	Token parseMultiplicative() {
		Token left = parseUnary();
		while (isSymbol("*") || isSymbol("/") || isSymbol("%"))
			left = node(Token.ARITH, next()).add(left).add(parseUnary());
		return left;
	}

	Token parseUnary() {
		if (accept("-"))
			return node(Token.NEG, null).add(parseUnary());
		if (accept("+"))
			return parseUnary();
		if (accept("!"))
			return node(Token.NOT, null).add(parseUnary());
		if (accept("~")) { // ~x is -x - 1
			// For ~5 this builds (-5) - 1, which evaluates to -6.
			Token one = node(Token.LITERAL, null);
			one.value = 1;
			return node(Token.ARITH, "-").add(node(Token.NEG, null).add(parseUnary())).add(one);
		}
		return parsePostfix();
	}

	Token parsePostfix() {
		Token t = parsePrimary();
		// A dotted name with parentheses becomes a METHOD whose first child is the target,
		// matching the target-first argument order of the JDOQL functions; without parentheses it
		// is a DOT navigation.
		while (accept(".")) {
			String name = expectIdentifier();
			if (accept("(")) {
				Token call = node(Token.METHOD, name).add(t);
				if (!accept(")")) {
					do
						call.add(parseExpression());
					while (accept(","));
					expect(")");
				}
				t = call;
			} else
				t = node(Token.DOT, name).add(t);
		}
		return t;
	}

	Token parsePrimary() {
		int pos = position();
		switch (kind()) {
		case NUMBER:
		case STRING: {
			Token t = node(Token.LITERAL, null);
			// The literal keeps the value converted during tokenizing, not the source text.
			t.value = lexemes.get(ix++)[2];
			return t;
		}
		case PARAM: {
			String name = next();
			// The prefix is dropped: :name gives name, and ?1 gives 1 with the POSITIONAL flag.
			Token t = node(Token.PARAM, name.substring(1));
			if (name.charAt(0) == '?')
				t.flags |= Token.POSITIONAL;
			return t;
		}
		case END:
			throw error("unexpected end of query");
		default:
		}
		if (accept("(")) {
			// After "(", a subquery is tried first, then a cast, then a grouped expression.
			if (isWord("SELECT")) {
				Token sub = parseSelect();
				expect(")");
				return sub;
			}
			int castEnd = castEnd();
			if (castEnd > 0) {
				String cls = parseQualifiedName();
				expect(")");
				// The cast applies to a unary operand, so (Integer) a + b casts only a.
				return node(Token.CAST, cls).add(parseUnary());
			}
			Token t = parseExpression();
			expect(")");
			return t;
		}
		if (accept("{")) {
			// JDBC-style escapes: {d '...'} gives a Date, {t '...'} a Time, and any other letter a
			// Timestamp; the letter is lower-cased, so D and T work too.
			String kind = expectIdentifier().toLowerCase();
			if (kind() != STRING)
				throw error("date literal expected");
			String text = (String) lexemes.get(ix++)[2];
			expect("}");
			Token t = node(Token.LITERAL, null);
			try {
				t.value = kind.equals("d") ? java.sql.Date.valueOf(text) : kind.equals("t") ? java.sql.Time.valueOf(text)
						: java.sql.Timestamp.valueOf(text);
			} catch (IllegalArgumentException e) {
				throw error("invalid date literal '" + text + "'");
			}
			return t;
		}
		if (kind() != WORD)
			throw error("unexpected '" + text() + "'");
		String word = next();
		String upper = word.toUpperCase();
		// These literals are matched case-insensitively.
		if (upper.equals("TRUE") || upper.equals("FALSE") || upper.equals("NULL")) {
			Token t = node(Token.LITERAL, null);
			t.value = upper.equals("NULL") ? null : Boolean.valueOf(upper);
			return t;
		}
		if (upper.equals("CASE"))
			return parseCase();
		if (upper.equals("EXISTS"))
			return node(Token.EXISTS, null).add(subquery(parsePrimary()));
		// CURRENT_DATE, CURRENT_TIME and CURRENT_TIMESTAMP without parentheses become argumentless
		// functions; followed by "(" they take the general function path below.
		if (upper.startsWith("CURRENT_") && !isSymbol("(")
				&& (upper.equals("CURRENT_DATE") || upper.equals("CURRENT_TIME") || upper.equals("CURRENT_TIMESTAMP")))
			return new Token(Token.FUNC, upper, pos);
		// A word not followed by "(" is an identifier and keeps its original case, while function
		// names are upper-cased.
		if (!accept("("))
			return new Token(Token.IDENT, word, pos);
		Token f = new Token(Token.FUNC, upper, pos);
		if (upper.equals("TREAT")) { // TREAT(path AS Subtype)
			f.add(parseExpression());
			expectWord("AS");
			f.value = parseQualifiedName();
			expect(")");
			return f;
		}
		// Accepted forms are TRIM(s), TRIM(LEADING FROM s), TRIM('x' FROM s) and TRIM(BOTH 'x'
		// FROM s); the spec defaults to BOTH and is stored as the value, with the subject and then
		// the trim character as children.
		if (upper.equals("TRIM")) {
			String spec = "BOTH";
			if (isWord("LEADING") || isWord("TRAILING") || isWord("BOTH"))
				spec = next().toUpperCase();
			Token trimChar = null, subject;
			if (!acceptWord("FROM")) {
				subject = parseExpression();
				if (acceptWord("FROM")) {
					trimChar = subject;
					subject = parseExpression();
				}
			} else
				subject = parseExpression();
			expect(")");
			f.value = spec;
			return f.add(subject).add(trimChar);
		}
		if (acceptWord("DISTINCT"))
			f.flags |= Token.DISTINCT;
		if (!accept(")")) {
			do
				f.add(isSymbol("*") ? node(Token.IDENT, next()) : parseExpression());
			while (accept(","));
			expect(")");
		}
		return f;
	}

	Token parseCase() {
		Token c = node(Token.CASE, null);
		// A CASE that does not start with WHEN is a simple case, and its first child is the
		// subject expression.
		if (!isWord("WHEN"))
			c.add(parseExpression()).flags |= Token.UNIQUE; // a simple case has a subject
		while (acceptWord("WHEN")) {
			Token when = node(Token.WHEN, null).add(parseExpression());
			expectWord("THEN");
			c.add(when.add(parseExpression()));
		}
		if (acceptWord("ELSE"))
			c.add(node(Token.WHEN, "ELSE").add(parseExpression()));
		expectWord("END");
		return c;
	}

	/** Unwraps parentheses around a subquery. */
	Token subquery(Token t) {
		// Accepts only a SELECT_STMT, which parsePrimary returns for a parenthesized SELECT;
		// anything else is a syntax error.
		if (t.type != Token.SELECT_STMT)
			throw error("subquery expected");
		return t;
	}

	/** Returns the index after ')' if a cast "(qualified.Name) operand" starts here, else 0. */
	int castEnd() {
		// A parenthesized dotted name counts as a cast only if an operand follows:
		// "(java.lang.Integer) x" is a cast, but "(a) + b" and "(a) AND b" are grouped
		// expressions, because + does not start an operand and AND is reserved.
		int i = ix;
		if (!isWordAt(i))
			return 0;
		i++;
		while (isSymbolAt(i, ".") && isWordAt(i + 1))
			i += 2;
		if (!isSymbolAt(i, ")"))
			return 0;
		Object[] after = i + 1 < lexemes.size() ? lexemes.get(i + 1) : null;
		if (after == null)
			return 0;
		int k = (Integer) after[0];
		boolean operand = k == NUMBER || k == STRING || k == PARAM || (k == SYMBOL && (after[1].equals("(") || after[1].equals("!")))
				|| (k == WORD && !isReserved((String) after[1]));
		return operand ? i + 1 : 0;
	}

	String parseQualifiedName() {
		StringBuilder sb = new StringBuilder(expectIdentifier());
		// A dot is joined only when a word follows, so in "import a.b.*" the name stops at a.b and
		// leaves .* to the caller.
		while (isSymbol(".") && isWordAt(ix + 1)) {
			ix++;
			sb.append('.').append(next());
		}
		return sb.toString();
	}

	// ---- JDOQL ----

	/** The clauses of a JDOQL single-string query in their order. */
	static final List<String> JDOQL_CLAUSES = Arrays.asList("SELECT", "UNIQUE", "INTO", "FROM", "EXCLUDE", "WHERE", "VARIABLES",
			"PARAMETERS", "IMPORT", "GROUP", "ORDER", "RANGE");
	static final int J_RESULT = 0, J_UNIQUE = 1, J_INTO = 2, J_FROM = 3, J_EXCLUDE = 4, J_WHERE = 5, J_VARIABLES = 6,
			J_PARAMETERS = 7, J_IMPORTS = 8, J_GROUP = 9, J_ORDER = 10, J_RANGE = 11;

	/**
	 * Splits a JDOQL single-string query into the texts of its clauses, by index J_*; UNIQUE and
	 * EXCLUDE SUBCLASSES give their keyword, imports keep theirs.
	 */
	String[] splitJdoql() {
		// parts is indexed by the J_* constants; clause is -1 until SELECT is read, and start is
		// the source offset where the current clause's text begins.
		String[] parts = new String[JDOQL_CLAUSES.size()];
		int clause = -1, start = 0, depth = 0;
		for (ix = 0;; ix++) {
			int k = kind();
			// END maps past every clause index, so the order check passes and the last clause is
			// flushed; keywords count only at parenthesis depth 0, so a subquery's WHERE does not
			// split the outer query.
			int c = k == END ? parts.length : k == WORD && depth == 0 ? JDOQL_CLAUSES.indexOf(text().toUpperCase()) : -1;
			// UNIQUE counts only directly after SELECT, EXCLUDE only before SUBCLASSES, and GROUP
			// and ORDER only before BY; otherwise the word stays clause text.
			if (c == J_UNIQUE && (clause != J_RESULT || position() != start)
					|| c == J_EXCLUDE && !(isWordAt(ix + 1) && ((String) lexemes.get(ix + 1)[1]).equalsIgnoreCase("SUBCLASSES"))
					|| (c == J_GROUP || c == J_ORDER) && !(isWordAt(ix + 1) && ((String) lexemes.get(ix + 1)[1]).equalsIgnoreCase("BY")))
				c = -1;
			if (c < 0) {
				if (k == SYMBOL)
					depth += text().equals("(") ? 1 : text().equals(")") ? -1 : 0;
				continue;
			}
			if (clause < 0 && c != J_RESULT)
				throw error("SELECT expected");
			// Clauses must follow JDOQL_CLAUSES order and only imports may repeat, so a WHERE
			// after ORDER BY is an error.
			if (c < clause || c == clause && c != J_IMPORTS)
				throw error("unexpected '" + text() + "'");
			if (clause >= 0) {
				String body = source.substring(start, position()).trim();
				// UNIQUE ends an empty SELECT text, so the text after UNIQUE becomes the result,
				// and the UNIQUE slot holds just the keyword.
				if (clause == J_UNIQUE) {
					parts[J_RESULT] = body;
					body = "UNIQUE";
				} else if (clause == J_EXCLUDE) {
					if (!body.isEmpty())
						throw syntaxError("unexpected '" + body + "'", start, source);
					body = "EXCLUDE";
				} else if (clause == J_IMPORTS && parts[J_IMPORTS] != null)
					body = parts[J_IMPORTS] + " " + body;
				parts[clause] = body;
			}
			if (k == END)
				return parts;
			clause = c;
			if (c != J_IMPORTS)
				ix += c == J_EXCLUDE || c == J_GROUP || c == J_ORDER ? 1 : 0;
			start = c == J_IMPORTS ? position() : (Integer) lexemes.get(ix + 1)[3];
		}
	}

	/** Checks that the whole text was read. */
	Token end(Token t) {
		if (kind() != END)
			throw error("unexpected '" + text() + "'");
		return t;
	}

	/** A JDOQL result: [DISTINCT] expression [AS alias], ... */
	Token parseResult() {
		Token select = node(Token.SELECT, null);
		if (acceptWord("DISTINCT"))
			select.flags |= Token.DISTINCT;
		// An empty text gives a SELECT node without items.
		if (kind() != END)
			do
				select.add(parseSelectItem());
			while (accept(","));
		return end(select);
	}

	/** A JDOQL grouping (expressions [HAVING condition]), added to a statement. */
	void parseGrouping(Token stmt) {
		Token group = node(Token.GROUP, null);
		do
			group.add(parseExpression());
		while (accept(","));
		stmt.add(group);
		if (acceptWord("HAVING"))
			stmt.add(node(Token.HAVING, null).add(parseExpression()));
		end(stmt);
	}

	/** JDOQL declarations of parameters or variables: Type name, separated by ',' or ';'. */
	List<String[]> parseDeclarations() {
		List<String[]> list = new ArrayList<String[]>();
		while (kind() != END) {
			int pos = position();
			String type = parseQualifiedName();
			// Each declaration is {type, name, source offset as a string}.
			list.add(new String[] { type, expectIdentifier(), String.valueOf(pos) });
			// Declarations end at the first missing separator, and end then rejects any leftover
			// text.
			if (!accept(",") && !accept(";"))
				break;
		}
		end(null);
		return list;
	}

	/** JDOQL imports: import name; import package.*; ... */
	Token parseImports() {
		Token imports = node(Token.IMPORTS, null);
		while (kind() != END) {
			expectWord("import");
			Token name = node(Token.NAME, parseQualifiedName());
			// A remaining ".*" after the name marks a package import, stored as the name with .*
			// appended.
			if (accept(".")) {
				expect("*");
				name = new Token(Token.NAME, name.text + ".*", name.position);
			}
			imports.add(name);
			if (!accept(";"))
				break;
		}
		return end(imports);
	}

	/** A JDOQL range: from, to. */
	Token[] parseJdoRange() {
		// The range is two expressions separated by a comma, with nothing after them.
		Token from = parseExpression();
		expect(",");
		return new Token[] { from, end(parseExpression()) };
	}

	// ---- lexemes ----

	void tokenize() {
		final String s = source;
		int i = 0, n = s.length();
		while (true) {
			while (i < n && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= n)
				break;
			char c = s.charAt(i);
			int start = i;
			// Words follow Java identifier rules, so $ and _ start words, and keywords and $n
			// variables all arrive as words.
			if (Character.isJavaIdentifierStart(c)) {
				while (++i < n && Character.isJavaIdentifierPart(s.charAt(i)))
					;
				add(WORD, s.substring(start, i), null, start);
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				i = readNumber(start);
			} else if (c == '\'' || c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++;; i++) {
					if (i >= n)
						throw syntaxError("unclosed string", start, s);
					char ch = s.charAt(i);
					if (ch == c) {
						// A doubled quote inside a string stands for one quote, so 'it''s' gives
						// it's; either quote character may delimit a string.
						if (i + 1 < n && s.charAt(i + 1) == c) {
							sb.append(c);
							i++;
							continue;
						}
						break;
					}
					sb.append(ch);
				}
				i++;
				add(STRING, s.substring(start, i), sb.toString(), start);
			} else if ((c == ':' || c == '?') && i + 1 < n
					&& (Character.isJavaIdentifierPart(s.charAt(i + 1)))) {
				while (++i < n && Character.isJavaIdentifierPart(s.charAt(i)))
					;
				add(PARAM, s.substring(start, i), null, start);
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				// Two-character operators are tried first so that <= is not read as < and =.
				if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("==")
						|| two.equals("&&") || two.equals("||"))
					i += 2;
				else if ("=<>+-*/%(),.!{}&|;~".indexOf(c) >= 0)
					i++;
				else
					throw syntaxError("unexpected character '" + c + "'", start, s);
				add(SYMBOL, s.substring(start, i), null, start);
			}
		}
		add(END, "", null, n);
	}

	int readNumber(int start) {
		final String s = source;
		int i = start, n = s.length();
		boolean decimal = false;
		// The digit loop stops at a second '.' or at a '.' not followed by a digit, so "1.5.3"
		// ends after 1.5.
		while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
			if (s.charAt(i) == '.') {
				if (decimal || !(i + 1 < n && Character.isDigit(s.charAt(i + 1))))
					break;
				decimal = true;
			}
			i++;
		}
		// An exponent is taken only when digits follow: "1e5" gives Double 100000.0, while in "1e"
		// the e is left to the suffix check and the number is invalid.
		if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			int j = i + 1;
			if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-'))
				j++;
			if (j < n && Character.isDigit(s.charAt(j))) {
				decimal = true;
				i = j;
				while (i < n && Character.isDigit(s.charAt(i)))
					i++;
			}
		}
		String digits = s.substring(start, i);
		String suffix = "";
		int j = i;
		// Every letter after the digits forms the suffix, so "12abc" fails as invalid number
		// 12abc.
		while (j < n && Character.isLetter(s.charAt(j)))
			j++;
		suffix = s.substring(i, j).toUpperCase();
		Object value;
		try {
			switch (suffix) {
			// Suffixes are L Long, F Float, D Double, BD BigDecimal and BI BigInteger, in any
			// case; digits the type cannot parse, as in 1.5L, throw and become a syntax error.
			case "L":
				value = Long.valueOf(digits);
				break;
			case "F":
				value = Float.valueOf(digits);
				break;
			case "D":
				value = Double.valueOf(digits);
				break;
			case "BD":
				value = new BigDecimal(digits);
				break;
			case "BI":
				value = new BigInteger(digits);
				break;
			case "":
				// Without a suffix, a decimal point or exponent gives a Double; a whole number is
				// an Integer when it fits, else a Long, so 7 is Integer, 2147483648 is Long, and a
				// value beyond Long's range throws.
				if (decimal)
					value = Double.valueOf(digits);
				else {
					long v = Long.parseLong(digits);
					value = v == (int) v ? (Object) (int) v : (Object) v;
				}
				break;
			default:
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw syntaxError("invalid number " + s.substring(start, j), start, s);
		}
		add(NUMBER, s.substring(start, j), value, start);
		// Returns the index after the suffix, where tokenize continues.
		return j;
	}

	void add(int kind, String text, Object value, int position) {
		lexemes.add(new Object[] { kind, text, value, position });
	}

	int kind() {
		return (Integer) lexemes.get(ix)[0];
	}

	String text() {
		return (String) lexemes.get(ix)[1];
	}

	int position() {
		return (Integer) lexemes.get(ix)[3];
	}

	String next() {
		return (String) lexemes.get(ix++)[1];
	}

	Token node(int type, String text) {
		return new Token(type, text, position());
	}

	/**
	 * Word tests ignore case, so keywords match in any case.
	 */
	boolean isWord(String word) {
		return kind() == WORD && text().equalsIgnoreCase(word);
	}

	/**
	 * Bounds-checked, so lookahead past the END lexeme answers false.
	 */
	boolean isWordAt(int i) {
		return i < lexemes.size() && (Integer) lexemes.get(i)[0] == WORD;
	}

	boolean isSymbol(String symbol) {
		return kind() == SYMBOL && text().equals(symbol);
	}

	boolean isSymbolAt(int i, String symbol) {
		return i < lexemes.size() && (Integer) lexemes.get(i)[0] == SYMBOL && lexemes.get(i)[1].equals(symbol);
	}

	static boolean isReserved(String word) {
		return RESERVED.contains(" " + word.toUpperCase() + " ");
	}

	boolean acceptWord(String word) {
		if (!isWord(word))
			return false;
		ix++;
		return true;
	}

	boolean accept(String symbol) {
		if (!isSymbol(symbol))
			return false;
		ix++;
		return true;
	}

	void expect(String symbol) {
		if (!accept(symbol))
			throw error("'" + symbol + "' expected");
	}

	void expectWord(String word) {
		if (!acceptWord(word))
			throw error(word + " expected");
	}

	String expectIdentifier() {
		if (kind() != WORD)
			throw error("identifier expected");
		return next();
	}

	UserException error(String message) {
		// The message names the lexeme found, or "the end", and the error points at the current
		// offset.
		String found = kind() == END ? "the end" : "'" + text() + "'";
		return syntaxError(message + " (found " + found + ")", position(), source);
	}

	static UserException syntaxError(String message, int position, String source) {
		UserException e = Messages.QUERY_SYNTAX.create(message, position, source);
		// The offset is also set as a "position" property on the exception.
		e.setProperty("position", position);
		return e;
	}
}
