/*
 * Walks a byte array from a cursor, decoding the fixed big-endian, packed and compact integers,
 * strings and arrays that ByteWriter produces. Each read advances pos by the bytes it consumed, so
 * calls must come in the same order as the writes.
 */
package com.fenvedex.cache;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;

import com.fenvedex.o.Snapshot;

/**
 * Reads what {@link ByteWriter} writes.
 */
public class ByteReader {

	protected byte[] buf;
	protected int pos;

	/**
	 * The snapshot whose pages the buffer was read from, or null.
	 */
	protected Snapshot snapshot;

	public ByteReader() {
	}

	public ByteReader(byte[] bytes) {
		buf = bytes;
	}

	public void reset(byte[] bytes, int position) {
		buf = bytes;
		pos = position;
	}

	public void setBuffer(byte[] bytes) {
		buf = bytes;
	}

	public void setBytes(byte[] bytes) {
		buf = bytes;
		pos = 0;
	}

	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	public int getPosition() {
		return pos;
	}

	public void setPosition(int position) {
		pos = position;
	}

	public void skip(int n) {
		pos += n;
	}

	/**
	 * Reads an unsigned byte.
	 */
	public int readByte() {
		// Masking gives 0 to 255 instead of a sign-extended byte.
		return buf[pos++] & 0xFF;
	}

	public int readShort() {
		// Big-endian and unsigned, in the range 0 to 65535.
		int v = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
		pos += 2;
		return v;
	}

	public int readInt() {
		int v = readInt(buf, pos);
		pos += 4;
		return v;
	}

	public long readLong() {
		long hi = readInt();
		// The low word is masked so a negative low int does not sign-extend over the high 32 bits.
		return (hi << 32) | (readInt() & 0xFFFFFFFFL);
	}

	long readPackedLong() {
		long v = 0;
		// Seven bits per byte, least significant first, and a set high bit means more follow:
		// bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
		for (int shift = 0;; shift += 7) {
			int b = readByte();
			v |= (long) (b & 0x7F) << shift;
			if (b < 0x80) {
				return v;
			}
		}
	}

	public int readPackedInt() {
		// Truncates to int; writePackedInt masks to 32 unsigned bits, so negative ints come back
		// unchanged.
		return (int) readPackedLong();
	}

	public int readCompactInt() {
		int v = (int) readPackedLong();
		// Zigzag decoding: 0, 1, 2, 3 map to 0, -1, 1, -2.
		return (v >>> 1) ^ -(v & 1);
	}

	public long readCompactLong() {
		long v = readPackedLong();
		return (v >>> 1) ^ -(v & 1);
	}

	public int readSignedInt() {
		return readCompactInt();
	}

	public byte[] readBytes(int n) {
		byte[] b = new byte[n];
		System.arraycopy(buf, pos, b, 0, n);
		pos += n;
		return b;
	}

	public String readString() {
		int n = readPackedInt();
		// The stored length is bytes plus one, so 0 means null and 1 means the empty string.
		if (n == 0) {
			return null;
		}
		String s = new String(buf, pos, n - 1, StandardCharsets.UTF_8);
		pos += n - 1;
		return s;
	}

	public Object[] readArray() {
		Object[] array = new Object[readPackedInt()];
		for (int i = 0; i < array.length; i++) {
			// Elements come back as strings or null, since writeArray writes each element's
			// toString.
			array[i] = readString();
		}
		return array;
	}

	public int[] readInts() {
		int[] array = new int[readPackedInt()];
		for (int i = 0; i < array.length; i++) {
			array[i] = readInt();
		}
		return array;
	}

	/**
	 * Reads an object written by Java serialization.
	 */
	public Object deserialize(byte[] bytes) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
				try {
					// Classes resolve through TypeUtil's context class loader first, then through
					// default resolution.
					return Class.forName(desc.getName(), false, TypeUtil.getContextClassLoader2());
				} catch (ClassNotFoundException e) {
					return super.resolveClass(desc);
				}
			}
		}) {
			return in.readObject();
		} catch (Exception e) {
			// Any failure, including a missing class, is rethrown as ENTITY_LOAD_FAILED.
			throw Messages.ENTITY_LOAD_FAILED.create(e, "serialized object");
		}
	}

	/**
	 * Reads a big-endian int from a byte array.
	 */
	public static int readInt(byte[] bytes, int off) {
		return ((bytes[off] & 0xFF) << 24) | ((bytes[off + 1] & 0xFF) << 16) | ((bytes[off + 2] & 0xFF) << 8)
				| (bytes[off + 3] & 0xFF);
	}
}
