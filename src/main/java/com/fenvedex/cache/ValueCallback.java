/*
 * Declares a value-loading hook and an accept hook that receives an id list.
 */
package com.fenvedex.cache;

public interface ValueCallback {
	
	Object loadValue(Object rsc, TypeIndex ctx);

	boolean acceptValue (Object value, IntArrayList res_ids);
	
}
