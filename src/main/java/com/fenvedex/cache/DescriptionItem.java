/*
 * Builds explain nodes whose value is text naming one type id or an array of them, and of does the
 * same as forType.
 */
package com.fenvedex.cache;

import java.util.Arrays;

/**
 * An explain node whose value refers to type ids.
 */
public final class DescriptionItem extends ExplainNode {

	DescriptionItem(String label, Object value) {
		super(label, value);
	}

	public static DescriptionItem forType(String label, int typeId) {
		return new DescriptionItem(label, "type #" + typeId);
	}

	public static DescriptionItem forTypes(String label, int[] typeIds) {
		// A null array gives a null value rather than text, while an array of 3 and 7 gives "types
		// [3, 7]".
		return new DescriptionItem(label, typeIds != null ? "types " + Arrays.toString(typeIds) : null);
	}

	public static DescriptionItem of(String label, int typeId) {
		return forType(label, typeId);
	}
}
