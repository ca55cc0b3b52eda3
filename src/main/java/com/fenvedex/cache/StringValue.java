/*
 * Holds a string as its UTF-8 bytes and writes it as tag 14, then a packed byte length, then those
 * bytes. The Java string is decoded lazily on first request, unless of() already supplied it.
 */
package com.fenvedex.cache;

import java.nio.charset.StandardCharsets;

/**
 * A string value, kept in its UTF-8 form.
 */
public final class StringValue extends Value {

	final byte[] encoded;
	String string;

	StringValue(byte[] encoded) {
		this.encoded = encoded;
	}

	public static Value of(String s) {
		StringValue v = new StringValue(encode(s));
		v.string = s;
		return v;
	}

	@Override
	public int getTypeOrder() {
		return -25;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(encoded, bw);
	}

	@Override
	public Object toObject() {
		// Decodes once and caches the result, so later calls return the same String instance.
		if (string == null) {
			string = new String(encoded, StandardCharsets.UTF_8);
		}
		return string;
	}

	public static byte[] encode(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static void write(byte[] encoded, ByteWriter bw) {
		bw.writeByte(14);
		bw.writePackedInt(encoded.length);
		bw.writeBytes(encoded);
	}
}
