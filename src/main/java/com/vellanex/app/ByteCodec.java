package com.vellanex.app;

/**
 * Reads packet bytes as unsigned values and LCD character codes.
 */
class ByteCodec {

	static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	static char toChar(byte b) {
		return (char) toUnsigned(b);
	}

	// One char per byte, so the LCD's own character codes (0 to 255) come through unchanged.
	static String toText(byte[] b) {
		char[] chars = new char[b.length];
		for (int i = 0; i < b.length; i++) {
			chars[i] = toChar(b[i]);
		}
		return new String(chars);
	}
}
