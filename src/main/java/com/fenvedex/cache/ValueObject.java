package com.fenvedex.cache;

/**
 * Holds the current group key. Setting a key restores the variables to the row the group was
 * first seen on, so the expressions of the group (its keys and what depends on them) read it.
 */
public final class ValueObject {

	/**
	 * Each register binds three consecutive row slots, the third an Integer: register 2 reads
	 * row[6], row[7] and row[8].
	 */
	final Register[] registers;
	Value value;

	ValueObject(Register[] registers) {
		this.registers = registers;
	}

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
		if (value instanceof SelectNode.GroupKey) {
			Object[] row = ((SelectNode.GroupKey) value).row;
			for (int i = 0; i < registers.length; i++)
				registers[i].bind(row[3 * i], row[3 * i + 1], (Integer) row[3 * i + 2]);
		}
	}

	public void close() {
		// Clears only the key; the registers keep the last row they were bound to.
		value = null;
	}
}
