package com.fenvedex.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer with fixed (big-endian), packed (unsigned variable length) and compact
 * (signed variable length) integer encodings. {@link ByteReader} mirrors it.
 */
public class ByteWriter {

	byte[] buf;
	int pos;
	int limit;

	public ByteWriter() {
		this(64);
	}

	public ByteWriter(int capacity) {
		// The buffer holds at least 16 bytes.
		buf = new byte[Math.max(capacity, 16)];
	}

	void ensure(int n) {
		if (pos + n > buf.length) {
			// Grows to double the size, or to what is needed if that is more.
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
		}
	}

	void advance(int n) {
		pos += n;
		// limit is the high-water mark, so moving pos back to rewrite bytes does not shorten
		// toByteArray.
		if (pos > limit) {
			limit = pos;
		}
	}

	public void writeByte(int v) {
		ensure(1);
		buf[pos] = (byte) v;
		advance(1);
	}

	public void writeShort(int v) {
		ensure(2);
		buf[pos] = (byte) (v >> 8);
		buf[pos + 1] = (byte) v;
		advance(2);
	}

	public void writeInt24(int v) {
		ensure(3);
		buf[pos] = (byte) (v >> 16);
		buf[pos + 1] = (byte) (v >> 8);
		buf[pos + 2] = (byte) v;
		advance(3);
	}

	public void writeInt(int v) {
		ensure(4);
		writeInt(buf, pos, v);
		advance(4);
	}

	public void writeInt32(int v) {
		writeInt(v);
	}

	public void writeLong(long v) {
		writeInt((int) (v >> 32));
		writeInt((int) v);
	}

	public void writePackedInt(int v) {
		// The value is masked to unsigned, so a negative int takes 5 bytes: -1 is FF FF FF FF 0F.
		writePackedLong(v & 0xFFFFFFFFL);
	}

	void writePackedLong(long v) {
		// Writes 7 bits per byte, low bits first, with the high bit set while more follow; 300 is
		// AC 02.
		while ((v & ~0x7FL) != 0) {
			writeByte((int) (v & 0x7F) | 0x80);
			v >>>= 7;
		}
		writeByte((int) v);
	}

	public void writeCompactInt(int v) {
		// Zigzag mapping: 0 to 0, -1 to 1, 1 to 2, -2 to 3, so small negative numbers stay short.
		writePackedLong(((v << 1) ^ (v >> 31)) & 0xFFFFFFFFL);
	}

	public void writeCompactLong(long v) {
		writePackedLong((v << 1) ^ (v >> 63));
	}

	public void writeSignedInt(int v) {
		writeCompactInt(v);
	}

	public void writeBytes(byte[] bytes) {
		writeBytes(bytes, 0, bytes.length);
	}

	public void writeBytes(byte[] bytes, int off, int len) {
		ensure(len);
		System.arraycopy(bytes, off, buf, pos, len);
		advance(len);
	}

	/**
	 * Writes a string that may be null: its UTF-8 length plus one (0 for null), then the bytes.
	 */
	public void writeString(String s) {
		if (s == null) {
			writePackedInt(0);
		} else {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			// The plus one keeps 0 free for null; the empty string is written as 1.
			writePackedInt(b.length + 1);
			writeBytes(b);
		}
	}

	/**
	 * Writes an array of strings: its length, then each element.
	 */
	public void writeArray(Object[] array) {
		writePackedInt(array.length);
		for (Object o : array) {
			writeString(o != null ? o.toString() : null);
		}
	}

	public void writeInts(int[] array) {
		writePackedInt(array.length);
		for (int v : array) {
			writeInt(v);
		}
	}

	public int getPosition() {
		return pos;
	}

	public void setPosition(int position) {
		pos = position;
		// Lowering limit too drops the bytes after the position from toByteArray.
		limit = position;
	}

	/**
	 * Replaces the one-byte placeholder written at start with the length of the bytes that follow
	 * it: a length up to 61 takes the byte 192 + length, a longer one the byte 254 and 4 more
	 * bytes, which move the content along.
	 */
	public void patchLength(int start) {
		int len = pos - start - 1;
		// Ten content bytes give 202; 61 gives 253, so 254 stays free for the long form.
		if (len <= 61) {
			buf[start] = (byte) (192 + len);
		} else {
			ensure(4);
			// The content moves 4 bytes right to make room for the int; advance then puts pos
			// after it.
			System.arraycopy(buf, start + 1, buf, start + 5, len);
			buf[start] = (byte) 254;
			writeInt(buf, start + 1, len);
			advance(4);
		}
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, limit);
	}

	/**
	 * Serializes an object by Java serialization.
	 */
	public byte[] serialize(Object o) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
				oos.writeObject(o);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw Messages.UNSUPPORTED_TYPE.create(e, o.getClass().getName());
		}
	}

	/**
	 * Writes a big-endian int into a byte array.
	 */
	public static void writeInt(byte[] bytes, int off, int v) {
		bytes[off] = (byte) (v >> 24);
		bytes[off + 1] = (byte) (v >> 16);
		bytes[off + 2] = (byte) (v >> 8);
		bytes[off + 3] = (byte) v;
	}
}
