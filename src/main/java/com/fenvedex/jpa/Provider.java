package com.fenvedex.jpa;

import com.fenvedex.JEnhancerAgent;
import com.fenvedex.cache.EntityLookup;
import com.fenvedex.cache.FieldMapping;
import com.fenvedex.cache.LoadStatus;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.ObjectId;
import com.fenvedex.cache.PersistenceExceptions;
import com.fenvedex.cache.PersistenceHelper;
import com.fenvedex.cache.PersistenceUnitRegistry;
import com.fenvedex.cache.UserException;
import com.fenvedex.cache.EntityType;
import com.fenvedex.cache._PersistenceException;
import com.fenvedex.spi.TrackableSysType;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.spi.LoadState;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;

/**
 * ObjectDB implementation of the JPA persistence provider and provider util.
 */
public class Provider implements PersistenceProvider, ProviderUtil {

    /**
     * Returns an EntityManagerFactory for a standard JSE environment.
     */
    public final EMF createEntityManagerFactory(
            final String persistenceUnitName, final Map properties) {
        try {
            // Determine the classloader in use:
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
                classLoader = this.getClass().getClassLoader();
            }

            // Specify the persistence unit info per the specified persistence unit name:
            final PersistenceUnitInfo info = PersistenceUnitRegistry.instance.lookup(classLoader, persistenceUnitName);

            // Returning null lets the JPA bootstrap try other providers for a unit this one cannot
            // find.
            if (info == null) {
	            return null;
	        }

            final Map pmap = mergeProperties(info, properties);

            // Verifies that this is the persistence provider specified for this unit.
            Object rawProviderName = pmap.get("javax.persistence.provider");
            String providerName;
            // A provider given in the properties overrides the unit's; a value that is not a
            // String is ignored.
            if (rawProviderName instanceof String) {
                providerName = (String)rawProviderName;
            } else {
                providerName = info.getPersistenceProviderClassName();
            }
            // Accepts "objectdb" in any case or this class's name. A null name means no provider
            // was specified, and it is accepted.
            if (providerName != null && !"objectdb".equalsIgnoreCase(providerName)
                && !this.getClass().getName().equals(providerName)) {
            	// The provider is not ObjectDB.
                return null;
            }

            // Create an EntityManagerFactory:
            return createFactory(info, pmap);
        } catch (final UserException e) {
            // User errors are wrapped in a persistence exception; other runtime exceptions
            // propagate unchanged.
            throw _PersistenceException.create(true, e);
        }
    }

    /**
     * Creates an EntityManagerFactory for a given PersistenceUnitInfo object.
     */
    public final EMF createContainerEntityManagerFactory(
            final PersistenceUnitInfo info, final Map map) {
        try {
            // Registers the enhancer agent as a class transformer, if possible.
            try {
                // Failure to register the transformer is ignored, and the factory is still
                // created.
                info.addTransformer(JEnhancerAgent.THIS);
            } catch (final Throwable t) {
                // ignore
            }

            return createFactory(info, mergeProperties(info, map));
        } catch (final UserException e) {
            throw _PersistenceException.create(true, e);
        }
    }

    /**
     * Creates an internal EMF instance.
     */
    EMF createFactory(
            final PersistenceUnitInfo info, final Map pmap) {
        final EMF emf = new EMF(); 
        emf.configure(info, pmap);
        return emf;
    }

    // Merges map into info properties (map has higher precedence).
    static Map mergeProperties(
            final PersistenceUnitInfo info, final Map map) {
        // With no overrides, the unit's properties are used as returned.
        if (map == null) {
            return info.getProperties();
        }

        // Copies the unit's properties so they are not changed. Map entries win, e.g. a unit value
        // of "a" and a map value of "b" for one key give "b".
        HashMap allMap = new HashMap(info.getProperties());
        allMap.putAll(map);
        return allMap;
    }

    /**
     * Returns JPA specified ProviderUtil.
     */
    public final ProviderUtil getProviderUtil() {
        return this;
    }

    /**
     * Returns the LoadState for a given persistent entity and its persistent attributes.
     */
    public final LoadState isLoaded(Object obj) {
        try {
            return loadState(obj);
        } catch (final RuntimeException e) {
            throw PersistenceExceptions.wrap(e);
        }
    }

    /**
     * Returns the LoadState for a given persistent entity and its persistent attributes.
     */
    public static LoadState loadState(Object obj) {
        if (obj instanceof TrackableSysType) {
            // A trackable value counts as LOADED when it holds no content, and as UNKNOWN
            // otherwise.
            return (((TrackableSysType)obj).__odbGetContent() == null) ?
                    LoadState.LOADED : LoadState.UNKNOWN;
        }
        LoadStatus lstatus = PersistenceHelper.getStatus(obj);
        // A hollow object is NOT_LOADED; a status that is neither hollow nor loaded gives UNKNOWN.
        if (lstatus.isHollow()) {
            return LoadState.NOT_LOADED;
        } else if (lstatus.isLoaded()) {
            return LoadState.LOADED;
        }

        return LoadState.UNKNOWN;
    }

    /**
     * Returns the LoadState for a given persistent entity and a specific persistent attribute.
     */
    public final LoadState isLoadedWithoutReference(Object obj, String fieldName) {
        // Always UNKNOWN, so the answer comes from isLoadedWithReference.
        return LoadState.UNKNOWN;
    }

    /**
     * Returns the LoadState for a given persistent entity and a specific persistent attribute.
     */
    public final LoadState isLoadedWithReference(Object obj, String fieldName) {
        try {
            return loadStateOf(obj, fieldName);
        } catch (final RuntimeException e) {
            throw PersistenceExceptions.wrap(e);
        }
    }

    /**
     * Returns the LoadState for a given persistent entity and a specific persistent attribute.
     */
    public static LoadState loadStateOf(Object obj, String fieldName) {
        ObjectId id = EntityLookup.getEntity(obj);
        // An object that is not a managed entity gives UNKNOWN.
        if (id == null) {
            return LoadState.UNKNOWN;
        }

        if (isReferenceLoaded(id, fieldName)) {
            return LoadState.LOADED;
        }

        return LoadState.NOT_LOADED;
    }

    // Checks whether a given attribute of an entity is loaded.
    static boolean isReferenceLoaded(final ObjectId oid, final String fname) {
        try {
            LoadStatus lstatus = oid.getStatus();
            // A hollow entity has no attribute loaded.
            if (lstatus.isHollow()) {
                return false;
            }

            final EntityType et = oid.getType();
            FieldMapping fm = et.getFieldSet().getMapping(fname);
            if (fm == null) {
                // An unknown attribute name throws, and the exception is wrapped below.
                throw Messages.MEMBER_NOT_FOUND.create("Field or property " + fname, et.getName());
            }

            Object fvalue = fm.getValue(oid.getObject());
            if (fvalue instanceof TrackableSysType) {
                // A trackable field value is loaded when its content is null.
                return (((TrackableSysType)fvalue).__odbGetContent() == null);
            } else {
                ObjectId foid = EntityLookup.getEntity(fvalue);
                // A failed instanceof also covers null, so null and non-entity values count as
                // loaded.
                if (!(foid instanceof ObjectId)) {
                    return true;
                } else {
                    return !foid.getStatus().isHollow();
                }
            }
        } catch (final RuntimeException e) {
            throw PersistenceExceptions.wrap(e);
        }
    }

    /**
     * Schema generation is not supported.
     */
    public void generateSchema(PersistenceUnitInfo info, Map map) {
        // Both overloads always throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Schema generation is not supported.
     */
    public boolean generateSchema(String persistenceUnitName, Map map) {
        throw new UnsupportedOperationException();
    }
}
