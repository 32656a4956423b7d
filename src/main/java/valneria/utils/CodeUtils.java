/*
 * Hashes text with SHA-256 and writes the digest as lowercase hex.
 */
package valneria.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CodeUtils {

	/** SHA-256 of the UTF-8 text as 64 lowercase hex digits. */
	public static String hash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				// The mask turns a signed byte into 0..255, so -1 prints as "ff" and not as a
				// sign-extended value.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
