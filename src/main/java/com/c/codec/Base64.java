/*
 * Turns a string's bytes, taken in the platform default charset, into padded Base64 text. encode
 * hands the bytes to encodeChars, which reads each group of three bytes and maps its four 6-bit
 * values through the 64-character table. The static block fills that table when the class loads,
 * before any call.
 */
package com.c.codec;

public final class Base64 {
	private static char[] alphabet;

	public static String encode(final String str) {
		final byte[] bytes = str.getBytes();
		return new String(encodeChars(bytes, bytes.length));
	}

	private static char[] encodeChars(final byte[] data, final int len) {
		// Output is rounded up to whole 4-character groups, so 4 input bytes give 8 characters.
		final char[] out = new char[((len + 2) / 3) * 4];
		// number of output characters before padding
		final int outlen = ((len * 4) + 2) / 3;
		int inPos = 0;
		int outPos = 0;
		while (inPos < len) {
			final int byte0 = data[inPos++] & 0xFF;
			// Bytes past the end are read as zero; any sextet that uses only these is replaced by
			// '=' below.
			final int byte1;
			final int byte2;

			if (inPos < len) {
				byte1 = data[inPos++] & 0xFF;
			} else {
				byte1 = 0;
			}
			if (inPos < len) {
				byte2 = data[inPos++] & 0xFF;
			} else {
				byte2 = 0;
			}

			final int sextet0 = byte0 >>> 2;
			final int sextet1 = ((byte0 & 3) << 4) | (byte1 >>> 4);
			final int sextet2 = ((byte1 & 0xF) << 2) | (byte2 >>> 6);
			final int sextet3 = byte2 & 0x3F;

			out[outPos++] = alphabet[sextet0];
			out[outPos++] = alphabet[sextet1];
			out[outPos] = (outPos < outlen) ? alphabet[sextet2] : '=';
			outPos++;
			out[outPos] = (outPos < outlen) ? alphabet[sextet3] : '=';
			outPos++;
		}
		return out;
	}

	private static byte[] decodeTable;
	static {
		int i;
		alphabet = new char[64];
		i = 0;
		char ch;
		for (ch = 'A'; ch <= 'Z'; ch++) {
			Base64.alphabet[i++] = ch;
		}
		for (ch = 'a'; ch <= 'z'; ch++) {
			Base64.alphabet[i++] = ch;
		}
		for (ch = '0'; ch <= '9'; ch++) {
			Base64.alphabet[i++] = ch;
		}
		Base64.alphabet[i++] = '+';
		Base64.alphabet[i] = '/';
		// The reverse table covers the 128 ASCII codes, and -1 marks characters outside the
		// alphabet.
		Base64.decodeTable = new byte[0x80];
		for (i = 0; i < Base64.decodeTable.length; i++) {
			Base64.decodeTable[i] = -1;
		}
		for (i = 0; i < 64; i++) {
			Base64.decodeTable[Base64.alphabet[i]] = (byte) i;
		}
	}

}
