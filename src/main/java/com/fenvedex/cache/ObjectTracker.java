package com.fenvedex.cache;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * The <code>ObjectTracker</code> class is the abstract base class of
 * the object trackers.
 */
public abstract class ObjectTracker extends Tracker 
		implements Serializable {

	/**
	 * Disables lazy loading of one-to-one inverse fields.
	 */
	public static final boolean noLazyInverse =
		Boolean.getBoolean("objectdb.temp.no-lazy-o2o-inverse");

	/**
	 * Extracts the contents of a collection.
	 * 
	 * @param value the collection to fill
	 * @param cat the collection type
	 * @param cuts the data passed to the type
	 */
	@Override
	public void extractCollection(Collection value, OType cat, Object cuts) {
		((CollectionType) cat).extract(value, cuts, this);
	}	
	
	/**
	 * Extracts the contents for a given map.
	 * 
	 * @param map the map to fill
	 * @param type the type of <i>map</i>
	 * @param cuts the data passed to the type
	 */
	@Override
	public void extractMap(Map map, OType type, Object cuts) {
		((MapType) type).extract(map, cuts, this);
	}
	
	/**
	 * Lazy loading the inverse relationships.
	 * 
	 * @param fieldIx the field index
	 */
	protected final void lazyLoadInverse(int fieldIx) {
		// The property is read once at class load. A negative field index returns without loading.
		if (noLazyInverse || fieldIx < 0) {
			return;
		}
		final EntityType et;
		// Embedded trackers look fields up through their owner entity type.
		if (this instanceof EmbeddedTracker) {
			et = ((EmbeddedTracker) this).getOwnerType();
		} else {
			et = (EntityType) getType();
		}
		// The lookup and the inverse query run while holding the object store lock.
		synchronized(et.getObjectStore()) {			
			if (fieldIx >= 0) {
				FieldMapping fmd = et.getFieldSet().getField(fieldIx);
				if (fmd.getMemberDef().isLazyInverse()) {
					loadInverse(fmd);
				}
			} else {				
				FieldMapping[] fmds = et.getFieldSet().getUpdateLogic().getMappings();
				for (FieldMapping fmd : fmds) {
					loadInverse(fmd);
				}
			}
		}		
	}
	
	/**
	 * Loads an inverse reference value for a given <i>inverse<i> relationship
	 * field.
	 * 
	 * @param fmd the inverse relationship field
	 */
	void loadInverse(FieldMapping fmd) {
		Object obj = getObject();
		// The field is set only when it reports that it needs an inverse. The query is given a
		// reference to this tracker's entity.
		if (fmd.needsInverse(obj)) {			
			fmd.setValue(obj,
				fmd.queryInverse(newEntityRef(), (QueryExecutor) getQueryRunner()));				
		}	
	}

	/**
	 * Notifies the state that the object is going to be flushed to
	 * its datastore.
	 */
	public void onFlush() {		
	}
}
