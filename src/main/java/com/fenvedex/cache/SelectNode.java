package com.fenvedex.cache;

import java.util.Arrays;

/**
 * A compiled GROUP BY (a tuple of the grouping expressions, keyed through a {@link ValueObject})
 * or HAVING expression, with its text.
 */
public final class SelectNode {

	final QueryUnit node;
	final String text;
	final ValueObject key;

	SelectNode(QueryUnit node, String text, ValueObject key) {
		this.node = node;
		this.text = text;
		this.key = key;
	}

	public ValueObject getKeyValue() {
		return key;
	}

	/** Computes the key of the current row into the key holder. */
	public CacheListener getKeyListener() {
		return new CacheListener() {
			public void notifyChange(Object src) {
				Register[] regs = key.registers;
				// Three entries per register in the order value, key, index; two registers give a
				// row of six.
				Object[] row = new Object[regs.length * 3];
				for (int i = 0; i < regs.length; i++) {
					row[3 * i] = regs[i].value;
					row[3 * i + 1] = regs[i].key;
					row[3 * i + 2] = regs[i].index;
				}
				// The node must evaluate to an Object array, one entry per grouping expression.
				key.value = new GroupKey((Object[]) node.eval(), row);
			}
		};
	}

	public QueryUnit getNode() {
		return node;
	}

	public String getExpressionText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	/** A group key: the values of the grouping expressions, and the row it was made on. */
	static final class GroupKey extends Value {
		final Object[] parts;
		final Object[] row;

		GroupKey(Object[] parts, Object[] row) {
			this.parts = parts;
			this.row = row;
		}

		@Override
		public int getTypeOrder() {
			return 2;
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hash use only parts, so keys made on different rows of one group are
			// equal and row is ignored.
			return o instanceof GroupKey && Arrays.equals(parts, ((GroupKey) o).parts);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(parts);
		}

		@Override
		protected int compareSame(Value other) {
			// Ordering is the order of the parts arrays taken as values.
			return Value.of(parts).compareTo(Value.of(((GroupKey) other).parts));
		}

		@Override
		public void writeTo(ByteWriter bw) {
			Value.of(parts).writeTo(bw);
		}

		@Override
		public String toString() {
			return Arrays.toString(parts);
		}
	}
}
