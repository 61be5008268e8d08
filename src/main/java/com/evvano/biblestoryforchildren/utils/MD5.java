package com.evvano.biblestoryforchildren.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of text fed through Update, read as lowercase hex.
 */
public class MD5 {

	private final MessageDigest digest;
	private byte[] hash;

	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null charsetName uses the platform's default charset.
	 */
	public void Update(String text, String charsetName) throws UnsupportedEncodingException {
		digest.update(charsetName == null ? text.getBytes() : text.getBytes(charsetName));
		hash = null;
	}

	/**
	 * Returns the digest of all text updated so far and starts over.
	 */
	public byte[] Final() {
		if (hash == null) {
			hash = digest.digest();
		}
		return hash;
	}

	public String asHex() {
		StringBuilder sb = new StringBuilder();
		for (byte b : Final()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
