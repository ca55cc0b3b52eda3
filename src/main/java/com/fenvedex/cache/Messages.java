/*
 * The constants are fixed instances made by the package-private constructor. Creating an exception
 * copies the template into a builder and replaces the placeholders argument by argument. It then
 * hands the constant itself, any cause and any nested throwables to a UserException, so matches
 * can later recognize the constant by identity, also through a UserExceptionCarrier. The int kinds
 * run from 0 to 15 and are stored unchecked.
 */
package com.fenvedex.cache;

/**
 * The message catalogue: each constant formats its text with the arguments of create and makes a
 * {@link UserException}; its kind tells the error handlers which API exception reports it.
 */
public final class Messages {

	// Kinds of messages, which select the API exception
	public static final int USER = 0, ARGUMENT = 1, STATE = 2, NOT_FOUND = 3, LOCK = 4, OPTIMISTIC = 5,
			ROLLBACK = 6, NO_RESULT = 7, NON_UNIQUE = 8, TX_REQUIRED = 9, FATAL = 10, CALLBACK = 11,
			UNSUPPORTED = 12, EXISTS = 13, TIMEOUT = 14, READ_ONLY = 15;

	// Storage
	public static final Messages LOCK_CONFLICT = new Messages(LOCK, "{0} lock conflict on {1} object {2}");
	/**
	 * Placeholders are positional, so the text may use {1} before {0}: create("Order", 42) gives
	 * "Object 42 of Order is locked by another transaction".
	 */
	public static final Messages LOCKED = new Messages(LOCK, "Object {1} of {0} is locked by another transaction");
	public static final Messages STALE_BACKUP = new Messages(FATAL, "Schema session is no longer active (token age {0} ms)");
	public static final Messages WRITE_NOT_ALLOWED = new Messages(FATAL, "Direct writes are not allowed in this database");
	public static final Messages SIZE_LIMIT = new Messages(FATAL, "Database size limit of the unlicensed edition is reached");
	public static final Messages DATABASE_FILE_ERROR = new Messages(FATAL, "Failed to access database file {0}: {1}");
	public static final Messages DATABASE_FILE_IN_USE = new Messages(FATAL, "Database file {0} is in use");
	public static final Messages DATABASE_FILE_MISSING = new Messages(NOT_FOUND, "Database file {0} is not found");
	public static final Messages INVALID_DATABASE_FILE = new Messages(FATAL, "File {0} is not a valid database file");
	public static final Messages DATABASE_CLOSED = new Messages(STATE, "Database {0} is closed");
	public static final Messages KEY_TOO_LONG = new Messages(USER, "Key {0} is longer than {1} bytes");
	// Types and schema
	public static final Messages CLASS_NOT_FOUND = new Messages(USER, "Class {0} is not found");
	public static final Messages AMBIGUOUS_CLASS_NAME = new Messages(USER, "Ambiguous class name {0} ({1}, {2})");
	public static final Messages IMPORT_CONFLICT = new Messages(USER, "Import {0} conflicts with {1}");
	public static final Messages SCHEMA_UPGRADE_DISABLED = new Messages(FATAL, "Schema upgrade of type {0} is disabled");
	public static final Messages FATAL_SCHEMA_ERROR = new Messages(FATAL, "Fatal schema error: {0}");
	public static final Messages SCHEMA_COMMIT_FAILED = new Messages(FATAL, "Failed to commit the schema: {0}");
	/**
	 * With {0}{1} side by side, any separator must come inside the arguments: create("generator ",
	 * "x") yields "Conflicting generator x".
	 */
	public static final Messages GENERATOR_CONFLICT = new Messages(USER, "Conflicting {0}{1}");
	public static final Messages UNRESOLVED_GENERATOR = new Messages(USER, "Undefined {0} used by {1}");
	public static final Messages INSTANTIATION_FAILED = new Messages(USER, "Failed to create an instance of {0}");
	public static final Messages NO_DEFAULT_CONSTRUCTOR = new Messages(USER, "Class {0} has no no-arg constructor");
	public static final Messages ENTITY_LOAD_FAILED = new Messages(USER, "Failed to read {0}");
	public static final Messages NULL_FIELD_VALUE = new Messages(USER, "Field {0} must not be null");
	public static final Messages UNSUPPORTED_TYPE = new Messages(USER, "Type {0} is not supported");
	/**
	 * Its kind is STATE, unlike the USER and ARGUMENT kinds around it in this group, so getKind
	 * reports STATE for it.
	 */
	public static final Messages UNMANAGED_ENTITY = new Messages(STATE, "Attempt to reference a new entity {0} that is not persisted by cascade");
	public static final Messages TYPE_MISMATCH = new Messages(ARGUMENT, "{0} is not {1}");
	public static final Messages MEMBER_NOT_FOUND = new Messages(ARGUMENT, "Field {0} is not found in type {1}");
	public static final Messages QUERY_NOT_FOUND = new Messages(ARGUMENT, "Named query {0} is not found");
	public static final Messages NOT_ENTITY = new Messages(ARGUMENT, "{0} is not an entity class");
	public static final Messages ENTITY_EXISTS = new Messages(EXISTS, "Entity {0} with key {1} already exists");
	public static final Messages DETACHED_ENTITY = new Messages(ARGUMENT, "Entity {0} is detached");
	/**
	 * MergeOperation.merge raises this with the type name when the managed object it would update
	 * has a deleted status.
	 */
	public static final Messages REMOVED_ENTITY = new Messages(ARGUMENT, "Entity {0} is removed");
	public static final Messages CLOSED = new Messages(STATE, "Cannot {0}: the {1} is closed");
	public static final Messages NO_TRANSACTION = new Messages(TX_REQUIRED, "Cannot {0} without an active transaction");
	public static final Messages TRANSACTION_ACTIVE = new Messages(STATE, "Transaction is already active");
	public static final Messages TRANSACTION_INACTIVE = new Messages(STATE, "Transaction is not active");
	public static final Messages ROLLBACK_ONLY = new Messages(ROLLBACK, "Transaction is marked for rollback");
	public static final Messages DATABASE_NOT_FOUND = new Messages(USER, "No database is named by unit {0}");
	/**
	 * ObjectId.obtainPrimaryKey raises this with the type name when the key fields still give no
	 * key after generation.
	 */
	public static final Messages NULL_KEY = new Messages(USER, "Entity {0} has no primary key value");
	public static final Messages STATE_MISMATCH = new Messages(ARGUMENT, "Cannot {0}: the object's state does not allow it");
	/**
	 * The whole text is the argument, so the message is String.valueOf(arg); a null argument gives
	 * "null".
	 */
	public static final Messages UNSUPPORTED_OPERATION = new Messages(UNSUPPORTED, "{0}");
	public static final Messages READ_ONLY_DATABASE = new Messages(READ_ONLY, "Cannot {0} in a read only database");
	public static final Messages FATAL_ERROR = new Messages(FATAL, "Unexpected error: {0}");
	// Managers and transactions
	public static final Messages INVALID_UNWRAP = new Messages(ARGUMENT, "Cannot unwrap {1} to {0}");
	/**
	 * ObjectStore.getType uses this for a user class whose stored type belongs to another class:
	 * create("a.B of another class loader", "this database") reads "Invalid argument a.B of
	 * another class loader for this database".
	 */
	public static final Messages INVALID_ARGUMENT = new Messages(ARGUMENT, "Invalid argument {0} for {1}");
	public static final Messages COMMIT_FAILED = new Messages(ROLLBACK, "Failed to commit transaction: {0}");
	public static final Messages JOIN_RESOURCE_LOCAL = new Messages(STATE, "Cannot join a JTA transaction with a RESOURCE_LOCAL unit");
	public static final Messages NO_TRANSACTION_MANAGER = new Messages(STATE, "No JTA transaction manager is found");
	public static final Messages ENTITY_NOT_FOUND = new Messages(NOT_FOUND, "Entity {0} is not found");
	public static final Messages NOT_MANAGED = new Messages(ARGUMENT, "Cannot {0} of an object that is not managed");
	public static final Messages noManager = new Messages(STATE, "Query has no persistence manager");
	public static final Messages unmodifiable = new Messages(STATE, "Query is unmodifiable");
	public static final Messages OBJECT_ID_FAILED = new Messages(USER, "Cannot build an object id for class {0}");
	public static final Messages ITEM_NOT_FOUND = new Messages(USER, "{0} is not found");
	/**
	 * Only {1} appears, so the first argument is never printed; it still goes through the
	 * Throwable[] check in create, so an array passed first becomes the nested exceptions.
	 */
	public static final Messages MULTI_OPERATION_FAILED = new Messages(USER, "Failed to {1}");
	public static final Messages TRANSACTION_COMPLETING = new Messages(STATE, "Operation is not allowed while the transaction completes");
	public static final Messages CALLBACK_FAILED = new Messages(CALLBACK, "Callback failed on {0}");

	// Queries
	public static final Messages QUERY_SYNTAX = new Messages(ARGUMENT, "Query syntax error: {0} at position {1} in: {2}");
	public static final Messages QUERY_INVALID = new Messages(ARGUMENT, "Invalid query: {0} in: {1}");
	public static final Messages QUERY_STATE = new Messages(STATE, "{0}");
	public static final Messages PARAMETER_NOT_BOUND = new Messages(STATE, "Query parameter {0} is not bound");
	public static final Messages QUERY_NO_RESULT = new Messages(NO_RESULT, "No result for query: {0}");
	public static final Messages QUERY_NON_UNIQUE = new Messages(NON_UNIQUE, "More than one result for query: {0}");
	public static final Messages QUERY_TIMEOUT = new Messages(TIMEOUT, "Query timed out after {0} ms: {1}");
	public static final Messages QUERY_TX_REQUIRED = new Messages(TX_REQUIRED, "An update query needs an active transaction");

	// Versions
	public static final Messages VERSION_CONFLICT = new Messages(OPTIMISTIC, "Optimistic lock failed for object {0} (expected version {1}, found {2})");
	// Persistence context
	public static final Messages ACTIVE_TRANSACTION = new Messages(STATE, "Cannot {0} while a transaction is active");
	/**
	 * There are no placeholders, so arguments leave the text unchanged.
	 */
	public static final Messages NULL_IDENTITY = new Messages(USER, "Object id is null");
	public static final Messages KEY_CHANGED = new Messages(USER, "Primary key of {0} cannot change from {1} to {2}");
	public static final Messages VERSION_CONFLICTS = new Messages(OPTIMISTIC, "Optimistic verification failed: {0}");

	/**
	 * Holds one of the kind constants above; the constructor stores it without checking the range.
	 */
	final int kind;
	/**
	 * A template whose {n} placeholders refer to the n-th argument of create, counted from 0.
	 */
	final String text;

	/**
	 * Only code in this package can make messages; each constant is a distinct instance that
	 * matches compares by identity.
	 */
	Messages(int kind, String text) {
		this.kind = kind;
		this.text = text;
	}

	public int getKind() {
		return kind;
	}

	/**
	 * Formats the text with the arguments; {n} takes argument n. An array of throwables among
	 * the arguments becomes the nested exceptions of the result.
	 */
	public UserException create(Object... args) {
		// Passes a null cause with the same arguments array.
		return create((Throwable) null, args);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public UserException create(Throwable cause, Object... args) {
		// Stays null unless an argument is a Throwable[]; if several are, the last one wins.
		Throwable[] nested = null;
		StringBuilder sb = new StringBuilder(text);
		// Each argument i replaces every occurrence of {i}; a placeholder without an argument
		// stays as written, so create() on KEY_TOO_LONG leaves "Key {0} is longer than {1} bytes".
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			// A Throwable[] argument is recorded as nested and is still substituted into its
			// placeholder through String.valueOf.
			if (a instanceof Throwable[]) {
				nested = (Throwable[]) a;
			}
			String key = "{" + i + "}";
			// Rescans from the start after each replacement until the placeholder no longer
			// occurs.
			for (int ix; (ix = sb.indexOf(key)) >= 0;) {
				sb.replace(ix, ix + key.length(), String.valueOf(a));
			}
		}
		// The constant itself is passed in; matches relies on it through the exception's msg
		// field.
		return new UserException(this, sb.toString(), cause, nested);
	}

	/**
	 * Creates the exception for a failure with its message.
	 */
	public UserException wrap(Throwable cause, String message) {
		// The message fills {0}; with FATAL_ERROR this gives "Unexpected error: " followed by the
		// message.
		return create(cause, message);
	}

	public RuntimeException newException(String arg) {
		// arg fills {0}; the result is a UserException typed as RuntimeException.
		return create(arg);
	}

	public RuntimeException newDetailedException(String arg, String detail) {
		// arg fills {0} and detail fills {1}, as in QUERY_INVALID, where newDetailedException("bad
		// token", q) reads "Invalid query: bad token in: q".
		return create(arg, detail);
	}

	/**
	 * Tells whether an exception, or the exception it carries, was made by this constant.
	 */
	public boolean matches(Throwable e) {
		// Unwraps one carrier level before the test, so an exception that carries a UserException
		// still matches its constant.
		if (e instanceof UserExceptionCarrier) {
			e = ((UserExceptionCarrier) e).getUserException();
		}
		// Compares by identity, so two constants with the same text do not match each other's
		// exceptions.
		return e instanceof UserException && ((UserException) e).msg == this;
	}
}
