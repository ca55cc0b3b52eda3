package com.fenvedex.jpa;

import com.fenvedex.cache.DateValue;
import com.fenvedex.cache.DatabaseContext;
import com.fenvedex.cache.ErrorHandler;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.LockModeMapper;
import com.fenvedex.cache.Logger;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.QueryCompiler;
import com.fenvedex.cache.QueryDefinition;
import com.fenvedex.cache.QueryBase;
import com.fenvedex.cache.QueryPlan;
import com.fenvedex.cache.TimeUtil;
import com.fenvedex.cache.UpdateResult;
import com.fenvedex.cache.UserException;
import com.fenvedex.jpa.criteria.Expressions;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Parameter;
import javax.persistence.TemporalType;
import javax.persistence.TupleElement;
import javax.persistence.TypedQuery;

/**
 * A JPA-specific implementation of the TypedQuery interface, based
 * on the QueryBase generic parent class. 
 */
public class JpaQuery<X> extends QueryBase implements TypedQuery<X> {

    /**
     * Filled lazily by compile(); null means the query has not been compiled yet.
     */
    Set<Parameter<?>> parameters;
    TupleElement[] tupleElements;
    
    protected JpaQuery() {
    	super();
    }

    protected JpaQuery(QueryDefinition definition) {
    	super(definition);
    }

    protected JpaQuery(String jpql, DatabaseContext databaseContext,
            Class resultType) {
        super(jpql, databaseContext, resultType);
    }

    /**
     * Optionally configures the flush mode.
     */
	public final TypedQuery<X> setFlushMode(final FlushModeType commitFlush) {
        // Only COMMIT is stored as true; AUTO or null both read back as AUTO.
        this.commitFlush = commitFlush == FlushModeType.COMMIT;
		return this;
	}
	
	/**
	 * Returns the flush mode for the query.
	 */
	public final FlushModeType getFlushMode() {
		return commitFlush ? FlushModeType.COMMIT : FlushModeType.AUTO;
	}

	/**
	 * Optionally configures the lock mode.
	 */
	public final TypedQuery<X> setLockMode(LockModeType lockMode) {
		// The lock mode is kept as a code, so getLockMode() returns whatever LockModeMapper maps
		// that code back to.
		definition.lockMode = LockModeMapper.fromJpa(lockMode);
		return this;
	}

	/**
	 * Returns the lock mode for the query.
	 */
	public final LockModeType getLockMode() {
		return LockModeMapper.toJpa(definition.lockMode);
	}

	/**
	 * Configures the index of the first result to fetch.
	 */
	public final TypedQuery<X> setFirstResult(int startPosition) {
		// The value is stored as given and only clamped when read; marking the definition dirty
		// makes the paging change take effect.
		this.firstResultValue = startPosition;
        this.definition.dirty = true;
		return this;
	}


	/**
	 * Returns the first result index for the query.
	 */
	public final int getFirstResult() {
		// Values at or below zero read back as 0, e.g. setFirstResult(-3) then getFirstResult()
		// returns 0.
		int first = (int)this.firstResultValue;
		return first <= 0 ? 0 : first;
	}
	
	/**
	 * Configures the maximum results to return.
	 */
	public final TypedQuery<X> setMaxResults(int maxResult) {
		this.maxResultsValue = maxResult;
		this.definition.dirty = true;
        // Unlike setFirstResult, this recompiles the definition right away.
        this.compileDefinition();
        return this;
	}

	/**
	 * Returns the maximum number of results for the query.
	 */
	public final int getMaxResults() {
		// Returned unclamped, so a negative value set earlier comes back as is.
		return (int)this.maxResultsValue;
	}
	
	public final Set<String> supportedHintNames() {
        // A new set on every call, so callers may modify it freely.
        return new HashSet<String>(Arrays.asList(new String[] {
        		"javax.persistence.query.timeout", "javax.persistence.lock.timeout", "objectdb.query-language", "objectdb.result-fetch"} ));
	}
	
	/**
	 * Sets a vendor-specific hint that is identified by a given hint name and
	 * value.
	 */
	public final TypedQuery<X> setHint(String hintName, Object value) {
		// A null hint name or value is rejected before applyHint runs.
		ErrorHandler.assertNotNull(hintName);
		ErrorHandler.assertNotNull(value);
        try {
			applyHint(hintName, value);
			return this;
        } catch (final RuntimeException e) {
            // Runtime failures are passed through onObjectDBError, and its result is what gets
            // thrown.
            throw database.onObjectDBError(e);
        }        
	}

    /**
     * Returns JPA-specified hints and ObjectDB-specific hints for the query.
     */
    public final Map<String, Object> getHints() {
    	final Map<String, Object> ret = new HashMap(11, 0.5F);
    	
    	ret.put("objectdb.jpql.update", definition.getJpqlUpdate());
    	ret.put("objectdb.jpql.delete", definition.getJpqlDelete());
    	ret.put("javax.persistence.query.timeout", definition.timeout);
    	// Cast so the hint value is a Long.
    	ret.put("javax.persistence.lock.timeout", (long)definition.lockTimeout);
    	ret.put("objectdb.result-fetch", definition.lazyFetch ? "lazy" : "eager");
    	// Language code 2 maps to JPQL, 1 to JDOQL, and any other code to ODBQL.
    	ret.put("objectdb.query-language", 
    			definition.language == 2 ? "JPQL" : 
    				definition.language == 1 ? "JDOQL" : "ODBQL");
       	
    	if (explanation != null) {
    		ret.put("objectdb.query.explanation", explanation);
    	}
    	
    	// Also provides the tuple elements of the query:
    	compile();
    	if (tupleElements != null) {
    		ret.put("objectdb.tuple-elements", tupleElements);
    	}
    	
    	return ret;
    }

    // Unwraps this query into a custom class.
	@SuppressWarnings("unchecked")
    public final <T> T unwrap(Class<T> cls) {
        try {
            ErrorHandler.assertNotNull(cls);
            // No conversion is done; unwrapping only succeeds for a type this object already is.
            if (!cls.isInstance(this)) {
                throw Messages.INVALID_UNWRAP.create(cls.getName(), "Query");
            }
            return (T)this;
        } catch (final RuntimeException e) {
            throw database.onObjectDBError(e);
        }
    }

    /**
     * Binds a parameter to a given name and value.
     */
    public final TypedQuery<X> setParameter(String name, Object value) {
    	ErrorHandler.assertNotNull(name);
        bindParameter(name, value);
        return this;
    }

    /**
     * Binds a parameter to a given name and Date value.
     */
	public final TypedQuery<X> setParameter(String name, Date value,
			TemporalType temporalType) {
        // The date is trimmed by adjustTemporal before binding, so the stored value is already
        // DATE or TIME only.
        return setParameter(name, adjustTemporal(value, temporalType));
	}

	/**
	 * Binds a parameter to a given name and Calendar value.
	 */
	public final TypedQuery<X> setParameter(String name, Calendar value,
			TemporalType temporalType) {
        // A null Calendar fails here with NullPointerException.
        return setParameter(name, value.getTime(), temporalType);
	}

    /**
     * Binds a parameter to a given index and value.
     */
	public final TypedQuery<X> setParameter(int position, Object value) {
		// Positions are stored under decimal string keys, so setParameter(2, v) and
		// setParameter("2", v) fill the same slot.
		bindParameter(String.valueOf(position), value);
		return this;
	}

	/**
	 * Binds a parameter to a given index and Date value.
	 */
	public final TypedQuery<X> setParameter(int position, Date value,
			TemporalType temporalType) {
		return setParameter(position, adjustTemporal(value, temporalType));
	}

	/**
	 * Binds a parameter to a given index and Calendar value.
	 */
	public final TypedQuery<X> setParameter(int position, Calendar value,
			TemporalType temporalType) {
		return setParameter(position, value.getTime(), temporalType);
	}

    /**
     * Binds a parameter to a given Parameter object and value.
     */
	public final <T> TypedQuery<X> setParameter(Parameter<T> parameter, T value) {
        ErrorHandler.assertNotNull(parameter);
        // The name wins over the position; if both are null nothing is bound and the call still
        // returns normally.
        if (parameter.getName() != null) {
            setParameter(parameter.getName(), value);
        } else if (parameter.getPosition() != null) {
            setParameter(parameter.getPosition(), value);
        }
		return this;
	}

	/**
	 * Binds a parameter to a given Parameter object and Calendar value.
	 */
	public final TypedQuery<X> setParameter(
			Parameter<Calendar> parameter, Calendar value,
			TemporalType temporalType) {
		// As with a name or a position, the Calendar's date is bound with the temporal type.
		return setParameter((Parameter) parameter, value.getTime(), temporalType);
	}

    /**
     * Binds a parameter to a given Parameter object and Date value.
     */
	public final TypedQuery<X> setParameter(Parameter<Date> parameter, Date value,
			TemporalType temporalType) {
		// The date is trimmed by adjustTemporal before binding, as with a name or a position.
		return setParameter(parameter, adjustTemporal(value, temporalType));
	}

	/**
	 * DATE keeps only the date part and TIME only the time part, both after conversion to local
	 * millis. TIMESTAMP or null returns the same Date instance. A null date with DATE or TIME
	 * throws NullPointerException.
	 */
	static Date adjustTemporal(Date date, TemporalType temporalType) {
        if (temporalType == TemporalType.DATE) {
            return new Date(DateValue.toDateOnly(TimeUtil.toLocalMillis(date.getTime())));
        } else if (temporalType == TemporalType.TIME) {
            return new Date(DateValue.toTimeOnly(TimeUtil.toLocalMillis(date.getTime())));
        }

        return date;
	}

	public final void bindParameter(String name, Object value) {
		// Calendars are turned into Dates so every temporal value is stored in one form.
		if (value instanceof Calendar) {
            // Internally handling Dates only.
			value = ((Calendar) value).getTime();
		}

		// The map is created on the first bind; binding the same name again replaces the old
		// value.
		if (parameterValues == null) {
        	parameterValues = new FastHashMap(7, 1F);
		}
		parameterValues.put(name, value);
	}

    /**
     * Returns the parameter value bound to the string parameter name.
     */
    public final Object getParameterValue(final String parameterName) {
        ErrorHandler.assertNotNull(parameterName);
        // An unbound name and a name bound to null both return null; use isBound to tell them
        // apart.
        return parameterValues == null ? null : parameterValues.get(parameterName);
    }

    /**
     * Returns the parameter value bound to the position parameter.
     */
    public final Object getParameterValue(final int position) {
        return getParameterValue(String.valueOf(position));
    }

    /**
     * Returns the parameter value corresponding to the specified parameter.
     */
    @SuppressWarnings("unchecked")
    public final  <T> T getParameterValue(final Parameter<T> parameter) {
        ErrorHandler.assertNotNull(parameter);
        if (parameter.getName() != null) {
            return (T)getParameterValue(parameter.getName());
        } else {
            // A parameter with neither name nor position throws NullPointerException here.
            return (T)getParameterValue(parameter.getPosition().intValue());
        }
    }

    /**
     * Indicates whether the parameter has been bound.
     */
    public final boolean isBound(final Parameter<?> parameter) {
        ErrorHandler.assertNotNull(parameter);
        if (parameterValues == null) {
            // No parameter is bound.
            return false;
        }
        if (parameter.getName() != null) {
            return parameterValues.containsKey(parameter.getName());
        } else {
            // toString gives the same key that String.valueOf produced when the position was
            // bound.
            return parameterValues.containsKey(parameter.getPosition().toString());
        }
    }

    /**
     * Returns the Parameter object corresponding to the specified parameter name.
     */
	public final Parameter<?> getParameter(final String name) {
        // A null name throws inside the loop and is swallowed, then rejected by assertNotNull in
        // the fallback.
        try {
            for (Parameter<?> parameter : getParameters()) {
                if (name.equals(parameter.getName())) {
                    return parameter;
                }
            }
        } catch (Throwable t) {
            // Parameter information is not available.
        }

        // Return Object parameter when type information is not available.
		return getParameter(name, Object.class);
	}

    /**
     * Returns the Parameter object corresponding to the specified parameter name and type.
     */
	public final <T> Parameter<T> getParameter(final String name, final Class<T> type) {
        ErrorHandler.assertNotNull(name);
        return new Expressions.ParameterExpressionImpl<>(type, name);
	}

    /**
     * Returns the Parameter object corresponding to the specified position parameter.
     */
	public final Parameter<?> getParameter(final int position) {
        try {
            for (Parameter<?> parameter : getParameters()) {
                Integer index = parameter.getPosition();
                if (index != null && position == index) {
                    return parameter;
                }
            }
        } catch (Throwable t) {
            // Parameter information is not available.
        }

		return getParameter(position, Object.class);
    }

    /**
     * Returns the Parameter object corresponding to the specified position parameter and type.
     */
	@SuppressWarnings("unchecked")
	public final <T> Parameter<T> getParameter(final int position, final Class<T> type) {
        return new Expressions.ParameterExpressionImpl<>(type, position);
	}

    /**
     * Returns parameters of the query.
     */
	public final Set<Parameter<?>> getParameters() {
        compile();
        return parameters;
	}

	void compile() {
        // Compilation runs only while a result is missing; once both are set, later binds do not
        // trigger recompilation here.
        if (tupleElements == null || parameters == null) {
			try {
				definition.state = 0;
				// Compiles with the values bound at that moment, so the outcome can depend on what
				// was set before the first call.
				QueryCompiler cp = new QueryCompiler(definition, parameterValues, database.getConfig(), database.getSchema());
				cp.compile();
				tupleElements = cp.getTupleElements();
				parameters = cp.getParameters();
			} catch (final UserException e) {
	            throw database.onObjectDBError(e);
	        }
        }
	}

    /**
     * Returns the result list.
     */
    @SuppressWarnings("unchecked")
    public final List<X> getResultList() {
        try {
            // Serializes execution with other work synchronized on the same database object.
            synchronized (database) {
                Object result = cachedResult();
                // cachedResult() returns this when nothing is cached. A cached List is returned as
                // is, and a single cached value is wrapped in an immutable singleton list.
                if (result != this) {
                    return result instanceof List ? (List)result : Collections.singletonList((X)result);
                }

                // Create query plan:
                final QueryPlan plan = buildPlan(Boolean.FALSE);
                
                // Execute the query:
                return (List<X>)executor.execute(this, plan, parameterValues, commitFlush, resultType, 3);
            }
        } catch (final RuntimeException e) {
            // Only unexpected failures are logged, together with the query text and its
            // parameters; user errors are not.
            if (!(e instanceof UserException)) {
                logExecutionError();
            }
            throw database.onObjectDBError(e);
        }
    }

    /**
     * Returns a single result.
     */
    @SuppressWarnings("unchecked")
    public final X getSingleResult() {
        try {
        	synchronized (database) {
                Object result = cachedResult();
                if (result != this) {
                    return (X)result;
                }

                // Create query plan:
                final QueryPlan plan = buildPlan(Boolean.TRUE);

                // Execute the query:
        		return (X)executor.execute(this, plan, parameterValues, commitFlush, resultType, 3);
        	}
        } catch (final RuntimeException e) {
            if (!(e instanceof UserException)) {
                logExecutionError();
            }
            throw database.onObjectDBError(e);
        }
    }

    /**
     * Executes an update or delete query.
     */
	public final int executeUpdate() {
		try {
			synchronized (database) {
		        database.logOperation("run update query");

		        // Set before the plan is built so that buildPlan sees the updated state.
		        definition.state = 3;

		        // Create query plan:
				final QueryPlan plan = buildPlan(Boolean.FALSE);
				final UpdateResult updateResult = (UpdateResult) executor.execute(this, plan, parameterValues, commitFlush, resultType, 1);
	            // The update result is applied before its count is returned.
	            applyUpdate(updateResult);
	            return updateResult.getStats().getCount();
			}
		} catch (final RuntimeException e) {
            if (!(e instanceof UserException)) {
                logExecutionError();
            }
            throw database.onObjectDBError(e);
        }
	}

	void logExecutionError() {
        final Logger l = database.getConfig().getLogger("query");
        // The message is built only when the logger accepts level 500.
        if (l.isLoggable(500)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Error during query execution: ").append(definition.text);
            // Prints "null" when no parameter was ever bound.
            sb.append('(').append(parameterValues).append(')');
            l.log(sb.toString());
        }
	}
}
