/*
 * Builds and runs JDOQL queries on top of the JPA query base, keeping every query part in the
 * shared definition and its lazily created QueryData. Each setter takes the query's own lock,
 * mostly checks modifiability, stores the value and calls invalidate(). Compiling, executing and
 * deleting lock on the manager instead, build a plan and hand it to the executor. Results that are
 * ResultList objects are held through weak references so that close and closeAll can reach them.
 * Runtime failures from public methods are rethrown through onObjectDBError, and serialization
 * writes only the encoded definition.
 */
package com.fenvedex.jdo;

import com.fenvedex.cache.ByteReader;
import com.fenvedex.cache.ByteWriter;
import com.fenvedex.cache.ChangeGroup;
import com.fenvedex.cache.Configuration;
import com.fenvedex.cache.HashMapTable;
import com.fenvedex.cache.JdoExceptionBuilder;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.ObjectArrayList;
import com.fenvedex.cache.ObjectRef;
import com.fenvedex.cache.DatabaseContext;
import com.fenvedex.cache.QueryCursor;
import com.fenvedex.cache.QueryData;
import com.fenvedex.cache.QueryDefinition;
import com.fenvedex.cache.QueryPlan;
import com.fenvedex.cache.ResultList;
import com.fenvedex.cache.SetValueRef;
import com.fenvedex.cache.Settings;
import com.fenvedex.cache.UserException;
import com.fenvedex.cache.Value;
import com.fenvedex.jpa.JpaQuery;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * JDOQL based Query.
 */
public final class JdoQuery<X> extends JpaQuery<X> implements Query, Serializable, Cloneable {

    static final long serialVersionUID = -3659616972176097010L;
    
	/**
	 * Weak references to the ResultList results handed out by execute0. The list is created on the
	 * first such result with capacity 4, and collected entries are pruned on each execute and in
	 * close.
	 */
	ObjectArrayList m_resultListList;

	public JdoQuery() {
		// The kind is read from Settings.fastMode once, at construction, so a later change to that
		// setting leaves existing queries as they were.
		definition.kind = Settings.fastMode ? 1 : 3;
		definition.language = 1;
	}
	
	/** Binds the query to its persistence manager, with a fetch plan of its own. */
	void bindManager(PMImpl pm) {
		bind(pm);
		// The new fetch plan is created with this query as its argument, which is the owner that
		// getFetchPlan checks before reusing it.
		fetchPlan = pm.newFetchPlan(this);
	}

	JdoQuery newQuery() {
		// The new query is given this query's definition object itself.
		return new JdoQuery(definition);
	}

    // Used from newQuery()
	JdoQuery(QueryDefinition definition) {
	    super(definition);
	}
	public JdoQuery(String src, DatabaseContext manager, Class rt) {
        super(src, manager, rt);
    }
	
	@Override
	public PersistenceManager getPersistenceManager() {
	    // This cast fails with ClassCastException if the bound manager is not a
	    // PersistenceManager.
	    return (PersistenceManager)manager;
	}
	
	@Override
	public FetchPlan getFetchPlan() {
	    // the fetch plan is replaced if it belongs to another query
	    if (fetchPlan.getOwner() != this)
	        fetchPlan = manager.newFetchPlan(this); 
        return fetchPlan;
    }
	
	@Override
	public void setUnmodifiable() {
	    // getJdoData() creates the QueryData if needed, so this works on a fresh query; afterwards
	    // assertModifiable rejects the setters that call it.
	    getJdoData().unmodifiable = true;
	}
	@Override
	public boolean isUnmodifiable() {
	    return getJdoData().unmodifiable;
	}
	
	@Override
	public final void setIgnoreCache(boolean e) {
	    // execute0 passes this flag to the executor, but delete0 always passes false.
	    ignoreCache = e;
	}
	@Override
	public final boolean getIgnoreCache() {
	    return ignoreCache;
	}	

    /*-------------------------- JDOQL Criteria --------------------------*/    
    
	public void setSingleString(String query) { 
	    // Each setter in this section follows this shape: a null string becomes "" through
	    // getSafeString, the change is made under the query's lock, and any RuntimeException is
	    // wrapped by onObjectDBError.
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        definition.singleString = getSafeString(query);
    	        invalidate();	        
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	
	
	@Override
	public void setClass(Class cls) { 
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        // A class given here always includes subtypes; a null class fails at getName() and
    	        // is wrapped like other runtime errors.
    	        setCandidateType(cls.getName());
    	        setIncludeSubtypes(true);
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	
	@Override
	public void setCandidates(Extent pcs) { 
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        setCandidateType(pcs.getCandidateClass().getName());
    	        // Unlike setClass, subtype inclusion follows the extent's own hasSubclasses()
    	        // setting.
    	        setIncludeSubtypes(pcs.hasSubclasses());
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void setCandidates(Collection pcs) { 
	    try {
    	    synchronized (this) {
    	        // toArray() copies the collection at call time, so later changes to the collection
    	        // are not seen. This setter neither checks modifiability nor calls invalidate().
    	        candidates = pcs.toArray();
    	        definition.candidatesSet = true;
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	/**
	 * Neither helper checks modifiability, and both call invalidate(), so setClass and
	 * setCandidates(Extent) invalidate twice.
	 */
	void setCandidateType(String type) {
	    getJdoData().candidateType = type;
	    invalidate();
	}
	void setIncludeSubtypes(boolean include) {
	    getJdoData().includeSubtypes = include;
	    invalidate();
    }

	@Override
	public void setResult(String query) { 
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().result = getSafeString(query);
    	        invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void setResultClass(Class cls) {
	    try {
    	    synchronized (this) {
    	    	if (cls == null) {
    	    		// A null class is stored as "" rather than null, and this setter does not call
    	    		// assertModifiable.
    	    		getJdoData().resultClass = "";
    	    	} else {
    	    		getJdoData().resultClass = cls.getName();    	        
    	    	}
                invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	
	@Override
	public void setUnique(boolean unique) {
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().unique = unique;
    	        invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void setFilter(String query) { 
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().filter = getSafeString(query);
                invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void declareVariables(String decl) {
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().variables = getSafeString(decl);
                invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void declareParameters(String decl) {
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().parameters = getSafeString(decl);
                invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void declareImports(String decl) {
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().imports = getSafeString(decl);
                invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void setGrouping(String query) { 
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().grouping = getSafeString(query);
    	        invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void setOrdering(String query) { 
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().ordering = getSafeString(query);
    	        invalidate();
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	
	@Override
	public void setRange(String query) {
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        getJdoData().range = getSafeString(query);
                // A range string clears the numeric bounds to -1 and Long.MAX_VALUE, so only the
                // string range applies.
                rangeFirst = -1;
                rangeLast = Long.MAX_VALUE;
                invalidate();
                // rangeChanged is set after invalidate(), the same order used in the numeric
                // overload.
                definition.rangeChanged = true;
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	@Override
	public void setRange(long fromIncl, long toExcl) {
	    try {
    	    synchronized (this) {
    	        // The string range is cleared so that only the numeric bounds apply.
    	        getJdoData().range = null;
    	        rangeFirst = fromIncl;
    	        // rangeLast holds a count, not an end index: setRange(10, 25) stores rangeFirst 10
    	        // and rangeLast 15.
    	        rangeLast = toExcl - fromIncl;
                invalidate();
                definition.rangeChanged = true;
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	
	@Override
	public void addExtension(String key, Object value) {
	    try {
    	    synchronized (this) {
    	        assertModifiable();
    	        putExtension(key, value);
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	
	@Override
	public void setExtensions(Map extensions) {
	    try {
    	    synchronized (this) {
                // Unlike addExtension, this path does not call assertModifiable.
                putExtensions(extensions);
    	    }
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
	
	@Override
	public void addSubquery(Query query, String s, String s2) {
	    // All four addSubquery overloads throw the exception built by manager.unsupported.
	    throw manager.unsupported("Subqueries are not supported yet");
	}	
	@Override
	public void addSubquery(Query query, String s, String s2, String s3) {
	    throw manager.unsupported("Subqueries are not supported yet");
	}	
	@Override
	public void addSubquery(Query query, String s, String s2, String... objects) {
	    throw manager.unsupported("Subqueries are not supported yet");
	}	
	@Override
	public void addSubquery(Query query, String s, String s2, Map map) {
	    throw manager.unsupported("Subqueries are not supported yet");
	}	

	/**
	 * Only the definition is written, as an int length followed by its encoded bytes; this class's
	 * other fields, such as the tracked result lists, are not.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
	    try {
            ByteWriter writer = new ByteWriter();
            definition.write(writer);    	
            byte[] bytes = writer.toByteArray();
            out.writeInt(bytes.length);
            out.write(bytes);
	    } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
	}
    private void readObject(ObjectInputStream in) throws IOException {
        try {
            // The length prefix written by writeObject sizes the buffer, and readFully blocks
            // until it is filled or throws EOFException.
            byte[] bytes = new byte[in.readInt()]; 
            in.readFully(bytes);        
            setDefinition(QueryDefinition.read(new ByteReader(bytes)));
        } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
    }        
    
    
    @Override
    public void compile() {
        try {
            // Compiling needs a bound manager. The manager lock orders it with execute0 and
            // delete0, and the compiled flag means only the first call compiles the definition.
            if (manager == null) throw Messages.noManager.create();
            synchronized (manager) {
                if (!compiled) {
                    executor.compileDefinition(definition);
                    compiled = true;
                }
            }
        } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
    }

	@Override
	public Object execute() {
		// The execute overloads only pack their arguments: no parameters become null, and
		// positional values become an Object array.
		return execute0(null);
	}
	@Override
	public Object execute(Object obj1) {
		return execute0(new Object[] { obj1 });
	}
	@Override
	public Object execute(Object obj1, Object obj2) {
		return execute0(new Object[] { obj1, obj2 });
	}
	@Override
	public Object execute(Object obj1, Object obj2, Object obj3) {
		return execute0(new Object[] { obj1, obj2, obj3 });
	}
	@Override
	public Object executeWithArray(Object... objects) {
		return execute0(objects);
	}
	@Override
	public Object executeWithMap(Map map) {
		// A null map runs with no parameters; otherwise the entries are copied into a
		// HashMapTable.
		return (map == null) ? execute0(null) : execute0(newHashMap(map));
	}
	
    Object execute0(Object params0) {
        try {
            if (manager == null) throw Messages.noManager.create();
            Object o;
            synchronized (manager) {
                // cachedResult() returns this query itself when there is no cached result; any
                // other value is the answer and is returned without running the query.
                o = cachedResult();
                // If cachedResult() returns anything other than this query, that value is the
                // answer and the executor is not called.
                if (o != this)
                    return o;
                // The operation is 1 here and 2 in delete0; resetState and buildPlan then run for
                // this operation.
                definition.operation = 1;
                resetState(true);
                QueryPlan plan = buildPlan(getJdoData().unique);
                o = executor.execute(this, plan, params0, ignoreCache, fetchPlan, 3);
                // Only ResultList results are tracked; single values and other result types are
                // not, so close has no effect on them.
                if (o instanceof ResultList) {
                    if (m_resultListList != null) {
                        // drop references to results that were already garbage collected
                        for (int i = m_resultListList.size(); i-- > 0; ) {
                            if (((Reference)m_resultListList.get(i)).get() == null) {
                                m_resultListList.remove(i);
                            }
                        }
                    } else {
                        m_resultListList = new ObjectArrayList(4);
                    }
                    m_resultListList.add(new WeakReference(o));
                }
            }
            return o;
        } catch (RuntimeException e) {
            // A UserException matching ENTITY_NOT_FOUND is turned into a null result instead of an
            // exception.
            if ((e instanceof UserException) && Messages.ENTITY_NOT_FOUND.matches((UserException)e))
                return null;
            throw onObjectDBError(e);
        }
    }
	
	
    @Override
    public long deletePersistentAll() {
        return delete0(null);
    }

    @Override
    public long deletePersistentAll(Object... objects) {
        return delete0(objects);
    }
	
	@Override
	public long deletePersistentAll(Map map) {
        return delete0(newHashMap(map));
	}
	
    long delete0(Object params0) {
        try {
            // There is no explicit manager check here; a null manager makes the synchronized
            // statement throw NullPointerException, which is then wrapped by onObjectDBError.
            synchronized (manager) {
                definition.operation = 2;
                resetState(true);
                QueryPlan plan = buildPlan(getJdoData().unique);
                // The cache is never ignored when deleting, whatever setIgnoreCache was given.
                QueryCursor cursor = (QueryCursor)executor.execute(this, plan, params0, false, fetchPlan, 1);
                try {
                    ObjectRef ref;
                    // A single-result cursor deletes one object and reports 1.
                    if (cursor.isSingle()) {
                        ref = (ObjectRef)cursor.getSingle(); 
                        Object o = manager.getObject(ref);
                        manager.flush();
                        manager.deleteObject(o);
                        return 1;
                    } else {
                        // The change group's entries can be SetValueRef wrappers, so they are
                        // unwrapped to the ObjectRef before being resolved.
                        ChangeGroup cc = cursor.getChanges();
                        int len = cc.size();
                        Object[] objs = new Object[len];
                        for (int i = 0; i < len; i++) {
                            Value val = cc.get(i);
                            if (val instanceof SetValueRef)
                                val = ((SetValueRef)val).getRef();
                            ref = (ObjectRef)val;
                            objs[i] = manager.getObject(ref);
                        }
                        // Every object is resolved first, then one flush runs, and only then are
                        // the objects deleted; the returned count is the number of entries in the
                        // change group.
                        manager.flush();
                        for (int i = 0; i < len; i++) {
                            manager.deleteObject(objs[i]);
                        }
                        return len;
                    } 
                } finally {
                    // The cursor is closed on every path, including a failed lookup or delete.
                    cursor.close();
                }
            }
        } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
    }
	
	@Override
	public void close(Object queryResult) {
        if (m_resultListList != null) {
	        for (int i = m_resultListList.size(); i-- > 0; ) { // collects dead refs
	            Object obj = ((Reference)m_resultListList.get(i)).get();
	            if (obj == null) {
                    m_resultListList.remove(i);
                } else if (obj == queryResult) {
	                ((ResultList)obj).close();	                
	                m_resultListList.remove(i);
	                return;
                }	            
	        }
        }
	}
	@Override
	public void closeAll() {
        // Every live result is closed, and the whole list is then cleared, dead references
        // included.
        if (m_resultListList != null) {
	        for (int i = m_resultListList.size(); i-- > 0; ) { // closes all ALIVE query handles
                Object obj = ((Reference)m_resultListList.get(i)).get();
	            if (obj != null) 
                    ((ResultList)obj).close();
	        }
            m_resultListList.clear();
        }
	}
	
	
	public HashMapTable newHashMap(Map map) {
	    // The table is sized at twice the map size plus one with a 0.5 load factor; a 3-entry map
	    // gives capacity 7. A null map throws NullPointerException here.
	    HashMapTable res = new HashMapTable(map.size()*2+1, (float)0.5);
        for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
            res.put(entry.getKey(), entry.getValue());
        }
        return res;
	}
	
    protected String getSafeString(String query) {
        return query == null ? "" : query;
    }
	
    /**
     * The QueryData is created on first access, so callers never see null.
     */
    QueryData getJdoData() {
        if (definition.jdoData == null)
            definition.jdoData = new QueryData();
        return definition.jdoData;
    }
    
    /**
     * Only the setters that call this are blocked once setUnmodifiable has run.
     */
    protected void assertModifiable() {
        if (getJdoData().unmodifiable)
            throw Messages.unmodifiable.create();
    }
    /**
     * The method always throws; callers write "throw onObjectDBError(e)" so the compiler sees
     * their path end. With no manager it uses Configuration.get(null).
     */
    RuntimeException onObjectDBError(RuntimeException e) {
        Configuration config = manager != null ? manager.getConfig() : Configuration.get(null);
        throw new JdoExceptionBuilder(config).wrap(e);
    }
    
    
   /**
    * Returns the JDOQL single string of this query.
    *
    * @return the query single string.
    */
    @Override
    public final String toString() {
        // Only setSingleString sets this value, so filters, results and other parts set through
        // the other setters are not part of it.
        return definition.singleString;
    }    
    
}
