/*
 * Compiles a query definition into an executable plan tree of bind, filter, fetch and group nodes.
 * compile() takes one of two paths. For language 1 (JDOQL) it rebuilds the clause strings into a
 * synthetic SELECT token tree; otherwise it parses the text directly. compileStatement then chains
 * plan nodes over the FROM items, while expr turns each token into a QueryUnit, resolving
 * variables, aliases, fields, constants and parameters. The parameters map, elementTypes, the
 * join-name counter and the shared context last for the whole compile, and nested Scope objects
 * carry variables for subqueries and mark correlation. compile must run before getPlan,
 * getTupleElements or getParameters, which read the stored plan.
 */
package com.fenvedex.cache;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fenvedex.spi.OType;

import javax.persistence.Parameter;
import javax.persistence.TupleElement;

/**
 * Compiles a query definition into a {@link QueryPlan}: parses its text, resolves entity names,
 * variables, fields, parameters and constants, and builds the plan steps (extent and join
 * bindings, WHERE filter, fetch, GROUP BY/HAVING through {@link GroupPlan}).
 */
public final class QueryCompiler {

	/**
	 * The language, text, single string and JDO parts are read from here, and its state is written
	 * once the plan is built.
	 */
	final QueryDefinition definition;
	/**
	 * Bound values by name; read only by getParameters to report a type for a parameter whose type
	 * stayed unknown. May be null.
	 */
	final FastHashMap parameterValues;
	/**
	 * May be null, in which case no plan is logged.
	 */
	final Configuration config;
	final ObjectStore store;
	/**
	 * One context is shared by the top-level plan, every subquery plan and every register, and its
	 * text is set to the query text.
	 */
	final QueryContext context = new QueryContext();
	/**
	 * Keyed by the parameter name without its ':' or '?' prefix. Repeated uses of a name share one
	 * PARAM unit, so a type inferred at one use holds for all of them.
	 */
	final LinkedHashMap<String, QueryUnit> parameters = new LinkedHashMap<String, QueryUnit>();
	/** The element type of collection-valued expressions, where known. */
	final IdentityHashMap<QueryUnit, Class> elementTypes = new IdentityHashMap<QueryUnit, Class>();
	/**
	 * Used as the query text in every error message and in the text of each plan.
	 */
	String text;
	QueryPlan plan;
	/**
	 * Counter behind the synthetic names of unaliased joins, giving $join1, $join2 and so on.
	 */
	int generatedNames;
	/** JDOQL: the declared parameters, the resolver of class names through the imports, the range. */
	final HashSet<String> declaredParameters = new HashSet<String>();
	/**
	 * Set only while assembling a JDOQL statement; loadClass consults it for simple class names.
	 */
	TypeNameResolver resolver;
	/**
	 * Two tokens, the lower and upper bound of a JDOQL range; compile turns them into the plan's
	 * range units.
	 */
	Token[] range;
	/**
	 * The class from a JDOQL INTO part, copied onto the plan.
	 */
	Class resultClass;

	/**
	 * Only stores its inputs; nothing is parsed until compile is called.
	 */
	public QueryCompiler(QueryDefinition definition, FastHashMap parameters, Configuration config, ObjectStore store) {
		this.definition = definition;
		this.parameterValues = parameters;
		this.config = config;
		this.store = store;
	}

	/** Parses and compiles the query; its plan, result elements and parameters are then known. */
	public void compile() {
		// A blank or missing text is rejected before parsing; for other languages the text field
		// wins over the single string.
		Token statement;
		if (definition.language == 1)
			statement = jdoqlStatement();
		else {
			text = definition.text != null ? definition.text : definition.singleString;
			if (text == null || text.trim().isEmpty())
				throw Messages.QUERY_INVALID.create("the query has no text", text);
			context.text = text;
			statement = new QueryParser(text).parseStatement();
		}
		// The top-level statement gets no parent scope, so nothing it binds can be reported as
		// correlated.
		plan = compileStatement(statement, null);
		// The bounds are compiled in a parentless, empty scope, so they cannot name query
		// variables; literals and declared parameters still resolve because neither goes through
		// the scope.
		if (range != null) {
			plan.rangeFrom = expr(range[0], new Scope(null));
			plan.rangeTo = expr(range[1], new Scope(null));
		}
		plan.resultClass = resultClass;
		plan.parameters = parameters;
		// Subqueries were already prepared when compiled; this prepares the outer tree once
		// results, grouping and filters are all attached.
		plan.root.prepare(new VariableResolver(context), new MemberBits());
		// State 1 marks a SELECT and state 3 an UPDATE or DELETE.
		definition.state = plan.kind == QueryPlan.SELECT ? 1 : 3;
		Logger logger = config != null ? config.getLogger("query") : null;
		// The plan is logged only when a query logger exists and accepts level 100.
		if (logger != null && logger.isLoggable(100))
			logger.log("Query plan of " + text + ": " + plan.root.toLogNode(true));
	}

	QueryPlan getPlan() {
		return plan;
	}

	/**
	 * UPDATE and DELETE have no results, so they answer null. Each SELECT element gets its visible
	 * alias and the boxed result type, or Object when the type is unknown.
	 */
	public TupleElement[] getTupleElements() {
		if (plan.kind != QueryPlan.SELECT)
			return null;
		TupleElement[] elements = new TupleElement[plan.select.length];
		for (int i = 0; i < elements.length; i++)
			elements[i] = new QueryPlan.Element(alias(plan, i), null, javaType(plan.select[i].type));
		return elements;
	}

	/**
	 * Names starting with "$$" are skipped. A positional parameter reports its name parsed as the
	 * position, so "?2", stored under "2", reports position 2 and no name. A named one reports its
	 * name and no position.
	 */
	public Set<Parameter<?>> getParameters() {
		Set<Parameter<?>> set = new LinkedHashSet<Parameter<?>>();
		for (Map.Entry<String, QueryUnit> e : parameters.entrySet()) {
			String name = e.getKey();
			if (name.startsWith("$$"))
				continue; // a literal of a criteria query
			boolean positional = e.getValue().flag;
			Class type = e.getValue().type;
			Object bound = parameterValues != null ? parameterValues.get(name) : null;
			// When inference left the type null, the class of an already bound value is used, and
			// Object is used otherwise.
			set.add(new QueryPlan.Element(positional ? null : name, positional ? Integer.valueOf(name) : null,
					javaType(type == null && bound != null ? bound.getClass() : type)));
		}
		return set;
	}

	/** The alias of a result, without the names that key criteria selections. */
	static String alias(QueryPlan plan, int i) {
		// Aliases beginning with "$$" are internal keys and are reported as having no alias.
		String alias = plan.aliases[i];
		return alias != null && alias.startsWith("$$") ? null : alias;
	}

	/**
	 * Unknown types report Object, and other classes pass through QueryUnit.box so primitives
	 * report their wrapper class.
	 */
	static Class javaType(Class c) {
		return c == null ? Object.class : QueryUnit.box(c);
	}

	// ---- statements ----

	/** The variables of a (sub)query, with those of the enclosing queries as parent. */
	static final class Scope {
		final Scope parent;
		/**
		 * Keys are lower-cased, so variable lookup and duplicate checks ignore case. Insertion
		 * order is kept, and it becomes the order of plan.registers.
		 */
		final LinkedHashMap<String, Register> variables = new LinkedHashMap<String, Register>();
		/**
		 * Result aliases by lower-cased name. They are entered as SELECT items compile, so a later
		 * item, HAVING or ORDER BY can name an earlier alias.
		 */
		final Map<String, QueryUnit> aliases = new LinkedHashMap<String, QueryUnit>();
		/**
		 * Non-null only while SELECT, HAVING and ORDER BY compile; function() rejects an aggregate
		 * when it is null, which keeps aggregates out of FROM, WHERE, SET and GROUP BY.
		 */
		ObjectArrayList aggregates;
		/**
		 * The register of an unaliased extent, named "this", against which bare field names are
		 * resolved.
		 */
		Register candidate;
		/**
		 * The first extent bound in this scope; it becomes the plan's candidate step.
		 */
		BindPlan firstExtent;
		/** Set when the (sub)query uses what an enclosing query binds: it is correlated. */
		boolean outer;

		/**
		 * A null parent makes this a top-level scope.
		 */
		Scope(Scope parent) {
			this.parent = parent;
		}

		/**
		 * Searches from this scope outward, so an inner variable hides an outer one of the same
		 * name. A hit in an enclosing scope passes through reach and marks the scopes in between
		 * as correlated.
		 */
		Register find(String name) {
			for (Scope s = this; s != null; s = s.parent) {
				Register r = s.variables.get(name.toLowerCase());
				if (r != null)
					return reach(s, r);
			}
			return null;
		}

		/** Returns a binding of an enclosing scope, marking the scopes up to it as correlated. */
		<T> T reach(Scope owner, T found) {
			// For a binding found two levels up, this scope and its parent are marked outer, and
			// the owner scope is not.
			for (Scope m = this; m != owner; m = m.parent)
				m.outer = true;
			return found;
		}
	}

	/**
	 * Builds in a fixed order. The FROM bindings come first, then WHERE, fetches and the register
	 * snapshot; UPDATE statements add their SET items. A SELECT then adds results, HAVING, ORDER
	 * BY, the implicit join filter and grouping, and aggregates are collected only during that
	 * last stretch.
	 */
	QueryPlan compileStatement(Token stmt, Scope parent) {
		QueryPlan plan = new QueryPlan();
		plan.text = text;
		plan.context = context;
		Scope scope = new Scope(parent);
		PlanNode root = null;
		List<Register> fetches = new ArrayList<Register>();
		if (stmt.type == Token.SELECT_STMT) {
			Token from = stmt.getChild(Token.FROM);
			// Each FROM item receives the plan built so far as its input, so later items are
			// layered on top of earlier ones.
			for (Token item = from != null ? from.first : null; item != null; item = item.next)
				root = compileFrom(item, root, scope, fetches);
		} else {
			// UPDATE and DELETE have one target, taken from the statement's first child.
			root = compileFrom(stmt.first, null, scope, fetches);
			plan.kind = stmt.type == Token.UPDATE_STMT ? QueryPlan.UPDATE : QueryPlan.DELETE;
		}
		// A query without FROM binds a synthetic $row variable over a TRUE literal, yielding one
		// row; a SELECT without items is rejected later by its name.
		if (root == null) // no FROM: a single row
			root = new BindPlan(null, declare(scope, "$row", null, stmt), null, literal(Boolean.TRUE), false);
		Token where = stmt.getChild(Token.WHERE);
		if (where != null) {
			// Outside JDOQL, the references navigated by the filter's paths also become not-null
			// conditions, ANDed ahead of the filter itself.
			QueryUnit filter = expr(where.first, scope), joined = definition.language != 1 ? pathJoins(filter, null, scope) : null;
			root = new FilterPlan(root, joined == null ? filter : unit(QueryUnit.AND, null, Boolean.class, joined, filter));
		}
		// Fetches wrap the plan after the WHERE filter.
		if (!fetches.isEmpty())
			root = new FetchPlanOperator(root, fetches.toArray(new Register[0]));
		// Taken before the SELECT items compile; those cannot declare variables, so the snapshot
		// is complete.
		plan.registers = scope.variables.values().toArray(new Register[0]);
		plan.candidateStep = scope.firstExtent;
		// A bare field name is set on the first declared variable, which is the update target. A
		// dotted target compiles its owner expression. memberType rejects a name missing from a
		// known owner class, and the value is the token after the target.
		if (stmt.type == Token.UPDATE_STMT) {
			Token set = stmt.getChild(Token.SET);
			int n = set.count();
			plan.setOwners = new QueryUnit[n];
			plan.setNames = new String[n];
			plan.setValues = new QueryUnit[n];
			int i = 0;
			for (Token assign = set.first; assign != null; assign = assign.next, i++) {
				Token target = assign.first;
				if (target.type == Token.IDENT) {
					plan.setOwners[i] = scope.variables.values().iterator().next();
					plan.setNames[i] = target.text;
				} else if (target.type == Token.DOT) {
					plan.setOwners[i] = expr(target.first, scope);
					plan.setNames[i] = target.text;
				} else
					throw invalid("a field expected", target);
				memberType(plan.setOwners[i].type, plan.setNames[i], target);
				plan.setValues[i] = expr(target.next, scope);
			}
		}
		// UPDATE and DELETE end here, without results, ordering or grouping.
		if (stmt.type != Token.SELECT_STMT) {
			plan.root = root;
			return plan;
		}
		// Results, HAVING and ORDER BY, which may hold aggregates
		scope.aggregates = new ObjectArrayList(4);
		Token select = stmt.getChild(Token.SELECT);
		QueryUnit joined = null;
		if (select != null && select.first != null) {
			int n = select.count();
			plan.select = new QueryUnit[n];
			plan.aliases = new String[n];
			int i = 0;
			for (Token item = select.first; item != null; item = item.next, i++) {
				// NEW items build constructor results; every other item is an ordinary expression.
				plan.select[i] = item.first.type == Token.NEW ? construct(item.first, scope) : expr(item.first, scope);
				plan.aliases[i] = item.alias;
				if (item.alias != null)
					scope.aliases.put(item.alias.toLowerCase(), plan.select[i]);
			}
			plan.distinct = select.has(Token.DISTINCT);
			plan.unique = select.has(Token.UNIQUE);
			// JPQL SELECT paths through entity references add not-null conditions, as inner joins
			// do.
			if (definition.language != 1)
				for (QueryUnit result : plan.select)
					joined = innerJoins(result, joined);
		} else {
			// With no SELECT items the result is the first variable; a $row first variable means
			// there was no FROM.
			if (plan.registers.length == 0 || plan.registers[0].name.equals("$row"))
				throw invalid("a query without SELECT needs a FROM", stmt);
			plan.select = new QueryUnit[] { plan.registers[0] };
			plan.aliases = new String[1];
			plan.unique = select != null && select.has(Token.UNIQUE);
		}
		Token having = stmt.getChild(Token.HAVING);
		// HAVING compiles while aggregates are still collected, so its aggregates join those of
		// the results.
		QueryUnit havingUnit = having != null ? expr(having.first, scope) : null;
		Token order = stmt.getChild(Token.ORDER);
		if (order != null) {
			int n = order.count();
			plan.order = new QueryUnit[n];
			plan.descending = new boolean[n];
			int i = 0;
			for (Token item = order.first; item != null; item = item.next, i++) {
				plan.order[i] = expr(item.first, scope);
				plan.descending[i] = item.has(Token.DESC);
				// An ORDER BY item that resolves to a result alias's unit is left out, because the
				// alias's paths were already handled with the results.
				if (definition.language != 1 && !scope.aliases.containsValue(plan.order[i]))
					joined = pathJoins(plan.order[i], joined, scope);
			}
		}
		// The join filter sits below any grouping, so it removes rows before they are grouped.
		if (joined != null)
			root = new FilterPlan(root, joined);
		ObjectArrayList aggregates = scope.aggregates;
		// Clearing the list first makes GROUP BY keys, compiled next, reject aggregates.
		scope.aggregates = null;
		Token group = stmt.getChild(Token.GROUP);
		// In JDOQL, for example, SELECT count(this) with no GROUP BY gives one unique result.
		if (group == null && !aggregates.isEmpty() && definition.language == 1)
			plan.unique = true; // JDOQL: aggregates without grouping make one result
		// Grouping is added whenever there is a GROUP BY or any aggregate. Without GROUP BY there
		// is no key node and HAVING becomes a filter above the group node, not part of it.
		if (group != null || !aggregates.isEmpty()) {
			SelectNode groupBy = null;
			if (group != null) {
				QueryUnit[] keys = new QueryUnit[group.count()];
				int i = 0;
				for (Token t = group.first; t != null; t = t.next)
					keys[i++] = expr(t, scope);
				// The keys form one TUPLE unit, and the node also carries this scope's registers.
				groupBy = new SelectNode(unit(QueryUnit.TUPLE, null, null, keys), textOf(group), new ValueObject(plan.registers));
			}
			root = new GroupPlan(root, groupBy, groupBy != null && havingUnit != null ? new SelectNode(havingUnit, textOf(having), null)
					: null, aggregates);
			if (groupBy == null && havingUnit != null)
				root = new FilterPlan(root, havingUnit);
		} else if (havingUnit != null)
			root = new FilterPlan(root, havingUnit);
		plan.root = root;
		// A subquery's plan is correlated when any expression in it reached a binding of an
		// enclosing scope.
		plan.correlated = scope.outer;
		return plan;
	}

	/**
	 * A RANGE item is handled in one of three ways. A bare, unaliased name of an outer variable
	 * makes the scope correlated and adds no step. A dotted name whose head is a visible variable
	 * is bound as a path. Anything else binds an entity extent. Any other item binds the path
	 * expression held in its first child.
	 */
	PlanNode compileFrom(Token item, PlanNode root, Scope scope, List<Register> fetches) {
		if (item.type == Token.RANGE) {
			String name = item.text;
			int dot = name.indexOf('.');
			if (dot < 0 && item.alias == null && scope.parent != null && scope.parent.find(name) != null) {
				scope.outer = true;
				return root; // a variable of the enclosing query, correlated
			}
			// For "o.items" with o visible, the path is member(o, "items"), and each further
			// dotted segment adds one more member step.
			if (dot > 0 && scope.find(name.substring(0, dot)) != null) { // a path of an outer variable
				QueryUnit path = scope.find(name.substring(0, dot));
				for (String member : name.substring(dot + 1).split("\\."))
					path = member(path, member, item);
				return bindPath(item, path, root, scope, fetches);
			}
			Class cls = resolveEntity(name, item);
			// An unaliased extent is named "this" and becomes the candidate; a second unaliased
			// extent in the same scope fails as a duplicate variable.
			Register r = declare(scope, item.alias != null ? item.alias : "this", cls, item);
			if (item.alias == null)
				scope.candidate = r;
			BindPlan step = new BindPlan(root, r, cls, null, false);
			// Subtype instances are included unless the item carries EXCLUDE.
			step.subtypes = !item.has(Token.EXCLUDE);
			if (scope.firstExtent == null)
				scope.firstExtent = step;
			return step;
		}
		return bindPath(item, expr(item.first, scope), root, scope, fetches);
	}

	/**
	 * Picks the variable's class in order: a TREAT class, the element type for a collection or
	 * array path, then the path's own type. A collection path marks the register throughSet. A
	 * LEFT flag makes the join outer, and a JOIN's ON condition is its second child.
	 */
	PlanNode bindPath(Token item, QueryUnit path, PlanNode root, Scope scope, List<Register> fetches) {
		Class treat = path.op == QueryUnit.TREAT ? (Class) path.data : null; // JOIN TREAT(path AS Subtype)
		if (treat != null)
			path = path.args[0];
		Class element = elementTypes.get(path);
		boolean collection = element != null || QueryFunctions.isCollection(path.type);
		Class type = treat != null ? treat : collection ? element : path.type;
		// A path over Animal elements whose JDOQL variable is declared as Dog, a subclass, binds
		// Dog and gets an INSTANCEOF Dog test.
		if (treat == null && item.value instanceof Class && type != null && type != item.value && type.isAssignableFrom((Class) item.value))
			type = treat = (Class) item.value; // a JDOQL variable declared with a subclass of the elements
		Register r = declare(scope, item.alias != null ? item.alias : "$join" + (++generatedNames),
				type == null && item.value instanceof Class ? (Class) item.value : type, item);
		r.throughSet = collection;
		if (item.has(Token.FETCH))
			fetches.add(r);
		BindPlan step = new BindPlan(root, r, null, path, item.has(Token.LEFT));
		Token on = item.type == Token.JOIN && item.first != null ? item.first.next : null;
		// A treated join first requires the bound value to be an instance of the treat class; an
		// explicit ON is ANDed after that test.
		step.on = treat != null ? unit(QueryUnit.FUNC, "INSTANCEOF", Boolean.class, r, literal(treat)) : null;
		if (on != null)
			step.on = step.on == null ? expr(on, scope) : unit(QueryUnit.AND, null, Boolean.class, step.on, expr(on, scope));
		return step;
	}

	/**
	 * Duplicates are checked only in this scope and ignore case, so "o" and "O" clash while an
	 * inner scope may reuse an outer name.
	 */
	Register declare(Scope scope, String name, Class type, Token at) {
		String key = name.toLowerCase();
		if (scope.variables.containsKey(key))
			throw invalid("variable " + name + " is defined twice", at);
		Register r = new Register(name, type, context);
		scope.variables.put(key, r);
		return r;
	}

	/** Finds the class of an entity name (its @Entity name, simple class name or full class name). */
	Class resolveEntity(String name, Token at) {
		// Tries in turn: the store's type by name, a dotted name as a class, a registered type's
		// table name, and then its entity name or simple class name. Table names are checked over
		// every type before any entity name is. Exceptions from the store count as no match, and
		// if nothing matches an invalid-query error is thrown.
		OType type = null;
		try {
			type = store.getTypeByName(name);
		} catch (RuntimeException e) {
			// not a known type name; the class name is tried next
		}
		if (type != null && type.getSysType() != null)
			return type.getSysType();
		Class cls = name.indexOf('.') > 0 ? loadClass(name) : null;
		if (cls != null)
			return cls;
		try {
			for (EntityType t : store.getTypes(1))
				if (name.equals(t.getTableName()) && t.getSysType() != null)
					return t.getSysType();
			for (EntityType t : store.getTypes(1))
				if (name.equals(t.getName()) || t.getSysType() != null && name.equals(t.getSysType().getSimpleName()))
					return t.getSysType();
		} catch (RuntimeException e) {
			// no registered types
		}
		throw invalid("unknown entity type " + name, at);
	}

	/**
	 * For a simple name the store cannot load while JDOQL imports are active, the import resolver
	 * decides. An ambiguity is rethrown and other failures give null. Otherwise the name goes
	 * through the store and then two class loaders, and Class.forName is called without
	 * initializing the class.
	 */
	Class loadClass(String name) {
		if (resolver != null && name.indexOf('.') < 0 && store.loadClass(name) == null) {
			try {
				return resolver.resolveClass(name, new Token(Token.NAME, name, 0));
			} catch (UserException e) {
				if (Messages.AMBIGUOUS_CLASS_NAME.matches(e))
					throw e;
				return null;
			}
		}
		Class cls = null;
		try {
			cls = store.loadClass(name);
		} catch (RuntimeException e) {
			// tried through the class loaders below
		}
		for (ClassLoader loader : new ClassLoader[] { Thread.currentThread().getContextClassLoader(), getClass().getClassLoader() }) {
			// The loop stops at the first loader that finds the class or at a null loader.
			if (cls != null || loader == null)
				break;
			try {
				cls = Class.forName(name, false, loader);
			} catch (ClassNotFoundException | LinkageError e) {
				// not found by this loader
			}
		}
		// A simple name found nowhere is retried in java.lang, so "Integer" loads
		// java.lang.Integer.
		if (cls == null && name.indexOf('.') < 0)
			cls = loadClass("java.lang." + name);
		return cls;
	}

	// ---- expressions ----

	QueryUnit unit(int op, Object data, Class type, QueryUnit... args) {
		// A null type means the type is unknown; later steps, such as parameter inference and
		// field checks, then leave their result untyped or unchecked.
		QueryUnit u = new QueryUnit(op, data, args);
		u.type = type;
		return u;
	}

	/**
	 * A null literal has no type.
	 */
	QueryUnit literal(Object value) {
		return unit(QueryUnit.LIT, value, value != null ? value.getClass() : null);
	}

	/**
	 * Units missing text take the token's text. Predicates, meaning every op numbered from CMP
	 * through MEMBER plus Boolean functions, evaluate to false when a value is missing, and
	 * markPaths marks their paths.
	 */
	QueryUnit expr(Token t, Scope scope) {
		QueryUnit u = expr0(t, scope);
		if (u.text == null)
			u.text = textOf(t);
		int op = u.op;
		if (op >= QueryUnit.CMP && op <= QueryUnit.MEMBER || op == QueryUnit.FUNC && u.type == Boolean.class) {
			u.noValueFalse = true;
			markPaths(u, scope);
		}
		return u;
	}

	/**
	 * Marks the paths under a predicate that make it false when they have no value: a failed
	 * TREAT (JPQL) and navigation through null (JDOQL 14.6.2). Aggregates, subqueries and result
	 * aliases keep null.
	 */
	void markPaths(QueryUnit u, Scope scope) {
		// Skipped aggregate and alias units are not searched below. TREAT is marked in every
		// language, and a member access only in JDOQL.
		for (QueryUnit a : u.args) {
			if (a.op == QueryUnit.AGG || scope.aliases.containsValue(a))
				continue;
			if (a.op == QueryUnit.TREAT || a.op == QueryUnit.GET && definition.language == 1)
				a.noValueThrows = true;
			markPaths(a, scope);
		}
	}

	/**
	 * Compiles a token and each sibling that follows it through next, in order.
	 */
	QueryUnit[] exprs(Token first, Scope scope) {
		List<QueryUnit> list = new ArrayList<QueryUnit>();
		for (Token t = first; t != null; t = t.next)
			list.add(expr(t, scope));
		return list.toArray(new QueryUnit[0]);
	}

	/**
	 * Dispatches on the token type; an unhandled type is rejected as unexpected.
	 */
	QueryUnit expr0(Token t, Scope scope) {
		switch (t.type) {
		case Token.LITERAL:
			return literal(t.value);
		case Token.PARAM:
			return parameter(t);
		case Token.IDENT:
			return identifier(t, scope);
		case Token.DOT: {
			// A dotted name whose head is neither a variable nor a candidate field is first tried
			// as a static constant, so "Color.RED" may become an enum literal; otherwise it is a
			// member access.
			String qualified = qualifiedName(t);
			if (qualified != null && scope.find(qualified.substring(0, qualified.indexOf('.'))) == null
					&& !isCandidateField(scope, qualified.substring(0, qualified.indexOf('.')))) {
				Object constant = constant(qualified);
				if (constant != NOT_FOUND)
					return literal(constant);
			}
			return member(expr(t.first, scope), t.text, t);
		}
		case Token.AND:
		case Token.OR:
			return unit(t.type == Token.AND ? QueryUnit.AND : QueryUnit.OR, null, Boolean.class, exprs(t.first, scope));
		case Token.NOT:
			return unit(QueryUnit.NOT, null, Boolean.class, expr(t.first, scope));
		case Token.CMP: {
			QueryUnit[] a = exprs(t.first, scope);
			// An untyped parameter on either side takes the type of the other side.
			inferParameter(a[0], a[1]);
			QueryUnit u = unit(QueryUnit.CMP, t.text, Boolean.class, a);
			// In JDOQL the comparison is flagged to compare nulls as Java does.
			u.flag = definition.language == 1; // JDOQL compares nulls as Java does
			return u;
		}
		case Token.QUANT:
			return unit(QueryUnit.QUANT, t.text, null, subquery(t.first, scope));
		case Token.BETWEEN:
		case Token.LIKE:
		case Token.IN:
		case Token.MEMBER:
		case Token.IS_NULL:
		case Token.IS_EMPTY: {
			// Operands may be subqueries, as in IN (SELECT ...). Each operand after the first is
			// paired with the first for inference, so in "x BETWEEN :lo AND :hi" with x an Integer
			// both parameters become Integer.
			QueryUnit[] a = new QueryUnit[t.count()];
			int i = 0;
			for (Token k = t.first; k != null; k = k.next)
				a[i++] = k.type == Token.SELECT_STMT ? subquery(k, scope) : expr(k, scope);
			for (i = 1; i < a.length; i++)
				inferParameter(a[0], a[i]);
			int op = t.type == Token.BETWEEN ? QueryUnit.BETWEEN : t.type == Token.LIKE ? QueryUnit.LIKE : t.type == Token.IN
					? QueryUnit.IN : t.type == Token.MEMBER ? QueryUnit.MEMBER : t.type == Token.IS_NULL ? QueryUnit.IS_NULL
							: QueryUnit.IS_EMPTY;
			QueryUnit u = unit(op, null, Boolean.class, a);
			// NEGATED covers the negated forms, such as NOT LIKE or IS NOT NULL.
			u.flag = t.has(Token.NEGATED);
			return u;
		}
		case Token.EXISTS:
			return unit(QueryUnit.EXISTS, null, Boolean.class, subquery(t.first, scope));
		case Token.SELECT_STMT:
			return subquery(t, scope);
		case Token.ARITH: {
			QueryUnit[] a = exprs(t.first, scope);
			inferParameter(a[0], a[1]);
			return unit(QueryUnit.ARITH, t.text, numericType(a[0].type, a[1].type), a);
		}
		case Token.NEG: {
			QueryUnit a = expr(t.first, scope);
			// Negation keeps the operand's type.
			return unit(QueryUnit.NEG, null, a.type, a);
		}
		case Token.CAST: {
			Class cls = loadClass(t.text);
			if (cls == null)
				throw invalid("unknown class " + t.text, t);
			QueryUnit u = unit(QueryUnit.CAST, cls, cls, expr(t.first, scope));
			// The cast is flagged in JDOQL.
			u.flag = definition.language == 1;
			return u;
		}
		case Token.CASE: {
			List<QueryUnit> a = new ArrayList<QueryUnit>();
			Class type = null;
			// WHEN children become nested CASE units and other children compile as plain
			// expressions. The result type comes from the last expression of the first WHEN.
			for (Token k = t.first; k != null; k = k.next) {
				if (k.type != Token.WHEN) {
					a.add(expr(k, scope));
					continue;
				}
				QueryUnit[] w = exprs(k.first, scope);
				type = type != null ? type : w[w.length - 1].type;
				a.add(unit(QueryUnit.CASE, null, null, w));
			}
			QueryUnit u = unit(QueryUnit.CASE, null, type, a.toArray(new QueryUnit[0]));
			u.flag = t.has(Token.UNIQUE);
			return u;
		}
		case Token.FUNC:
			return function(t, t.text, exprs(t.first, scope), scope);
		case Token.METHOD: {
			// "Math.abs(x)" and "Math.sqrt(x)" map to ABS and SQRT. A static call is used only
			// when its base is not a variable, a declared parameter or a candidate field, and its
			// arguments start after the target token.
			String target = qualifiedName(t.first);
			if (target != null) { // a static method: Math.abs, Math.sqrt, JDOHelper.getObjectId
				String base = target.split("\\.")[0];
				String name = StringHelper.simpleName(target) + "." + t.text;
				name = name.equals("Math.abs") ? "ABS" : name.equals("Math.sqrt") ? "SQRT" : name;
				if (QueryFunctions.isKnown(name) && scope.find(base) == null
						&& !declaredParameters.contains(base) && !isCandidateField(scope, base))
					return function(t, name, exprs(t.first.next, scope), scope);
			}
			// Otherwise it is an instance method such as s.startsWith("a"). It is named
			// ".startsWith", and its arguments begin with the receiver.
			String name = "." + t.text;
			if (!QueryFunctions.isKnown(name))
				throw invalid("unknown method " + t.text, t);
			return function(t, name, exprs(t.first, scope), scope);
		}
		default:
			throw invalid("unexpected " + t, t);
		}
	}

	/**
	 * COUNT, SUM, AVG, MIN and MAX take one argument and are collected in the scope's aggregate
	 * list. COUNT is typed Long and AVG Double. SUM is typed by the class AggregateNode.sumType
	 * returns for a zero of the boxed argument type. MIN and MAX keep the argument's type.
	 */
	QueryUnit function(Token t, String name, QueryUnit[] a, Scope scope) {
		if (name.equals("COUNT") || name.equals("SUM") || name.equals("AVG") || name.equals("MIN") || name.equals("MAX")) {
			if (scope.aggregates == null)
				throw invalid("an aggregate is not allowed here", t);
			if (a.length != 1)
				throw invalid(name + " takes one argument", t);
			// COUNT(*) counts over a TRUE literal in place of the "*" variable.
			if (a[0].op == QueryUnit.VAR && "*".equals(a[0].data))
				a[0] = literal(Boolean.TRUE);
			AggregateNode agg = new AggregateNode(name, t.has(Token.DISTINCT), a[0]);
			agg.type = name.equals("COUNT") ? Long.class : name.equals("AVG") ? Double.class : name.equals("SUM")
					? (a[0].type == null ? null : AggregateNode.sumType(zero(QueryUnit.box(a[0].type))).getClass()) : a[0].type;
			scope.aggregates.add(agg);
			return agg;
		}
		if (name.equals("TREAT")) {
			// TREAT resolves its class as an entity name; INSTANCEOF below loads it as a plain
			// class.
			Class cls = resolveEntity((String) t.value, t);
			return unit(QueryUnit.TREAT, cls, cls, a[0]);
		}
		if (name.equals("INSTANCEOF")) {
			Class cls = loadClass((String) t.value);
			if (cls == null)
				throw invalid("unknown class " + t.value, t);
			return unit(QueryUnit.FUNC, name, Boolean.class, a[0], literal(cls));
		}
		if (name.equals("TRIM")) {
			// The token's value is prepended as a literal first argument.
			QueryUnit[] b = new QueryUnit[a.length + 1];
			b[0] = literal(t.value);
			System.arraycopy(a, 0, b, 1, a.length);
			a = b;
		}
		if (!QueryFunctions.isKnown(name))
			throw invalid("unknown function " + name, t);
		// INDEX, KEY and ENTRY accept exactly one variable, as in KEY(e); a path or several
		// arguments are rejected.
		if ((name.equals("INDEX") || name.equals("KEY") || name.equals("ENTRY")) && (a.length != 1 || a[0].op != QueryUnit.VAR))
			throw invalid(name + " takes a variable", t);
		if (name.equals("KEY") || name.equals("VALUE") || name.equals("ENTRY") || name.equals("INDEX"))
			return unit(QueryUnit.FUNC, name, QueryFunctions.typeOf(name, a[0].type), a);
		return unit(QueryUnit.FUNC, name, QueryFunctions.typeOf(name, a.length > 0 ? a[0].type : null), a);
	}

	/**
	 * Nested NEW items compile recursively, and the constructor arguments are wrapped in one TUPLE
	 * unit.
	 */
	QueryUnit construct(Token t, Scope scope) {
		Class cls = loadClass(t.text);
		if (cls == null)
			throw invalid("unknown class " + t.text, t);
		List<QueryUnit> a = new ArrayList<QueryUnit>();
		for (Token item = t.first; item != null; item = item.next)
			a.add(item.first.type == Token.NEW ? construct(item.first, scope) : expr(item.first, scope));
		QueryUnit u = unit(QueryUnit.NEW, cls, cls, unit(QueryUnit.TUPLE, null, null, a.toArray(new QueryUnit[0])));
		u.text = textOf(t);
		return u;
	}

	/**
	 * Compiled with the current scope as parent so it can reach outer variables, and prepared at
	 * once. Its type is that of its first result.
	 */
	QueryUnit subquery(Token t, Scope scope) {
		QueryPlan sub = compileStatement(t, scope);
		sub.root.prepare(new VariableResolver(context), new MemberBits());
		QueryUnit u = unit(QueryUnit.SUBQ, sub, sub.select[0].type);
		u.text = "(" + textOf(t) + ")";
		return u;
	}

	QueryUnit parameter(Token t) {
		// The first use of a name creates its unit, recording whether it is positional and giving
		// text like "?1" or ":name". In JDOQL, declared parameters are registered beforehand and
		// so are found here.
		QueryUnit p = parameters.get(t.text);
		if (p == null) {
			parameters.put(t.text, p = unit(QueryUnit.PARAM, null, null));
			p.flag = t.has(Token.POSITIONAL);
			p.text = (p.flag ? "?" : ":") + t.text;
		}
		return p;
	}

	void inferParameter(QueryUnit a, QueryUnit b) {
		// Only an untyped parameter changes, and the first argument is filled first; two untyped
		// parameters stay untyped.
		if (a.op == QueryUnit.PARAM && a.type == null)
			a.type = b.type;
		else if (b.op == QueryUnit.PARAM && b.type == null)
			b.type = a.type;
	}

	QueryUnit identifier(Token t, Scope scope) {
		// Resolves in order: variable, declared parameter, "*", result alias from the innermost
		// scope outward, field of the candidate, and entity type literal. With candidate Person
		// having a field name, "name" becomes this.name.
		String name = t.text;
		Register r = scope.find(name);
		if (r != null)
			return r;
		if (declaredParameters.contains(name))
			return parameters.get(name);
		if (name.equals("*"))
			return unit(QueryUnit.VAR, "*", null);
		for (Scope s = scope; s != null; s = s.parent) {
			QueryUnit alias = s.aliases.get(name.toLowerCase());
			if (alias != null)
				return scope.reach(s, alias);
		}
		if (isCandidateField(scope, name))
			return member(candidate(scope), name, t);
		try {
			return literal(resolveEntity(name, t)); // an entity type literal
		} catch (UserException e) {
			throw invalid("unknown identifier " + name, t);
		}
	}

	static Register candidate(Scope scope) {
		// Takes the nearest scope that has a candidate; one found in an enclosing scope marks the
		// scopes in between as correlated.
		for (Scope s = scope; s != null; s = s.parent)
			if (s.candidate != null)
				return scope.reach(s, s.candidate);
		return null;
	}

	/**
	 * Also false when there is no candidate or its class is unknown.
	 */
	static boolean isCandidateField(Scope scope, String name) {
		Register c = candidate(scope);
		return c != null && c.type != null && QueryUnit.findField(c.type, name) != null;
	}

	/** Accesses a member of an object, checking it where the object's class is known. */
	QueryUnit member(QueryUnit owner, String name, Token at) {
		// The type comes from the field when the owner class is known. The element type comes from
		// the last generic argument, so List<Item> gives Item and Map<K,V> gives V. That argument
		// is recorded only when it is a concrete class and the field is a collection; arrays use
		// their component type.
		QueryUnit u = unit(QueryUnit.GET, name, null, owner);
		Field f = memberType(owner.type, name, at);
		if (f != null) {
			u.type = f.getType();
			Type g = f.getGenericType();
			if (g instanceof ParameterizedType) {
				Type[] args = ((ParameterizedType) g).getActualTypeArguments();
				Type e = args[args.length - 1];
				if (e instanceof Class && QueryFunctions.isCollection(u.type))
					elementTypes.put(u, (Class) e);
			} else if (u.type.isArray())
				elementTypes.put(u, u.type.getComponentType());
		}
		return u;
	}

	Field memberType(Class owner, String name, Token at) {
		// Unknown, Object and collection owners are not checked and yield null, which leaves the
		// access untyped. A known class that lacks the field is an error.
		if (owner == null || owner == Object.class || QueryFunctions.isCollection(owner))
			return null;
		Field f = QueryUnit.findField(owner, name);
		if (f == null)
			throw invalid("field " + name + " is not found in " + owner.getName(), at);
		return f;
	}

	/**
	 * A distinct sentinel, because null is itself a valid constant value.
	 */
	static final Object NOT_FOUND = new Object();

	/** Resolves a qualified enum constant or static field, or answers NOT_FOUND. */
	Object constant(String qualified) {
		// Splits at the last dot, so "a.b.Color.RED" looks up RED in class a.b.Color. Enum
		// constants match by name first, then public static fields via getField; instance fields
		// answer NOT_FOUND.
		int dot = qualified.lastIndexOf('.');
		Class cls = loadClass(qualified.substring(0, dot));
		if (cls == null)
			return NOT_FOUND;
		String name = qualified.substring(dot + 1);
		if (cls.isEnum())
			for (Object c : cls.getEnumConstants())
				if (((Enum) c).name().equals(name))
					return c;
		try {
			Field f = cls.getField(name);
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
				return f.get(null);
		} catch (ReflectiveOperationException e) {
			// not a constant
		}
		return NOT_FOUND;
	}

	/**
	 * Builds "a.b.c" from a chain of DOT tokens ending in an identifier; any other token in the
	 * chain gives null.
	 */
	static String qualifiedName(Token t) {
		if (t.type == Token.IDENT)
			return t.text;
		if (t.type != Token.DOT)
			return null;
		String base = qualifiedName(t.first);
		return base == null ? null : base + "." + t.text;
	}

	/**
	 * Returns null when either side is unknown or non-numeric, and String when either side is a
	 * String. Otherwise it returns the class of what QueryUnit.arithmetic yields for '+' on zeros
	 * of the two boxed classes.
	 */
	static Class numericType(Class a, Class b) {
		if (a == null || b == null)
			return null;
		a = QueryUnit.box(a);
		b = QueryUnit.box(b);
		if (a == String.class || b == String.class)
			return String.class;
		if (!Number.class.isAssignableFrom(a) || !Number.class.isAssignableFrom(b))
			return null;
		Object r = QueryUnit.arithmetic('+', zero(a), zero(b));
		return r != null ? r.getClass() : null;
	}

	/**
	 * Long, Double, Float, BigDecimal and BigInteger get their own zero; every other class, such
	 * as Short or Byte, gets an Integer 0.
	 */
	static Number zero(Class c) {
		return c == Long.class ? (Number) 0L : c == Double.class ? (Number) 0.0 : c == Float.class ? (Number) 0f
				: c == java.math.BigDecimal.class ? java.math.BigDecimal.ZERO : c == java.math.BigInteger.class
						? java.math.BigInteger.ZERO : (Number) 0;
	}

	/** The text of a parsed part, for explanations and messages. */
	String textOf(Token t) {
		return t.toString();
	}

	/**
	 * Returns the exception for the caller to throw, with the token's position attached when there
	 * is a token.
	 */
	UserException invalid(String message, Token at) {
		UserException e = Messages.QUERY_INVALID.create(message, text);
		if (at != null)
			at.withPosition(e);
		return e;
	}

	/** JPQL: a path through a single-valued association in SELECT is an inner join (non-null). */
	QueryUnit innerJoins(QueryUnit u, QueryUnit joined) {
		// Constructor results are searched argument by argument. For a path, each GET step from
		// the outermost inward whose type is a registered entity class adds a negated IS NULL
		// test. For o.customer.address with both entities, that gives two ANDed not-null tests.
		if (u.op == QueryUnit.NEW) {
			for (QueryUnit arg : u.args[0].args)
				joined = innerJoins(arg, joined);
			return joined;
		}
		for (QueryUnit p = u; p.op == QueryUnit.GET; p = p.args[0]) {
			OType type = p.type != null && TypeUtil.isUserClassName(p.type.getName()) ? store.getType(p.type) : null;
			if (type instanceof BaseType && ((BaseType) type).isEntity()) {
				QueryUnit notNull = unit(QueryUnit.IS_NULL, null, Boolean.class, p);
				notNull.flag = true;
				joined = joined == null ? notNull : unit(QueryUnit.AND, null, Boolean.class, joined, notNull);
			}
		}
		return joined;
	}

	/**
	 * JPQL: the references that the paths of an expression navigate through are inner joins (not
	 * null); aggregates, subqueries and result aliases are left out.
	 */
	QueryUnit pathJoins(QueryUnit u, QueryUnit joined, Scope scope) {
		// For a GET only its owner chain is checked. o.customer.name requires customer to be
		// non-null, while a path ending at o.customer adds nothing here; innerJoins on SELECT
		// results covers that last step.
		if (u.op == QueryUnit.AGG || u.op == QueryUnit.SUBQ || u.op == QueryUnit.QUANT || u.op == QueryUnit.EXISTS
				|| scope.aliases.containsValue(u))
			return joined;
		if (u.op == QueryUnit.GET)
			return u.args[0].op == QueryUnit.GET ? innerJoins(u.args[0], joined) : joined;
		for (QueryUnit a : u.args)
			joined = pathJoins(a, joined, scope);
		return joined;
	}

	// ---- JDOQL ----

	/**
	 * Assembles a JDOQL query (its single string, overridden by the parts set on the query) into
	 * a SELECT statement over the candidate class. Variables bound by contains(...) become joins,
	 * other variables range over their extents; unless the results, grouping or ordering use
	 * them, the variables are bound in an EXISTS test, so each candidate is found once.
	 */
	Token jdoqlStatement() {
		// Parts set on the query win over the clauses split from the single string; with no
		// string, every clause is null.
		QueryData d = definition.jdoData != null ? definition.jdoData : new QueryData();
		String single = definition.singleString != null ? definition.singleString : definition.text;
		String[] s = single != null && !single.trim().isEmpty() ? new QueryParser(single).splitJdoql()
				: new String[QueryParser.JDOQL_CLAUSES.size()];
		String candidate = part(d.candidateType, s[QueryParser.J_FROM]), result = part(d.result, s[QueryParser.J_RESULT]);
		String filter = part(d.filter, s[QueryParser.J_WHERE]), variables = part(d.variables, s[QueryParser.J_VARIABLES]);
		String params = part(d.parameters, s[QueryParser.J_PARAMETERS]), imports = part(d.imports, s[QueryParser.J_IMPORTS]);
		String grouping = part(d.grouping, s[QueryParser.J_GROUP]), ordering = part(d.ordering, s[QueryParser.J_ORDER]);
		String rangeText = part(d.range, s[QueryParser.J_RANGE]), into = part(d.resultClass, s[QueryParser.J_INTO]);
		// An explicitly set candidate type uses the query's subtype setting; otherwise subtypes
		// are included unless the string has an EXCLUDE clause.
		boolean subtypes = d.candidateType != null ? d.includeSubtypes : s[QueryParser.J_EXCLUDE] == null;
		// Without a single string, the text is assembled from the parts so messages and logs have
		// something to show.
		text = single != null && !single.trim().isEmpty() ? single : "SELECT " + (result != null ? result + " " : "") + "FROM "
				+ candidate + (filter != null ? " WHERE " + filter : "") + (variables != null ? " VARIABLES " + variables : "")
				+ (params != null ? " PARAMETERS " + params : "") + (grouping != null ? " GROUP BY " + grouping : "")
				+ (ordering != null ? " ORDER BY " + ordering : "") + (rangeText != null ? " RANGE " + rangeText : "");
		context.text = text;
		if (candidate == null)
			throw invalid("the candidate class is not set", null);
		Token importList = imports != null ? new QueryParser(imports).parseImports() : null;
		// The root token holds the import list, and the resolver is built from it.
		Token root = new Token(0, null, 0).add(importList != null && importList.first != null ? importList : null);
		resolver = new TypeNameResolver(store);
		resolver.collectImports(root);
		Class cls = resolveType(candidate, root);
		// Adding the candidate's package and rebuilding the resolver lets classes beside the
		// candidate be named without imports.
		if (cls.getPackage() != null) { // the package of the candidate class is imported too
			Token name = new Token(Token.NAME, null, 0).add(new Token(Token.IDENT, cls.getPackage().getName(), 0));
			root.add(new Token(Token.PACKAGE, null, 0).add(name));
			resolver = new TypeNameResolver(store);
			resolver.collectImports(root);
		}
		if (into != null)
			resultClass = resolveType(into, root);
		if (params != null)
			for (String[] decl : new QueryParser(params).parseDeclarations()) {
				// Declared parameters are registered up front with their boxed types, so
				// identifier() and parameter() return these units; a duplicate name is rejected.
				QueryUnit p = unit(QueryUnit.PARAM, null, QueryUnit.box(resolveType(decl[0], root)));
				p.text = decl[1];
				if (parameters.put(decl[1], p) != null)
					throw invalid("parameter " + decl[1] + " is declared twice", null);
				declaredParameters.add(decl[1]);
			}
		LinkedHashMap<String, Class> declared = new LinkedHashMap<String, Class>();
		if (variables != null)
			for (String[] decl : new QueryParser(variables).parseDeclarations())
				declared.put(decl[1], resolveType(decl[0], root));
		// The top level conditions of the filter; contains(variable) among them binds the variable
		List<Token> conditions = new ArrayList<Token>();
		if (filter != null) {
			QueryParser parser = new QueryParser(filter);
			// Nested top-level ANDs are flattened into the list, while OR conditions stay whole.
			conditions(parser.end(parser.parseExpression()), conditions);
		}
		List<Token> bindings = new ArrayList<Token>();
		HashSet<String> names = new HashSet<String>(declared.keySet());
		for (Iterator<Token> it = conditions.iterator(); it.hasNext();) {
			Token c = it.next();
			// Only contains with one argument, such as "items.contains(v)", can bind; the receiver
			// is the first child and v the second.
			Token arg = c.type == Token.METHOD && c.text.equals("contains") && c.count() == 2 ? c.first.next : null;
			// A name bound by an earlier contains is skipped, and that later contains stays in the
			// filter as a test.
			if (arg == null || arg.type != Token.IDENT || names.contains(arg.text) && !declared.containsKey(arg.text))
				continue; // not a variable, or one bound already
			// An undeclared argument that is a parameter, "this" or a candidate field is left as a
			// test. Any other undeclared identifier becomes an implicit variable with no declared
			// class.
			if (!declared.containsKey(arg.text) && (declaredParameters.contains(arg.text) || arg.text.equals("this")
					|| QueryUnit.findField(cls, arg.text) != null))
				continue;
			Token join = new Token(Token.JOIN, null, c.position);
			join.alias = arg.text;
			// The join takes the declared class, or null for an implicit variable, and the
			// receiver path, detached so the argument is dropped from it. The contains condition
			// is removed from the filter.
			join.value = declared.remove(arg.text);
			bindings.add(join.add(detach(c.first)));
			names.add(arg.text);
			it.remove();
		}
		int k = 0;
		// Declared variables no contains bound are inserted at the front, so extents precede
		// joins. With "Order o; Item i" and "o.items.contains(i)", o ranges over Order and i joins
		// o.items.
		for (Map.Entry<String, Class> v : declared.entrySet()) { // variables not bound by contains range over their extent
			Token extent = new Token(Token.RANGE, v.getValue().getName(), 0);
			extent.alias = v.getKey();
			bindings.add(k++, extent);
		}
		Token where = null;
		// The remaining conditions are rebuilt as a left-nested AND chain.
		for (Token c : conditions)
			where = where == null ? detach(c) : new Token(Token.AND, null, c.position).add(where).add(detach(c));
		Token stmt = new Token(Token.SELECT_STMT, null, 0);
		Token select = result != null ? new QueryParser(result).parseResult() : new Token(Token.SELECT, null, 0);
		if (d.unique || s[QueryParser.J_UNIQUE] != null)
			select.flags |= Token.UNIQUE;
		// The candidate range has no alias, so compileFrom names it "this".
		Token from = new Token(Token.FROM, null, 0).add(new Token(Token.RANGE, cls.getName(), 0));
		if (!subtypes)
			from.first.flags |= Token.EXCLUDE;
		stmt.add(select).add(from);
		if (grouping != null)
			new QueryParser(grouping).parseGrouping(stmt);
		if (ordering != null) {
			QueryParser parser = new QueryParser(ordering);
			stmt.add(parser.end(parser.parseOrder()));
		}
		if (rangeText != null)
			range = new QueryParser(rangeText).parseJdoRange();
		// The bindings go straight into FROM when there are none, or when results, grouping,
		// HAVING or ordering name a bound variable. Otherwise they move into an EXISTS subquery
		// that also holds the remaining filter, which leaves the candidate as the only outer
		// binding.
		if (bindings.isEmpty() || uses(select, names) || uses(stmt.getChild(Token.GROUP), names)
				|| uses(stmt.getChild(Token.HAVING), names) || uses(stmt.getChild(Token.ORDER), names)) {
			for (Token b : bindings)
				from.add(b);
		} else {
			Token exists = new Token(Token.SELECT_STMT, null, 0).add(new Token(Token.FROM, null, 0));
			for (Token b : bindings)
				exists.first.add(b);
			where = new Token(Token.EXISTS, null, 0).add(where != null ? exists.add(new Token(Token.WHERE, null, 0).add(where)) : exists);
		}
		if (where != null)
			stmt.add(new Token(Token.WHERE, null, 0).add(where));
		return stmt;
	}

	/**
	 * A value set on the query wins over the string's clause; blank values count as absent.
	 */
	static String part(String set, String inText) {
		String v = set != null ? set : inText;
		return v == null || v.trim().isEmpty() ? null : v;
	}

	/** Resolves a class name of a JDOQL query (through its imports, or as an entity name). */
	Class resolveType(String name, Token at) {
		// Falls back to entity names when no class loads.
		Class cls = loadClass(name);
		return cls != null ? cls : resolveEntity(name, at);
	}

	/**
	 * For "a AND (b AND c)" the list receives a, b and c.
	 */
	static void conditions(Token t, List<Token> list) {
		if (t.type != Token.AND) {
			list.add(t);
			return;
		}
		for (Token c = t.first, next; c != null; c = next) {
			next = c.next;
			conditions(c, list);
		}
	}

	/**
	 * Tokens link their siblings through next; clearing it makes the token stand alone before it
	 * is added under another parent.
	 */
	static Token detach(Token t) {
		t.next = null;
		return t;
	}

	/** Tells whether an expression refers to one of the names (as a variable). */
	static boolean uses(Token t, java.util.Set<String> names) {
		// Searches the whole subtree for an identifier token with one of the names; a null tree
		// uses none.
		if (t == null)
			return false;
		if (t.type == Token.IDENT && names.contains(t.text))
			return true;
		for (Token c = t.first; c != null; c = c.next)
			if (uses(c, names))
				return true;
		return false;
	}
}
