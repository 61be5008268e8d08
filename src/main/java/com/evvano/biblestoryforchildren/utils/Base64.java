package com.evvano.biblestoryforchildren.utils;

/**
 * Base64 for Encoder, handed on to java.util.Base64.
 */
public class Base64 {

	/**
	 * Characters outside the Base64 alphabet, such as line breaks, are skipped.
	 */
	public static byte[] decodeFast(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	/**
	 * With lineSeparator the text is broken into lines of 76 characters.
	 */
	public static String encodeToString(byte[] bytes, boolean lineSeparator) {
		return (lineSeparator ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(bytes);
	}
}
