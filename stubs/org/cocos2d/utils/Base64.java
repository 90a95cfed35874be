// Stand-in for the cocos2d-android engine (org.cocos2d): Base64 through java.util.Base64.
package org.cocos2d.utils;

import java.io.IOException;

public class Base64 {
	/** No line breaks. */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/** Characters outside the Base64 alphabet (line breaks, spaces) are skipped. */
	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
