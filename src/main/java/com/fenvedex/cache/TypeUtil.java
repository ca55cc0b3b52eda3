package com.fenvedex.cache;

import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * 
 *  Static type utilities.
 * 
 */
public abstract class TypeUtil {
	
	
	public final static String EMPTY_STRING = "".intern();

	public final static Object[] EMPTY_OBJECTS = new Object[0];
	
	/**
	 * Shared length-1 array whose element starts as null. instantiate passes it as the single
	 * argument to one-parameter constructors.
	 */
	public final static Object[] ONE_OBJECT = new Object[1];
	
	public final static Class[] EMPTY_CLASSES = new Class[0];

	public final static byte[]	EMPTY_BYTES = new byte[0];
	
	public final static byte[]	ONE_BYTE = new byte[1];

	public final static int[]	EMPTY_INTS = new int[0];

	public final static long[]	EMPTY_LONGS = new long[0];

	public final static String[] EMPTY_STRINGS = new String[0];

	static final Logger log = Configuration.get(null).getLogger("common.type");
	
	static FastHashMap primitiveClasses = new FastHashMap (19,0.5f);
	
	static FastHashMap wrapperTypes = new FastHashMap (37,0.5f);
	
	/**
	 * Order is the widening rank used by widerNumericType. The registration loop marks entries up
	 * to and including float.class TRUE and later entries FALSE.
	 */
	static Class[] numericTypes = {
		byte.class, Byte.class, short.class, Short.class, char.class, Character.class,
		int.class, Integer.class, long.class, Long.class, BigInteger.class, 
		float.class, Float.class, double.class, Double.class, BigDecimal.class 
	};

	static {
		registerPrimitive(boolean.class);
		registerPrimitive(byte.class);
		registerPrimitive(short.class);
		registerPrimitive(char.class);
		registerPrimitive(int.class);
		registerPrimitive(long.class);
		registerPrimitive(float.class);
		registerPrimitive(double.class);

		Boolean isNum = Boolean.TRUE;
		for (Class t : numericTypes) {
			registerWrapper (t, isNum);
			if (t == float.class) {
				isNum = Boolean.FALSE;
			}
		}
	}
	
	static void registerPrimitive (Class c) {
		primitiveClasses.put (c.getName(), c);
	}
	
	static void registerWrapper (Class c, Boolean isNum) {
		wrapperTypes.put(c, isNum);
	}
	
	public static boolean isSystemClassName(String name) {
        return    name.startsWith("java.")        
               || name.startsWith("javax.")       
               || name.startsWith("jdk.")         
               || name.startsWith("sun.")         
               
               || name.startsWith("com.sun.")     
               || name.startsWith("org.junit.")   
               || name.startsWith("org.eclipse.persistence");
	}
	
	/**
	 * Rules apply in order. The com.fenvedex. test and app prefixes must precede the general
	 * com.fenvedex. rule, which returns false.
	 */
	public static boolean isUserClassName (String cn) {
		// Cannot be a user class.
		if (isSystemClassName(cn)) {
			return false;
		}
		// Support for unit tests.
		if (   cn.startsWith("com.fenvedex.type.UserTypeTest")
			|| cn.startsWith("com.fenvedex.schema.SchemaErrorTest")
			|| cn.startsWith("com.fenvedex.facade.misc.")
			|| cn.startsWith("com.fenvedex.facade.event.")
			) {
			return true;
		}
		// Bugs tests, app demos, and web support are always user classes.
		if (   cn.startsWith("com.fenvedex.test.bug.")
			|| cn.startsWith("com.fenvedex.app.")
			|| cn.startsWith("com.fenvedex.ui.")
			|| cn.startsWith("com.fenvedex.web.")) {
			return true;
		}
		// Common third party libraries.
		if (   cn.startsWith("org.hibernate.")
			|| cn.startsWith("org.apache.log4j.")
			|| cn.startsWith("com.google.common.collect.")
			|| cn.startsWith("org.apache.commons.collections.")) {
			return false;
		}
		// Trove and other common third party libs.
		if (   cn.startsWith("gnu.trove.")
			|| cn.startsWith("org.cliffc.high_scale_lib.")
			|| cn.startsWith("it.unimi.dsi.fastutil.")
			|| cn.startsWith("org.xml.")
			|| cn.startsWith("com.fenvedex.")) {
			return false;
		}
		// Other classes are assumed as user.
		return true;
	}
	
	public static boolean isAbstract (Class c) {
		return (c.getModifiers() & Modifier.ABSTRACT) != 0;
	}
	
	public static boolean isPublic (Class c) {
		return (c.getModifiers() & Modifier.PUBLIC) != 0;
	}

	public static boolean isEnum (Class c) {
		return Enum.class.isAssignableFrom (c);
	}
	
	public static boolean isSerializable (Class c) {
		return Serializable.class.isAssignableFrom(c);
	}
	
	public static Class[] getTypeArguments (Type t) {
		
		// Only fully concrete arguments are returned. List<String> gives [String.class], while
		// List<T> or Map<String, List<X>> gives an empty array.
		if (!(t instanceof ParameterizedType)) {
			return EMPTY_CLASSES;
		}
		
		ParameterizedType pt = (ParameterizedType) t;
		Type[] params = pt.getActualTypeArguments();
		if (params == null || params.length == 0) {
			return EMPTY_CLASSES;
		}
		
		Class[] ret = new Class[params.length]; 
		
		for (int i = params.length; i-- > 0;) {
			if (!(params[i] instanceof Class)) {
				// Ignore ambiguous information.
				return EMPTY_CLASSES;
			}
			ret[i] = (Class) params[i];
		}
		
		return ret;
	}
	
	public static boolean isBooleanType (Class t, boolean incOTypes) {
		return (t == Object.class)  ? incOTypes : (t == Boolean.class || t == boolean.class);
	}
	
	public static boolean booleanValueOf (Class t, boolean oTypeValue) {
		// t must be Object or a class from numericTypes, because the stored Boolean is unboxed
		// directly.
		return (t == Object.class) ? oTypeValue : (Boolean) wrapperTypes.get(t);
	}
	
	public static boolean isKnownType (Class t, boolean incOTypes) {
		return (t == Object.class) ? incOTypes : (wrapperTypes.get (t) != null);
	}
	
	public static boolean isNonUserCollection (Class t) {
		if (Collection.class.isAssignableFrom(t) || Map.class.isAssignableFrom(t)) {
			if (!isUserClassName(t.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares two java types and detect assignment compatibility.
	 */
	public static boolean isCompatible (Class t1, Class t2) {
		// A null t1 counts as unspecified and matches anything.
		if (t1 == t2 || t2 == Object.class || t1 == Object.class || t1 == null) {
			// Same, unspecified or Object types are treated as compatible.
			return true;
		}
		
		// Class objects are compatible with each other.
		if (t2 != null && Class.class.isAssignableFrom(t1) && Class.class.isAssignableFrom(t2)) {
			return true;
		}
		
		// Known numeric and boolean types are assumed compatible.
		if (   (isKnownType(t1, true) || isBooleanType(t1, true))
			&& (isKnownType(t2, true) || isBooleanType(t2, true))) {
			return true;
		}

		// Temporal types are compatible.
		if (isDateOrTemporal(t1) && isDateOrTemporal(t2)) {
			return true;
		}
		
		// Try compile time compatibility as well.
		return t1.isAssignableFrom(t2);
	}
	
	static boolean isDateOrTemporal(Class c) {
		return Date.class.isAssignableFrom(c) || Temporal.class.isAssignableFrom(c);
	}
	
	public static Class widerNumericType (Class t1, Class t2) {
		// Example: int.class has index 6 and Long.class index 9, so the result is Long.class.
		int w1 = ObjectHelper.indexOf(numericTypes, t1);
		int w2 = ObjectHelper.indexOf(numericTypes, t2);
		int id = Math.max(w1, w2);
		if (id >= numericTypes.length) {
			return Object.class;
		}
		return numericTypes[id];
	}
	
	static boolean areCompatible (Class[] pt, Class[] t) {
		if (pt.length != t.length) {
			return false;
		}
		for (int i = pt.length; i-- > 0;) {
			if (!isCompatible (pt[i], t[i])) {
				return false;
			}
		}
		return true;
	}
	
	public static Class dateBaseType (Class t) {
		// java.sql.Date, Time and Timestamp extend java.util.Date, so this first check maps them
		// to java.util.Date.
		if (Date.class.isAssignableFrom(t)) {
			return java.util.Date.class;
		}
		if (Calendar.class.isAssignableFrom(t)) {
			return java.util.Calendar.class;
		}
		if (java.sql.Date.class.isAssignableFrom(t)) {
			return java.sql.Date.class;
		}
		if (java.sql.Time.class.isAssignableFrom(t)) {
			return java.sql.Time.class;
		}
		if (java.sql.Timestamp.class.isAssignableFrom(t)) {
			return java.sql.Timestamp.class;
		}
		return null;
	}
	
	public static Class primitiveClassNamed (String primitiveClassName) {
		return (Class) primitiveClasses.get(primitiveClassName);
	}

	public static boolean isStatic(Field s) {
		return (s.getModifiers() & Modifier.STATIC) != 0;
	}
	
	public static boolean isConstantField (Field s) {
		// Constants are final static fields of primitive, string, enum or date types.
		return (isStatic(s)
			&& (s.getModifiers() & Modifier.FINAL) != 0
			&& !"ENUM$VALUES".equals(s.getName())
			&& (s.getType().isPrimitive() 
				|| s.getType() == String.class 
				|| isEnum(s.getType())
				|| java.util.Date.class.isAssignableFrom(s.getType()))
		);
	}
	
	public static boolean isIgnoredField (Field f) {
		int mod = f.getModifiers();
		return (
			   (mod & Modifier.TRANSIENT) != 0
			|| (!isRecordClass(f.getDeclaringClass()) && (mod & Modifier.FINAL) != 0)
		);
	}
	
	public static boolean isRecordClass(Class<?> recordClass) {
		// Records always extend java.lang.Record directly, so checking the immediate superclass is
		// enough.
		return    recordClass != null
		       && recordClass.getSuperclass() != null
		       && isRecordName(recordClass.getSuperclass().getName());
	}
	
	public static boolean isRecordName (String name) {
		return name != null && name.equals("java.lang.Record");
	}
	
	public static boolean isStaticMethod(Method m) {
		return (m.getModifiers() & Modifier.STATIC) != 0;
	}
	
	/**
	 * Does nothing and allows any "generic" object assignment to field of parameter typed {@code <T>}
	 * @param t Value to set.
	 */
	public static boolean accepts (Object t) {
		return true;
	}

	/**
	 * @param type A {@link java.lang.reflect.Type} object returned by reflection.
	 * @return The returned type if a class, or its raw class if a parameterized type.
	 */
	public static Class getRawClass(Type type) {
		// Unwraps nested parameterized types. A type variable or wildcard reaches the final cast
		// and throws ClassCastException.
		while (type instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType) type;
			type = ptype.getRawType();
		}
		return (Class) type;
	}
	
	public static Class castToClass(Object o) {
		return (Class) o;
	}
	
    /**
     * Compares two floats, returning a negative integer, zero, or a positive integer as this float
     * is less than, equal to, or greater than the specified float.
     *
     * @see Double#compare
     */
	public static int compareFloats(float me, float other) {
		
		// NaN fails <, > and ==, so only pairs involving NaN get past here. NaN sorts above
		// everything, +Infinity included, and two NaNs are equal. Unlike Float.compare, -0.0f and
		// 0.0f return 0.
		if(me < other) {
			return -1;
		} 
		else if(me > other) {
			return 1;
		}
		else if(me == other) {
			return 0;
		}

		if (Float.isNaN(me)) {
			if (Float.isNaN(other)) {
				return 0;
			}
			return 1;
		}
		else if (Float.isNaN(other)) {
			return -1;
		}
		
		// This point should not be reached.
		throw new InternalException();
	}	
	
    /**
     * Compares two doubles, returning a negative integer, zero, or a positive integer as this double
     * is less than, equal to, or greater than the specified double.
     */
	public static int compareDoubles(double me, double other) {
		
		// Same ordering as compareFloats: NaN is highest, and -0.0 equals 0.0.
		if(me < other) {
			return -1;
		} 
		else if(me > other) {
			return 1;
		}
		else if(me == other) {
			return 0;
		}

		if (Double.isNaN(me)) {
			if (Double.isNaN(other)) {
				return 0;
			}
			return 1;
		}
		else if (Double.isNaN(other)) {
			return -1;
		}
		
		// This point should not be reached.
		throw new InternalException();
	}

    public static ClassLoader getContextClassLoader2 () {
    	// Falls back from the thread context loader to the system loader, then to the loader of
    	// this class.
    	ClassLoader scl = Thread.currentThread().getContextClassLoader();
    	
    	if (scl == null) {
    		// Fall back to the system class loader.
    		scl = ClassLoader.getSystemClassLoader();
    	}

    	if (scl == null) {
    		// Use the loader used for these classes.
    		scl = TypeUtil.class.getClassLoader();
    	}
    	
		return scl;
	}
    
	/**
	 * Tries the known constructor signatures in order.
	 * @param c Class to get construcor from.
	 * @return A constructor or null.
	 */
	public static Constructor findAccessibleConstructor (Class c) {
		// The first signature that exists and can be made accessible wins. Any Throwable,
		// including an access failure, moves on to the next signature.
		for (Class[] sig : ConstructorHelper.SIGNATURES) {
			Constructor ret;
			try {
				ret = c.getDeclaredConstructor(sig);
				ret.setAccessible(true);
				return ret;
			} catch (Throwable e) {
				// Accept and try the next signature, if any.
			}
		}
		return null;
	}
	
	public static Constructor getConstructor (Class c, boolean testNew) {
		Constructor ctor;
		try {
			ctor = c.getDeclaredConstructor(EMPTY_CLASSES);
			
			ctor.setAccessible (true);
			
			// The trial instance makes a constructor that throws also trigger the fallback, and
			// the trial object is discarded. The original error becomes the cause if no fallback
			// exists.
			if (testNew) {
				ctor.newInstance ();
			}
		} catch (Throwable e) {
			// Fall back to another constructor.
			ctor = ConstructorHelper.findConstructor(c);
			if (ctor == null) {
				throw Messages.NO_DEFAULT_CONSTRUCTOR.create(e, c.getName());
			}
			ctor.setAccessible(true);
		}
		
		return ctor;
	}
	
	public static Constructor findDeclaredConstructor(Class c, Class[] sig) throws NoSuchMethodException {
		try {
			// An exact signature match comes first. Otherwise the first declared constructor
			// compatible under isCompatible is returned, and getDeclaredConstructors returns them
			// in no particular order.
			return c.getDeclaredConstructor(sig);
		} catch (NoSuchMethodException e) {
			log.debug(e);
			for (Constructor ctor : c.getDeclaredConstructors()) {
				if (TypeUtil.areCompatible(ctor.getParameterTypes(), sig)) {
					return ctor;
				}
			}
			// There is no assignment compatible constructor - rethrow the exception.
			throw e;
		}
	}

	public static ArrayListSet findMethods(Class c, String mn, Class[] sig) {

		ArrayListSet ret = new ArrayListSet(4);

		try {
			// An exact match is looked up on c alone and yields a single method. A miss scans c
			// and all its superclasses for compatible methods.
			ret.add (c.getDeclaredMethod(mn, sig));
		} catch (NoSuchMethodException e) {
			log.debug(e);
			collectMethods(ret, c, mn, sig);
		}

		return ret;
	}

	static void collectMethods(ArrayListSet ret, Class c, String mn, Class[] sig) {
		do {
			Method[] ms = c.getDeclaredMethods();
			for (int i = ms.length; i-- > 0;) {
				Method m = ms[i];
				String mmn = m.getName();
				Class[] msig = m.getParameterTypes();
				// Subclasses are scanned first, so hasOverride drops a superclass method whose
				// name and exact parameter types match one already collected.
				if (mn.equals(mmn) && TypeUtil.areCompatible(msig, sig) && !hasOverride(mmn, msig, ret)) {
					
					ret.add (m);
					
					if (log.isEnabled(100)) {
						log.debug ("Method " + m + " was found");
					}
				}
			}
			c = c.getSuperclass();
		} while (c != null);
	}

	static boolean hasOverride(String mn, Class[] msig, ArrayListSet ret) {
		for (int i = ret.size(); i-- > 0;) {
			Method m = (Method) ret.get(i);
			String rmn = m.getName();
			Class[] rsig = m.getParameterTypes();
			if (mn.equals(rmn) && sameTypes(msig, rsig)) {
				return true;
			}
		}
		return false;
	}

	public static String getMemberName(AccessibleObject m) {
		String ret = m.toString();
		int i = ret.indexOf('(');
		if (i >= 0) {
			// Example: "public void a.B.run(int)" becomes "a.B.run(int)". The last space before
			// '(' marks the start of the name.
			int j = ret.lastIndexOf(' ', i);
			if (j >= 0) {
				return StringHelper.tail(ret, j + 1);
			}
		}
		return ret;
	}

	static boolean sameTypes(Class[] t1, Class[] t2) {
		if (t1.length != t2.length) {
			return false;
		}

		for (int i = t1.length; i-- > 0;) {
			if (t1[i] != t2[i]) {
				return false;
			}
		}

		return true;
	}
	public static Object instantiate(Constructor c) {
		try {
			// One-parameter constructors receive a single null argument. All others are called
			// with no arguments, so a constructor with two or more parameters fails with
			// INSTANTIATION_FAILED.
			if (c.getParameterTypes().length == 1) {
				return c.newInstance (TypeUtil.ONE_OBJECT);
			}
			return c.newInstance ();
		} catch (Throwable e) {
			throw Messages.INSTANTIATION_FAILED.create(e, c.getDeclaringClass().getName());
		}
	}

	public static Object instantiateClass(Class c) {
		// testNew is true, so a no-argument constructor runs twice: once as the trial and once for
		// the returned object.
		return instantiate (getConstructor(c, true));
	}
}
