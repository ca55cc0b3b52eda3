package com.fenvedex.cache;

/**
 * Global settings of the query layer.
 */
public final class Settings {

	/** New JDO queries use the fast kind of plan. */
	public static boolean fastMode = Boolean.getBoolean("com.fenvedex.query.fast");
}
