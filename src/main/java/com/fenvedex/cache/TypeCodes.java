package com.fenvedex.cache;

/**
 * Derives the type codes of user classes.
 */
public final class TypeCodes {

	/**
	 * Returns the type code (category 1-5) of a user class definition: 2 plain class, 3 enum,
	 * 4 entity (and mapped superclass), 5 embeddable.
	 */
	public static int getTypeCode(TypeDef typeDef) {
		// The stored category is returned as it is, with no mapping.
		return typeDef.category;
	}
}
